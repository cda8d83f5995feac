// Stand-in for the Palladium mod: net.threetag.palladium.util.property.ResourceLocationListProperty, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationListProperty extends PalladiumProperty<List<ResourceLocation>> {
    public ResourceLocationListProperty(String key) { super(key); }

    @Override public List<ResourceLocation> fromJSON(JsonElement json) {
        List<ResourceLocation> list = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray()) list.add(new ResourceLocation(e.getAsString()));
        return list;
    }
}
