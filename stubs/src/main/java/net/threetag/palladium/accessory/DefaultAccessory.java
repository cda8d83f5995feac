// Stand-in for the Palladium mod: net.threetag.palladium.accessory.DefaultAccessory, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** An accessory defined in JSON ({"type": SERIALIZER_ID, ...}), made by the serializer its type names. */
public class DefaultAccessory extends Accessory {
    private static final Map<ResourceLocation, Serializer> SERIALIZERS = new LinkedHashMap<>();
    private boolean onlyRenderSlot;

    public static void registerSerializer(Serializer serializer) { SERIALIZERS.put(serializer.getId(), serializer); }

    public static DefaultAccessory fromJSON(JsonObject json) {
        Serializer serializer = SERIALIZERS.get(new ResourceLocation(json.get("type").getAsString()));
        if (serializer == null) throw new IllegalArgumentException("Unknown accessory type " + json.get("type"));
        return serializer.parse(json);
    }

    /** Draws only for the slot it is worn in. */
    public DefaultAccessory onlyRenderSlot() {
        this.onlyRenderSlot = true;
        return this;
    }

    public boolean rendersOnlySlot() { return onlyRenderSlot; }

    public interface Serializer {
        DefaultAccessory parse(JsonObject json);

        ResourceLocation getId();
    }
}
