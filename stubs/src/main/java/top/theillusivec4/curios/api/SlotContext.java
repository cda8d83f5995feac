// Stand-in for Curios API: top.theillusivec4.curios.api.SlotContext, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api;

public class SlotContext {
}
