// Stand-in for Curios API: top.theillusivec4.curios.api.client.ICurioRenderer, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.client;

public interface ICurioRenderer {
}
