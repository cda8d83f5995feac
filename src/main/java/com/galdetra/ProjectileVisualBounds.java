/*
 * Builds collision boxes for many projectile kinds from the dimensions of their rendered models.
 * local() picks a model-space box by entity class, canon kind or technique, often sized by age.
 * box() scales that box with objectScale, turns it with orient unless the model keeps its local
 * axes, and offsets it by m_20182_. sweep() joins the boxes for this age and the next and hands
 * them to AbilityCollision, or to sweepSphere for round models. launchBounds feeds launchClearance
 * and prepareLaunch, which pushes a new projectile by AbilityCollision.launchOffset.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import virtuoel.pehkui.api.ScaleTypes;

/**
 * The rendered model is the projectile's collision boundary. Boxes are oriented along the projectile's movement where the
 * model is directional, and collisions are swept over one tick of movement.
 */
public final class ProjectileVisualBounds {
    /**
     * Package-private radii; WATER_FANG_RADIUS and LIGHTNING_SPEAR_RADIUS give the cross-section
     * of canon kinds 1 and 6 in local.
     */
    static final double FIRE_ARROW_RADIUS = 0.17;
    static final double WATER_FANG_RADIUS = 0.204;
    static final double LIGHTNING_SPEAR_RADIUS = 0.365;
    /**
     * Public model dimensions; TRUTH_ORB_RADIUS, GIANT_BOMB_RADIUS, ICE_SHARD_RADIUS,
     * ICE_SHARD_LENGTH and VACUUM_SPHERE_RADIUS size boxes further down.
     */
    public static final float TRUTH_ORB_RADIUS = 0.16f;
    public static final float RAI_BOMB_RADIUS = 0.35f;
    public static final float WATER_BULLET_RADIUS = 0.32f;
    public static final float WATER_BULLET_STRETCH = 1.12f;
    public static final float DRAGON_SCALE = 0.72f;
    public static final float GIANT_BOMB_RADIUS = 1.85f;
    public static final float CHAKRA_ARROW_SCALE = 1.75f;
    public static final float ICE_SHARD_RADIUS = 0.16f;
    public static final float ICE_SHARD_LENGTH = 0.95f;
    public static final float VACUUM_SPHERE_RADIUS = 1.28f;

    private ProjectileVisualBounds() {}

    /**
     * A sine of age times 0.45 makes the size pulse by ±6%, with a period of about 14 ticks.
     * Phoenix flowers shrink to 0.45, entities of the ANIME_FIREBALL type grow by 1.7, and every
     * result is then multiplied by 0.72. For example, a plain ANIME_FIREBALL at age 0 gives 1 ×
     * 1.7 × 0.72 = 1.224.
     */
    public static float fireballScale(AnimeFireballEntity entity, float age) {
        float value = 1f + (float) Math.sin(age * 0.45f) * 0.06f;
        if (entity.isPhoenixFlower()) value *= 0.45f;
        else if (entity.m_6095_() == GaldeTra.ANIME_FIREBALL.get()) value *= 1.7f;
        return value * 0.72f;
    }

    /**
     * Grows by 0.08 per tick of age, starting from 0.4, and reaches its 2.4 cap at age 25 (0.4 +
     * 25 × 0.08).
     */
    public static float pressureScale(float age) {
        return Math.min(2.4f, 0.4f + age * 0.08f);
    }

    /**
     * A GREAT_SHARK_BULLET grows by 0.15 for each absorbed unit, so absorbed 2 gives 1.9. Every
     * other technique gets a fixed 0.7.
     */
    public static float sharkScale(ExpandedJutsuProjectile entity) {
        return entity.technique() == ExpandedJutsu.GREAT_SHARK_BULLET ? 1.6f + entity.absorbed() * 0.15f : 0.7f;
    }

    /**
     * Triangle wave with a 12-tick period. For the first 6 ticks phase climbs from 0 to 1, then it
     * falls back, so the angle sweeps from -15° to +15° and back, in radians. For example, age 3
     * gives phase 0.5 and 0°, and age 6 gives +15°.
     */
    public static float birdWingAngle(float age) {
        float phase = age % 12f / 6f;
        return (float) Math.toRadians(-15f + 30f * (phase <= 1f ? phase : 2f - phase));
    }

    /**
     * Three boxes, body and two wings, are given in model units and turned by root. Root rotates
     * by 180 minus m_146908_ about Y and by -m_146909_ about X, then scales by 0.125, so the
     * body's 64-unit depth becomes 8 blocks. Each box is then offset by m_20182_.
     */
    public static List<AABB> birdBoxes(AnimalPathBirdEntity bird) {
        float model = 0.125f;
        Matrix4f root = new Matrix4f().rotateY((float) Math.toRadians(180f - bird.m_146908_()))
                .rotateX((float) Math.toRadians(-bird.m_146909_())).scale(model);
        ArrayList<AABB> boxes = new ArrayList<>(3);
        boxes.add(transformBox(new AABB(-6.87038, -15.62822, -38.90000, 6.87038, 8.49568, 25.12384), root)
                .m_82383_(bird.m_20182_()));
        // The entity's f_19797_ counter drives the flap, so both wings share one phase.
        float wing = birdWingAngle(bird.f_19797_);
        // Translating to the hinge at (±4.6, 3.25, -4), rotating, and translating back pivots each
        // wing on its hinge. The wings use opposite angles, so they flap as a mirrored pair.
        boxes.add(transformBox(new AABB(3.94033, 1.87820, -7.67993, 42.21740, 6.37180, 15.16706),
                new Matrix4f(root).translate(4.6f, 3.25f, -4f).rotateZ(wing).translate(-4.6f, -3.25f, 4f))
                .m_82383_(bird.m_20182_()));
        boxes.add(transformBox(new AABB(-42.21740, 1.87820, -7.67993, -3.94033, 6.37180, 15.16706),
                new Matrix4f(root).translate(-4.6f, 3.25f, -4f).rotateZ(-wing).translate(4.6f, -3.25f, 4f))
                .m_82383_(bird.m_20182_()));
        return boxes;
    }

    /**
     * Each of the 8 corners is sent through the matrix, with bits 0, 1 and 2 of i choosing the end
     * on each axis. The result is the axis-aligned box around those corners, so a rotated box
     * comes out larger than the original. Corner math runs in float precision.
     */
    private static AABB transformBox(AABB box, Matrix4f transform) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = Double.NEGATIVE_INFINITY,
                maxY = maxX, maxZ = maxX;
        for (int i = 0; i < 8; i++) {
            Vector3f p = new Vector3f(
                    (float) ((i & 1) == 0 ? box.f_82288_ : box.f_82291_),
                    (float) ((i & 2) == 0 ? box.f_82289_ : box.f_82292_),
                    (float) ((i & 4) == 0 ? box.f_82290_ : box.f_82293_));
            transform.transformPosition(p);
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
            minZ = Math.min(minZ, p.z);
            maxZ = Math.max(maxZ, p.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }


    public static AABB box(Entity entity, float age) {
        // The sphere is used here only under the same mark-or-f_46443_ condition that objectScale
        // checks. When that condition fails, local returns null for this kind, so box returns null
        // as well.
        if (entity instanceof CanonJutsuProjectileEntity canon && canon.getKind() == CanonJutsuProjectileEntity.GIANT_TAILED_BEAST_BOMB
                && (entity.getPersistentData().m_128441_(
                        "galdetra:sukunahikona_object_scale")
                        || entity.m_9236_() != null && entity.m_9236_().f_46443_)) {
            // Colossal ten-tails bombs get radius 3.8, barrages 0.8, and all others
            // GIANT_BOMB_RADIUS.
            double radius = canon.isTenTailsColossal() ? 3.8f
                    : canon.isTenTailsBarrage() ? 0.8 : GIANT_BOMB_RADIUS;
            return objectScale(entity, sphere(radius)).m_82383_(entity.m_20182_());
        }
        // Half-extents come straight from the movement vector, so this box is never passed through
        // orient.
        if (entity instanceof CanonJutsuProjectileEntity canon && canon.getKind() == CanonJutsuProjectileEntity.TENSEIGAN_SILVER_WHEEL) {
            Vec3 extents = TenseiganTechniqueGeometry.silverHalfExtents(entity.m_20184_());
            return objectScale(entity, new AABB(-extents.f_82479_, -extents.f_82480_, -extents.f_82481_,
                    extents.f_82479_, extents.f_82480_, extents.f_82481_)).m_82383_(entity.m_20182_());
        }
        AABB local = local(entity, age);
        if (local == null) return null;
        local = objectScale(entity, local);
        // RaiChakraBombEntity is lifted by half of m_20206_, so its centred sphere sits above
        // m_20182_ rather than around it.
        Vec3 vertical_offset = entity instanceof RaiChakraBombEntity ? new Vec3(0D,
                entity.m_20206_() * 0.5D, 0D) : Vec3.f_82478_;
        // Spherical and upright models keep their local axes; everything else is turned along its movement.
        boolean anchor_offset = (entity instanceof TruthSeekingOrbEntity
                || entity instanceof RaiChakraBombEntity
                || entity instanceof VacuumGreatSphereEntity
                || entity instanceof EarthDragonBulletEntity
                || entity instanceof CanonJutsuProjectileEntity canon && (canon.getKind() == 26
                        || canon.getKind() == 27
                        || canon.isFissionSpit() || canon.getKind() == CanonJutsuProjectileEntity.PRESSURE_BLAST
                        || canon.getKind() == 17 || canon.getKind() == 18));
        Vec3 delta = entity.m_20184_();
        // For kind 15, zeroing the vertical part makes orient's pitch 0, so the box turns only by
        // yaw and stays upright.
        if (entity instanceof CanonJutsuProjectileEntity canon && canon.getKind() == 15)
            delta = delta.m_82542_(1D, 0D, 1D);
        return !anchor_offset ? orient(local, delta).m_82383_(
                entity.m_20182_().m_82549_(vertical_offset))
                : local.m_82383_(entity.m_20182_().m_82549_(vertical_offset));
    }

    /** Applies the Pehkui base scale to marked entities and to all client-side entities. */
    private static AABB objectScale(Entity entity, AABB local) {
        // Returns the box unchanged unless the entity carries the sukunahikona flag or f_46443_
        // holds. Scaling happens about the local origin, so it has to come before the offset. For
        // example, a scale of 0.5 turns GIANT_BOMB_RADIUS 1.85 into 0.925.
        if (!entity.getPersistentData().m_128441_(
                "galdetra:sukunahikona_object_scale")
                && (entity.m_9236_() == null || !entity.m_9236_().f_46443_)) return local;
        float scale = ScaleTypes.BASE.getScaleData(entity).getScale();
        // NaN, infinite, zero or negative scales are ignored, which keeps the box from collapsing
        // or flipping.
        if (!Float.isFinite(scale) || scale <= 0f) return local;
        return new AABB(local.f_82288_ * scale, local.f_82289_ * scale, local.f_82290_ * scale,
                local.f_82291_ * scale, local.f_82292_ * scale, local.f_82293_ * scale);
    }

    private static AABB launchFrame(Projectile projectile, float age) {
        // Launch always uses GIANT_BOMB_RADIUS for non-barrage giant bombs, even colossal ones and
        // even where box would return null for them.
        if (projectile instanceof CanonJutsuProjectileEntity canon && canon.getKind() == CanonJutsuProjectileEntity.GIANT_TAILED_BEAST_BOMB
                && !canon.isTenTailsBarrage())
            return objectScale(projectile, sphere(GIANT_BOMB_RADIUS)).m_82383_(projectile.m_20182_());
        AABB frame = box(projectile, age);
        // Dragon bullets without a box fall back to the union of their head boxes; if that list is
        // empty, frame stays null.
        if (frame == null && projectile instanceof DragonBulletAnimatable)
            for (AABB head : DragonProjectileGeometry.boxes(projectile, age))
                frame = frame == null ? head : frame.m_82367_(head);
        return frame;
    }

    /** Union of the visual bounds from the current tick through the next four ticks. */
    public static AABB launchBounds(Projectile projectile) {
        // Earth dragon bullets get no launch bounds; launchClearance uses their next-tick box
        // instead.
        if (projectile instanceof EarthDragonBulletEntity) return null;
        AABB flight = null;
        // Ages f_19797_ through f_19797_ + 4 are covered, five frames in all. Null frames are
        // skipped, so the result is null only if every frame is null.
        for (int tick = 0; tick <= 4; tick++) {
            AABB frame = launchFrame(projectile, projectile.f_19797_ + tick);
            if (frame == null) continue;
            flight = flight == null ? frame : flight.m_82367_(frame);
        }
        if (projectile instanceof CanonJutsuProjectileEntity canon && canon.getKind() == CanonJutsuProjectileEntity.PRESSURE_BLAST) {
            // The fully formed frame uses an age of at least 25, where pressureScale stops growing
            // (0.56 × 2.4 gives a 1.344 sphere).
            AABB formed = launchFrame(projectile, Math.max(25, projectile.f_19797_ + 4));
            flight = flight == null ? formed : flight.m_82367_(formed);
        }
        return flight;
    }

    public static double launchClearance(Projectile projectile) {
        AABB flight = projectile instanceof EarthDragonBulletEntity
                ? box(projectile, projectile.f_19797_ + 1) : launchBounds(projectile);
        if (flight == null) return 0D;
        // Clamped at 0, so a box whose f_82289_ edge lies above m_20186_ gives no clearance; a
        // null box gives 0 as well.
        return Math.max(0D, projectile.m_20186_() - flight.f_82289_);
    }

    /** Shifts the projectile by the launch offset computed for its launch bounds. */
    public static void prepareLaunch(Projectile projectile) {
        AABB flight = launchBounds(projectile);
        if (flight == null) return;
        Vec3 correction = AbilityCollision.launchOffset(projectile.m_9236_(),
                projectile.m_19749_(), flight.m_82377_(0D, 0.125D, 0D));
        // The projectile is moved only when correction.m_82556_() is positive.
        if (correction.m_82556_() > 0D) projectile.m_146884_(projectile.m_20182_().m_82549_(correction));
    }

    public static HitResult sweep(Entity entity, Predicate<Entity> target) {
        // A null start means local has no box for this entity, and then nothing is swept.
        AABB start = box(entity, entity.f_19797_);
        if (start == null) return null;
        AABB volume = start.m_82367_(box(entity, entity.f_19797_ + 1));
        // The sweep starts at the centre of the union of this tick's box and next tick's box.
        Vec3 from = volume.m_82399_();
        if (entity instanceof TruthSeekingOrbEntity || entity instanceof RaiChakraBombEntity
                || entity instanceof VacuumGreatSphereEntity
                || entity instanceof CanonJutsuProjectileEntity canon
                && (canon.isFissionSpit() || canon.getKind() == CanonJutsuProjectileEntity.PRESSURE_BLAST
                        || canon.getKind() == 17 || canon.getKind() == 18))
            return sweepSphere(entity, from, volume.m_82362_() * 0.5D, target);
        // By default every block box counts as a blocker.
        Predicate<net.minecraft.world.phys.AABB> blockTarget = block -> true;
        if (entity instanceof AnimeFireballEntity fireball
                && entity.m_6095_() == GaldeTra.ANIME_FIREBALL.get() && !fireball.isPhoenixFlower()) {
            double minimumCenterY = Math.min(entity.m_20186_(),
                    entity.m_20186_() + entity.m_20184_().f_82480_);
            // For a regular ANIME_FIREBALL, a block counts only if its f_82292_ is above the lower
            // of m_20186_ now and m_20186_ after adding the velocity's f_82480_. The 1e-7 margin
            // lets a block that lies exactly at that height still count.
            blockTarget = block -> block.f_82292_ > minimumCenterY - 1.0E-7;
        }
        return AbilityCollision.sweep(entity.m_9236_(), entity, from,
                from.m_82549_(entity.m_20184_()), new Vec3(volume.m_82362_() * .5D, volume.m_82376_() * .5D, volume.m_82385_() * .5D),
                other -> other != entity && (!(entity instanceof Projectile projectile) || other != projectile.m_19749_()) && target.test(other), blockTarget);
    }

    public static HitResult sweepSphere(Entity entity, Vec3 from, double radius, Predicate<Entity> target) {
        Vec3 to = from.m_82549_(entity.m_20184_());
        // The block hit is the first candidate; nearest holds its m_82557_ distance from from, or
        // infinity on a MISS.
        HitResult best = AbilityCollision.sweepBlock(entity.m_9236_(), entity, from, to, radius);
        double nearest = best.m_6662_() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : best.m_82450_().m_82557_(from);
        // Candidates come from the segment's box grown by radius on every side. The m_19749_ of a
        // projectile is skipped.
        for (Entity other : entity.m_9236_().m_6249_(entity, new AABB(from, to).m_82400_(radius),
                candidate -> (!(entity instanceof Projectile projectile) || candidate != projectile.m_19749_()) && target.test(candidate))) {
            Optional<Vec3> hit = AbilityCollision.sphereContact(other.m_20191_(), from, to, radius);
            // A contact replaces best only when it is closer by more than 1e-9. On ties the block
            // hit or the earlier entity is kept.
            if (hit.isEmpty() || hit.get().m_82557_(from) >= nearest - 1e-9) continue;
            nearest = hit.get().m_82557_(from);
            best = new EntityHitResult(other, hit.get());
        }
        return best;
    }

    /**
     * Boxes are in blocks around the model origin, and local +z is the side orient turns toward
     * the movement. A null result means there is no box; box() and sweep() then return null.
     * Fission spit, barrages and giant bombs are handled before the kind switch.
     */
    public static AABB local(Entity entity, float age) {
        if (entity instanceof CanonJutsuProjectileEntity canon) {
            if (canon.isTenTailsBarrage() || canon.getKind() == CanonJutsuProjectileEntity.GIANT_TAILED_BEAST_BOMB) return null;
            if (canon.isFissionSpit()) return sphere(.221);
            return switch (canon.getKind()) {
                case 0 -> centered(.165, .165, .775);
                case 1 -> centered(WATER_FANG_RADIUS, WATER_FANG_RADIUS, .6732);
                case 2 -> new AABB(-.65, -.65, -1.06, .65, .65, .72);
                case 3 -> centered(.3, .3, .01);
                case 4 -> new AABB(-.17, -.17, -.485, .17, .17, .72);
                // This box grows with age: at age 0 the radius is 0.56 × 0.4 = 0.224, and from age
                // 25 on it is 1.344.
                case 5 -> sphere(.56 * pressureScale(age));
                case 6 -> centered(LIGHTNING_SPEAR_RADIUS, LIGHTNING_SPEAR_RADIUS, 1.736);
                case 7 -> shark(1);
                case 8 -> new AABB(-.77, -.32, -.57, .77, .32, .66);
                case 9 -> centered(.54, .54, .025);
                case 10 -> centered(.02, .02, .55);
                case 11 -> new AABB(-.113, -.113, -1.408, .113, .113, .608);
                case 15 -> new AABB(-.4, -.625, -1.125, .4, .9, 1.225);
                case 16 -> new AABB(-1.825, -1.075, -1.55, 1.825, 1.075, 1.2);
                case 17 -> sphere(1.42);
                case 18 -> sphere(.4);
                case 19 -> TenseiganTechniqueGeometry.silverLocalBounds();
                case 20 -> new AABB(-1.8, -1.5, -1.0, 1.8, 2.8, 1.0);
                case 21 -> sphere(0.8);
                case 22 -> new AABB(-0.12, -0.20, -0.10, 0.12, 0.22, 0.15);
                case 23 -> sphere(0.85);
                case 24 -> sphere(0.30);
                case 25 -> centered(0.08, 0.08, 1.40);
                case 13 -> centered(.02, .02, .55);
                case 26 -> centered(1.5, 1.5, 1.5);
                case 27 -> centered(0.5, 3.0, 0.5);
                case 28 -> new AABB(-0.21, -0.23, -0.75, 0.21, 0.31, 0.61);
                default -> null;
            };
        }
        if (entity instanceof ExpandedJutsuProjectile instance) return switch (instance.technique()) {
            case WIND_CUTTER -> new AABB(-1.85, -.59, -.08, 1.85, .59, .08);
            case PAPER_CHAKRAM -> centered(1.08, 1.08, .023);
            case PHOENIX_NAIL_CRIMSON -> centered(.56, .56, .04);
            case LIGHTNING_BEAST, BLACK_PANTHER -> new AABB(-.47, -.52, -.7, .47, .71, 1.3);
            case DRAGON_FLAME_SONG -> new AABB(-.45, -.52, -1.75, .45, .71, 1.3);
            case FIVE_FEEDING_SHARKS, GREAT_SHARK_BULLET -> shark(sharkScale(instance));
            // The box spins with age; see spinningEarthBox.
            case EARTH_MAUSOLEUM_DUMPLING -> spinningEarthBox(age);
            case WOOD_CUTTING, SHADOW_SEWING -> centered(instance.technique() == ExpandedJutsu.WOOD_CUTTING ? .075 : .0275,
                    instance.technique() == ExpandedJutsu.WOOD_CUTTING ? .075 : .0275, .975);
            case WATER_GUN, HEAVENLY_WEEPING -> centered(.0275, .0275, .975);
            default -> centered(.125, .125, .25);
        };
        if (entity instanceof AnimeFireballEntity fireball) {
            double scale = fireballScale(fireball, age);
            // The box is asymmetric, reaching further back than forward and higher than low. For
            // example, a plain ANIME_FIREBALL at age 0 has scale 1.224, giving a half-width of
            // about 1.319.
            return new AABB(-1.078 * scale, -1.078 * scale, -1.3216 * scale, 1.078 * scale, 1.198 * scale, .9408 * scale);
        }
        if (entity instanceof WaterBulletEntity) return centered(.326, .326, .365);
        if (entity instanceof TruthSeekingOrbEntity) return sphere(TRUTH_ORB_RADIUS);
        // The radius pulses by ±1.8% with a sine of age times 0.31.
        if (entity instanceof RaiChakraBombEntity) return sphere(0.35174999400973317 * (1.0 + Math.sin(age * .31) * .018));
        if (entity instanceof VacuumGreatSphereEntity) return sphere(VACUUM_SPHERE_RADIUS);
        if (entity instanceof IceShardEntity) return new AABB(-ICE_SHARD_RADIUS, -ICE_SHARD_RADIUS,
                -.38f, ICE_SHARD_RADIUS, ICE_SHARD_RADIUS, ICE_SHARD_LENGTH);
        // A boulder is 1.35 wide and tall, with its base at the origin rather than centred on it.
        if (entity instanceof EarthDragonBulletEntity dragon) return dragon.isBoulder() ? new AABB(-1.35 / 2D, 0D, -1.35 / 2D, 1.35 / 2D, 1.35, 1.35 / 2D) : centered(.25, .25, .25);
        if (entity instanceof ShurikenEntity) return centered(.45, .01875, .45);
        if (entity instanceof SusanooShurikenEntity) return centered(1.05, .071, 1.05);
        // A kunai has a box only while it is not marked, and a Rai weapon only once fired.
        if (entity instanceof FlyingRaijinKunaiEntity kunai && !kunai.marked()) return new AABB(-.123, -.0282, -.2892, .123, .0282, .7566);
        if (entity instanceof ChakraArrowEntity) return centered(.4, .4, .69);
        if (entity instanceof RaiChakraWeaponEntity weapon && weapon.fired())
            return RaiWeaponHitboxes.local(weapon.kind());
        return null;
    }

    private static AABB shark(double scale) { return new AABB(-.75 * scale, -.36 * scale, -1.49 * scale, .75 * scale, .64 * scale, .9 * scale); }
    /**
     * The "sphere" is a cube with half-extent radius in every axis.
     */
    private static AABB sphere(double radius) { return centered(radius, radius, radius); }
    /**
     * Takes half-extents, so it is symmetric about the origin on every axis.
     */
    private static AABB centered(double x, double y, double z) { return new AABB(-x, -y, -z, x, y, z); }

    /**
     * The Y-Z rectangle (y from -1.1 to 1.3, z from -1.1 to 1.1) rotates about X by 8° per tick of
     * age, and the result is its bounds; X stays at ±1.2. At age 0 the rectangle is unchanged. At
     * age 11.25 it has turned 90°, so y spans -1.1 to 1.1 and z spans -1.1 to 1.3.
     */
    private static AABB spinningEarthBox(float age) {
        double angle = Math.toRadians(age * 8f), c = Math.cos(angle), s = Math.sin(angle);
        double minY = Double.POSITIVE_INFINITY, minZ = minY, maxY = Double.NEGATIVE_INFINITY, maxZ = maxY;
        for (double y : new double[] { -1.1, 1.3 }) for (double z : new double[] { -1.1, 1.1 }) {
            double ry = c * y - s * z, rz = s * y + c * z;
            minY = Math.min(minY, ry); maxY = Math.max(maxY, ry);
            minZ = Math.min(minZ, rz); maxZ = Math.max(maxZ, rz);
        }
        return new AABB(-1.2, minY, minZ, 1.2, maxY, maxZ);
    }

    /**
     * Each corner is rotated about X by the pitch, then about Y by the yaw, and the world-aligned
     * box around them is returned. A zero vector gives yaw and pitch of 0, which leaves the box
     * unchanged. For velocity along +x, yaw is 90°, so the local z extent becomes the x extent.
     */
    public static AABB orient(AABB box, Vec3 velocity) {
        double yaw = Math.atan2(velocity.f_82479_, velocity.f_82481_);
        // Pitch is measured from f_82480_ against the horizontal length m_165924_. It is negated
        // so that a rising velocity tilts local +z upward.
        double pitch = -Math.atan2(velocity.f_82480_, velocity.m_165924_());
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? box.f_82288_ : box.f_82291_;
            double y = (i & 2) == 0 ? box.f_82289_ : box.f_82292_;
            double z = (i & 4) == 0 ? box.f_82290_ : box.f_82293_;
            double py = cp * y - sp * z, pz = sp * y + cp * z;
            // Y is already final after the pitch step, because a turn about Y leaves Y untouched.
            double wx = cy * x + sy * pz, wz = -sy * x + cy * pz;
            minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
            minY = Math.min(minY, py); maxY = Math.max(maxY, py);
            minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
