// Stand-in for the Palladium mod: net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager, as the mod uses it. Not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

public class PackRenderLayerManager {
}
