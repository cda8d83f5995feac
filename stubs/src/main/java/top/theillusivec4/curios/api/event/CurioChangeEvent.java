// Stand-in for Curios API: top.theillusivec4.curios.api.event.CurioChangeEvent, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.event;

public class CurioChangeEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
