// Stand-in for Curios API: top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
}
