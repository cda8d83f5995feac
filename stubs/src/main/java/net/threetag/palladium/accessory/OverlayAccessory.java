// Stand-in for the Palladium mod: net.threetag.palladium.accessory.OverlayAccessory, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

/** An accessory drawn as a texture over the player model. */
public class OverlayAccessory extends DefaultAccessory {
    private final ResourceLocation texture;

    public OverlayAccessory(ResourceLocation texture) { this.texture = texture; }

    public ResourceLocation getTexture() { return texture; }

    public static class Serializer implements DefaultAccessory.Serializer {
        @Override public DefaultAccessory parse(JsonObject json) { return new OverlayAccessory(new ResourceLocation(json.get("texture").getAsString())); }

        @Override public ResourceLocation getId() { return new ResourceLocation("palladium", "overlay"); }
    }
}
