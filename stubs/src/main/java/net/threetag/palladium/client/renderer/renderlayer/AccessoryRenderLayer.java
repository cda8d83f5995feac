// Stand-in for the Palladium mod: net.threetag.palladium.client.renderer.renderlayer.AccessoryRenderLayer, as the mod uses it. Not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

public class AccessoryRenderLayer {
}
