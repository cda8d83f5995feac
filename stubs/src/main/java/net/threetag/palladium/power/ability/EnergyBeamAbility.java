// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.EnergyBeamAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.PropertyManager;

/** A beam from the entity's eyes: VALUE grows from 0 to 1 over "duration" ticks while enabled and falls back when not. */
public class EnergyBeamAbility extends Ability {
    public static final PalladiumProperty<Float> VALUE = PalladiumProperty.of("value", JsonElement::getAsFloat);
    public static final PalladiumProperty<Float> DISTANCE = PalladiumProperty.of("distance", JsonElement::getAsFloat);
    public static final PalladiumProperty<Integer> DURATION = PalladiumProperty.of("duration", JsonElement::getAsInt);

    public EnergyBeamAbility() { withProperty(DISTANCE, 30F).withProperty(DURATION, 10); }

    @Override public void registerUniqueProperties(PropertyManager manager) { manager.register(VALUE, 0F); }

    @Override public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        float step = 1F / Math.max(1, entry.<Integer>getProperty(DURATION));
        float value = entry.getProperty(VALUE);
        entry.setUniqueProperty(VALUE, Math.max(0F, Math.min(1F, value + (enabled ? step : -step))));
    }

    /** What the beam hits: the first entity along the player's view within the distance, else the block hit. */
    public static HitResult updateTargetPos(Player player, AbilityInstance entry, float partialTicks) {
        float distance = entry.getProperty(DISTANCE);
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20252_(partialTicks).m_82490_(distance));
        HitResult blockHit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        Vec3 reach = blockHit.m_82450_();
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, start, reach, player.m_20191_().m_82369_(reach.m_82546_(start)).m_82400_(1D),
                e -> e != player && e.m_6087_() && !e.m_5833_(), start.m_82557_(reach));
        return entityHit != null ? entityHit : blockHit;
    }
}
