/*
 * Wraps a damage source so that it also carries an element family. typed leaves the source
 * unchanged when no family is given. family reads the element back from a damage source: first
 * from the wrapper itself, then from the direct entity when it is a projectile, matched by the
 * projectile's class or kind. school turns a jutsu id and its prerequisite into a family.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;

/** Copy of a vanilla damage source that also carries a jutsu's element family. */
final class JutsuDamage extends DamageSource {
    /**
     * Keys are each family name in lower case plus "_release", so FIRE is keyed "fire_release";
     * school looks prerequisites up here.
     */
    private static final Map<String,AbilityVisualProfile.Family> RELEASES =
        Arrays.stream(AbilityVisualProfile.Family.values()).collect(Collectors.toUnmodifiableMap(
            f->f.name().toLowerCase(Locale.ROOT)+"_release", f->f));
    private final AbilityVisualProfile.Family family;
    /**
     * Copies the type, the direct entity, the causing entity and the source position from the
     * base, so only the family is added.
     */
    private JutsuDamage(DamageSource base,AbilityVisualProfile.Family family){
        super(base.m_269150_(),base.m_7640_(),base.m_7639_(),base.m_269181_());
        this.family=family;
    }

    static DamageSource typed(DamageSource base,AbilityVisualProfile.Family family){
        return family==null?base:new JutsuDamage(base,family);
    }

    /**
     * The listed ids override their prerequisite. Otherwise a prerequisite such as "water_release"
     * maps to WATER, and an unknown prerequisite gives null.
     */
    static AbilityVisualProfile.Family school(String prerequisite,String id){return switch(id){
        case "water_needle"->AbilityVisualProfile.Family.WATER;
        case "mini_rasenshuriken","beast_ball_rasenshuriken","big_ball_rasenshuriken"->AbilityVisualProfile.Family.WIND;
        case "chidori_katana","kamui_lightning_cutter","indras_arrow",
                "body_pathway_derangement"->AbilityVisualProfile.Family.LIGHTNING;
        default->RELEASES.get(prerequisite);
    };}

    /**
     * Checks run in order, so a wrapped source wins over its projectile. A direct entity that is
     * not a projectile has no family.
     */
    static AbilityVisualProfile.Family family(DamageSource source){
        if(source instanceof JutsuDamage j)return j.family;
        if(!(source.m_7640_() instanceof Projectile j))return null;
        if(j instanceof CanonJutsuProjectileEntity c){
            if(c.isFissionSpit())return null;
            // Fission spit and any kind not listed give null.
            return switch(c.getKind()){case 2,21->AbilityVisualProfile.Family.FIRE;
                case 4,16->AbilityVisualProfile.Family.FIRE;
                case 1,7,11->AbilityVisualProfile.Family.WATER;
                case 15->AbilityVisualProfile.Family.EARTH;case 0,6->AbilityVisualProfile.Family.LIGHTNING;
                case 5,19->AbilityVisualProfile.Family.WIND;case 8->AbilityVisualProfile.Family.EXPLOSION;
                default->null;};
        }
        // Expanded projectiles take their family from the technique's prerequisite and id through
        // school.
        if(j instanceof ExpandedJutsuProjectile e){var m=e.technique();return school(m.prerequisite,m.id());}
        if(j.m_6095_()==GaldeTra.ANIME_FIREBALL.get()||j instanceof FireDragonEntity)return AbilityVisualProfile.Family.FIRE;
        if(j instanceof WaterBulletEntity||j instanceof WaterDragonEntity)return AbilityVisualProfile.Family.WATER;
        if(j instanceof EarthDragonBulletEntity||j instanceof EarthDragonChargeEntity)return AbilityVisualProfile.Family.EARTH;
        if(j instanceof LightningDragonEntity)return AbilityVisualProfile.Family.LIGHTNING;
        if(j instanceof WindDragonEntity||j instanceof RasenshurikenEntity||
                j instanceof VacuumWaveEntity||j instanceof VacuumGreatSphereEntity)return AbilityVisualProfile.Family.WIND;
        if(j instanceof TruthSeekingOrbEntity)return AbilityVisualProfile.Family.YIN_YANG;
        return null;
    }
}
