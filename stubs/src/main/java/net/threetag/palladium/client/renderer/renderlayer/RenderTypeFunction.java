// Stand-in for the Palladium mod: net.threetag.palladium.client.renderer.renderlayer.RenderTypeFunction, as the mod uses it. Not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

public interface RenderTypeFunction {
}
