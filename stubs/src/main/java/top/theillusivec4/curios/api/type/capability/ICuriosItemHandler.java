// Stand-in for Curios API: top.theillusivec4.curios.api.type.capability.ICuriosItemHandler, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.type.capability;

public interface ICuriosItemHandler {
}
