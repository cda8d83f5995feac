/*
 * Carries jutsu visuals from the server to clients over one Forge SimpleChannel. Server code
 * builds small records for shape effects, hand-cast poses, per-entity toggles, tints and stop
 * requests. Each record goes to the players tracking an entity, to one player, or to everyone
 * within a radius of a point. Most effect sends draw from a budget of 48 per entity per game tick,
 * kept in the entity's persistent data, and sizes, lifetimes and ages are clamped before they
 * leave the server. The Shape enum and the shape and size lookups turn jutsu enums or material
 * keywords into a drawable form. register must run before any send, because it binds each record
 * to a discriminator, an encoder, a decoder and a main-thread client handler that passes the data
 * to the client renderers.
 */
package com.galdetra;

import com.galdetra.client.ForwardHandCasting;
import com.galdetra.client.JutsuEffectRenderer;
import com.galdetra.client.WaterPrisonRenderer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class JutsuVisuals {
    /**
     * Both sides advertise protocol "52" and accept only that exact string, so a client and a
     * server built with different values refuse this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
        .named(new ResourceLocation("galdetra", "jutsu_visuals"))
        .networkProtocolVersion(() -> "52")
        .clientAcceptedVersions(version -> "52".equals(version))
        .serverAcceptedVersions(version -> "52".equals(version))
        .simpleChannel();
    /**
     * size() returns these for the rasenshuriken jutsu: 3.0 for the big ball variant and 1.0 for
     * the other three.
     */
    public static final float RASENSHURIKEN_SIZE = 1.0F;
    public static final float BIG_RASENSHURIKEN_SIZE = 3.0F;
    private JutsuVisuals() {}
    /**
     * Sends the snapshot to this one player only; its type has to be registered on the channel,
     * which MissionMarkerSync.register does inside register.
     */
    static void missionMarkers(ServerPlayer player, MissionMarkerSync.Snapshot messageValue) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), messageValue);
    }

    /**
     * Returns a packed 0xRRGGBB int. Dust particles use their own color: each component from
     * m_252837_ is scaled by 255 and truncated, so (1.0, 0.5, 0.0) gives 255<<16 | 127<<8 | 0 =
     * 0xFF7F00. Any other particle is compared by identity against five fixed groups of types,
     * each with one hardcoded color. Anything unmatched gets 0xC6E8EF.
     */
    public static int color(ParticleOptions particle) {
        if (particle instanceof DustParticleOptions dust) {
            Vector3f color = dust.m_252837_();
            return ((int) (color.x() * 255.0F) << 16) | ((int) (color.y() * 255.0F) << 8) | (int) (color.z() * 255.0F);
        } else {
            ParticleType<?> type = particle.m_6012_();
            // The groups are tested in order against the type from m_6012_, and the first match
            // returns at once.
            if (type == ParticleTypes.f_123744_ || type == ParticleTypes.f_123756_ || type == ParticleTypes.f_175834_) {
                return 0xFF942C;
            } else if (type == ParticleTypes.f_123769_ || type == ParticleTypes.f_123795_ || type == ParticleTypes.f_123803_) {
                return 0x65D6FF;
            } else if (type == ParticleTypes.f_175830_ || type == ParticleTypes.f_123810_) {
                return 0xBECAFF;
            } else if (type == ParticleTypes.f_123760_ || type == ParticleTypes.f_123799_) {
                return 0xB85AE8;
            } else if (type == ParticleTypes.f_123748_ || type == ParticleTypes.f_123750_) {
                return 0x74E8A0;
            } else {
                return 0xC6E8EF;
            }
        }
    }

    /**
     * Toggle for a water prison on an entity; the client handler passes both fields to
     * WaterPrisonRenderer.update.
     */
    private record WaterPrisonState(int entityId, boolean active) {}

    /**
     * Goes to every player tracking the target, and to the target itself if it is a player. The
     * target is identified by the int from m_19879_, not by UUID.
     */
    public static void waterPrison(LivingEntity target, boolean active) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
            new WaterPrisonState(target.m_19879_(), active));
    }

    /**
     * Carries the UUID next to the id so the client can confirm that the id still names the same
     * entity before it stores the color.
     */
    private record ProjectileTint(int id, UUID uuid, int color) {}

    /**
     * expires travels as a long, unchanged; the client handler passes all three fields to
     * JutsuEffectRenderer.bodyEnchantment.
     */
    private record BodyEnchantment(int entityId, UUID uuid, long expires) {}

    /**
     * With an observer, the state goes to that player alone. Without one it is broadcast to the
     * target's trackers and the target itself. That broadcast is skipped for a ServerPlayer target
     * whose f_8906_ is null, while a target that is not a ServerPlayer is broadcast whenever
     * observer is null.
     */
    static void bodyEnchantment(LivingEntity target, ServerPlayer observer, long expires) {
        BodyEnchantment state = new BodyEnchantment(target.m_19879_(), target.m_20148_(), expires);
        if (observer != null)
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), state);
        else if (!(target instanceof ServerPlayer player) || player.f_8906_ != null)
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), state);
    }

    /**
     * Reads the tint int stored under galdetra:projectile_material_tint in the projectile's
     * persistent data. With a null observer it goes to every tracker of the projectile
     * (TRACKING_ENTITY, which does not include the entity itself); otherwise it goes only to the
     * given player.
     */
    public static void projectileTint(Entity projectile, ServerPlayer observer) {
        ProjectileTint message = new ProjectileTint(projectile.m_19879_(), projectile.m_20148_(),
            projectile.getPersistentData().m_128451_("galdetra:projectile_material_tint"));
        if (observer == null)
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> projectile), message);
        else CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), message);
    }

    /**
     * Same layout as WaterPrisonState, but the client routes it to
     * WaterPrisonRenderer.netherwater.
     */
    private record NetherwaterState(int entityId, boolean active) {}

    /**
     * Broadcast to the target's trackers and the target itself, keyed by the int from m_19879_.
     */
    public static void netherwater(LivingEntity target, boolean active) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
            new NetherwaterState(target.m_19879_(), active));
    }

    /**
     * Every visual kind the client renderer is told to draw. Effect.encode writes the constant
     * with m_130068_ and decode reads it back with m_130066_(Shape.class), so server and client
     * must carry the same list of constants.
     */
    public enum Shape {
        LINE,
        RING,
        IMPACT,
        ORB,
        RASENSHURIKEN,
        LAVA_RASENSHURIKEN,
        BEAST_RASENSHURIKEN,
        CRYSTAL,
        NEEDLE,
        SHURIKEN,
        DRAGON,
        BEAST,
        BEE,
        WEB,
        SEAL,
        BUBBLE,
        WAVE,
        VORTEX,
        SHIELD,
        SLASH,
        LIGHTNING,
        VINE,
        PETALS,
        DISINTEGRATION_CUBE,
        RASENGAN,
        PLANETARY_RASENGAN,
        KURAMA_ARMS,
        FIRE_ORB,
        FIRE_STREAM,
        FIRE_DRAGON,
        WATER_SHARK,
        WATER_SPHERE,
        WATER_RING,
        WATER_POOL,
        WATER_MIRROR,
        LIGHTNING_ARROW,
        WIND_BLADE,
        WIND_NET,
        WIND_CLAW,
        WIND_GUST,
        GYUKI_TENTACLES,
        COCOON,
        ISOBU_SHELL,
        FIRE_DRAGON_BULLET,
        WATER_DRAGON_BULLET,
        LIGHTNING_DRAGON_BULLET,
        EARTH_DRAGON,
        WIND_DRAGON_BULLET,
        LAVA_STREAM,
        KAITEN,
        WEB_NET,
        SILK_THREAD,
        GOLD_ARROW,
        ICE_PETALS,
        CHAIN,
        GRAVITY_PUSH,
        GRAVITY_PULL,
        PRETA_BARRIER,
        BLACK_ROD,
        ASURA_MISSILE,
        ASURA_CANNON,
        ASURA_FIST,
        INDRA_ARROW,
        HUMAN_SOUL,
        PHANTOM_DRAGON,
        SPACE_SWAP,
        BONE_CAMELLIA,
        BONE_FLOWER,
        BONE_VINE,
        BONE_LARCH,
        BONE_FERN,
        BONE_WILLOW,
        IRON_SAND_NEEDLES,
        IRON_SAND_ASSAULT,
        IRON_SAND_BRANCHES,
        IRON_SAND_HAIL,
        MAGNETIC_ANCHOR,
        GOLD_DUST_WALL,
        GOLD_DUST_WAVE,
        ACID_STREAM,
        QUICKLIME_STREAM,
        QUICKLIME_BIND,
        RUBBER_BARRIER,
        LAVA_POOL,
        LAVA_ERUPTION,
        LAVA_BOULDER,
        MOLTEN_LANCE,
        LAVA_ARMOUR,
        LAVA_BURST,
        CLAY_DRAGON,
        CLAY_BOMB,
        CLAY_EFFIGY,
        CLAY_MINE,
        CLAY_BIND,
        CLAY_BLAST,
        INK_BEAST,
        INK_GOD,
        INK_SCROLL,
        INK_CLOUD,
        YIN_FEATHERS,
        YIN_TREE,
        YIN_EYE,
        YIN_SCENERY,
        YIN_TOAD,
        YIN_CHAINS,
        SHADOW_TENDRIL,
        YIN_ECHO,
        MEISUI_COAT,
        MEISUI_TENDRIL,
        MEISUI_SPHERE,
        MEISUI_CURRENT,
        MEISUI_WAVE,
        MEISUI_POOL,
        MEISUI_VORTEX,
        MEISUI_COLUMN,
        MEISUI_COLLAPSE,
        MEISUI_BURST,
        MEISUI_MIST,
        RAIMEI_BODY,
        RAIMEI_BINDING,
        RAIMEI_ARMOR,
        RAIMEI_BOLT,
        RAIMEI_SPEAR,
        RAIMEI_CLOUD,
        RAIMEI_PULSE,
        YASAKA_MAGATAMA,
        KOKUYO_BODY,
        KOKUYO_ARMOR,
        KOKUYO_CRACKS,
        KOKUYO_SPIKES,
        KOKUYO_ERUPTION,
        KOKUYO_PRISON,
        KOKUYO_COLLAPSE,
        KOKUYO_SHATTER,
        SCORCH_ORB,
        SCORCH_HALO,
        SCORCH_HALO_BURST,
        YACHIHOKO_MARK,
        YANG_HEAL,
        YANG_EXTRACTION,
        YANG_GOLD_ARMOR,
        YANG_HAIR,
        YANG_HONEY,
        YANG_BULLET,
        YANG_DAGGER,
        YANG_BOW,
        YANG_STING,
        YANG_BOMB_BEE,
        ONMYO_SEAL,
        ONMYO_UNSEAL,
        ONMYO_SUPPRESSION,
        ONMYO_CONTRACT,
        ONMYO_ABSORB,
        ONMYO_CHAIN_BIND,
        ONMYO_CHAIN_STRIKE,
        ONMYO_PILLAR,
        TAILED_BEAST_BOMB,
        WATER_WAVE,
        EARTH_BOULDER,
        CATACLYSM_TORNADO,
        TEN_TAILS_TAILS,
        KAGUYA_VACUUM_FIST,
        KAGUYA_HAIR_NEEDLE,
        KAGUYA_GRAVITY,
        KAGUYA_TRUTH_SPHERE,
        MOMOSHIKI_STONE_SUMMON,
        MOMOSHIKI_STONE_IMPACT,
        MOMOSHIKI_PHEASANT_IGNITION,
        MOMOSHIKI_PHEASANT_BURST,
        MOMOSHIKI_RASENGAN_CHARGE,
        MOMOSHIKI_RASENGAN_BURST,
        MOMOSHIKI_ABSORB,
        MOMOSHIKI_RELEASE,
        MOMOSHIKI_ELEMENTAL_CAST,
        KAGUYA_ASH_BONE,
        KAGUYA_ASH_DECAY,
        KAGUYA_VACUUM_IMPACT,
        KAGUYA_PALM_CHARGE,
        KAGUYA_HAIR_FAN,
        BYAKUGAN_PALM_BURST,
        BYAKUGAN_BODY_PULSE,
        BYAKUGAN_TENKETSU_HIT,
        BYAKUGAN_PROTECTING_PALMS,
        MANGEKYO_MARK,
        MANGEKYO_BLINK,
        MANGEKYO_ECHO,
        MANGEKYO_RECURRENCE,
        MANGEKYO_REFLECTION,
        MANGEKYO_PRESSURE,
        MANGEKYO_MIND,
        MANGEKYO_WEAPON_TRACE,
        SHARINGAN_STAKES,
        SHARINGAN_ILLUSION_LOOP,
        TENSEIGAN_PULL,
        TENSEIGAN_REPULSE,
        TENSEIGAN_ABSORPTION,
        GOLDEN_WHEEL,
        SILVER_WHEEL,
        ORIGAMI_REPLACEMENT,
        URASHIKI_FISHING_ROD,
        CHAKRA_DISRUPTION,
        WARDEN_SONIC_BOOM,
        PERFECT_CUBE,
        WORLDSHAPED_TERRAIN,
        STONE_SPIKE,
        MUD_POOL,
        MUD_FLOW,
        NEEDLE_JIZO,
        OIL_BULLET,
        OIL_SLICK,
        SAGE_FOOD_CART_DESTROYER,
        RETIRED_EFFECT
    }

    /**
     * Plain send with no right-hand attachment (-1) and no caller key, so the key falls back to
     * the per-shape default chosen in the full overload.
     */
    public static void send(LivingEntity player, Shape shape, Vec3 from, Vec3 to, int color, double radius, int duration) {
        send(player, shape, from, to, color, radius, duration, -1);
    }

    /**
     * Sends a STONE_SPIKE only when the clip from the start reaches more than 0.1 higher, and
     * colors it from the block under the start. That block is found 0.1 below from; if m_46805_
     * rejects its position, nothing is sent.
     */
    static void stoneSpike(LivingEntity caster, Vec3 from, Vec3 to, double radius, int duration) {
        Level levelAccessor = caster.m_9236_();
        BlockPos below = BlockPos.m_274446_(from.m_82520_(0, -0.1, 0));
        if (!levelAccessor.m_46805_(below)) return;
        BlockState foundation = levelAccessor.m_8055_(below);
        // A foundation that matches neither of the two block tags and does not use sound type
        // f_56742_ is replaced by the default state of Blocks.f_50069_, so the spike still gets a
        // block-derived color.
        if (!foundation.m_204336_(BlockTags.f_13061_) && !foundation.m_204336_(BlockTags.f_13062_)
            && foundation.getSoundType(levelAccessor, below, caster) != SoundType.f_56742_) foundation =
            Blocks.f_50069_.m_49966_();
        // Clips from 0.01 above from toward to, against block colliders, ignoring fluids and with
        // the caster as the context entity, and uses the resulting location as the spike's end.
        Vec3 end = levelAccessor.m_45547_(new ClipContext(from.m_82520_(0, 0.01, 0), to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
        // Only spikes rising more than 0.1 above the start are sent. From y 64, an end at y 64.05
        // is dropped and an end at y 66 is sent. The int from Block.m_49956_(foundation) travels
        // in the color slot.
        if (end.f_82480_ - from.f_82480_ > 0.1)
            send(caster, Shape.STONE_SPIKE, from, end, Block.m_49956_(foundation), radius, duration);
    }

    /**
     * Plays the right-hand casting pose, then sends a two-tick effect at a single point. Its
     * rightHandEntity is the caster's own m_19879_ value.
     */
    public static void rightHand(LivingEntity player, Shape shape, Vec3 at, int color, double radius) {
        handCast(player, false);
        send(player, shape, at, at, color, radius, 2, player.m_19879_());
    }

    /**
     * Adds key -1, which lets the full overload choose the per-shape default key.
     */
    private static void send(LivingEntity player, Shape shape, Vec3 from, Vec3 to, int color, double radius, int duration, int rightHandEntity) {
        send(player, shape, from, to, color, radius, duration, rightHandEntity, -1);
    }

    /**
     * SCORCH_ORB gets four ticks and the -2 marker that refresh uses; every other shape gets two
     * ticks and -1. The caller's key is passed through, and a negative key still falls back to the
     * per-shape default.
     */
    public static void projectile(LivingEntity caster, Shape shape, Vec3 from, Vec3 to, int color, double radius, int key) {
        boolean scorch = shape == Shape.SCORCH_ORB;
        send(caster, shape, from, to, color, radius, scorch ? 4 : 2, scorch ? -2 : -1, key);
    }

    /**
     * Uses the sender's m_20154_ vector as the effect's direction.
     */
    private static void send(LivingEntity player, Shape shape, Vec3 from, Vec3 to, int color, double radius, int duration, int rightHandEntity, int key) {
        send(player, shape, from, to, color, radius, duration, rightHandEntity, key,
            player.m_20154_());
    }

    /**
     * The budget lives in two persistent-data entries, a tick and a counter, and authored reads
     * and writes the same two entries.
     */
    private static void send(LivingEntity player, Shape shape, Vec3 from, Vec3 to, int color, double radius, int duration, int rightHandEntity, int key, Vec3 rotation) {
        // At most 48 effects per entity per game tick
        CompoundTag data = player.getPersistentData();
        long gameTime = player.m_9236_().m_46467_();
        // When the stored tick is not the current game time, the counter restarts at 0 for this
        // tick.
        if (data.m_128454_("galdetra:vfx_tick") != gameTime) {
            data.m_128356_("galdetra:vfx_tick", gameTime);
            data.m_128405_("galdetra:vfx_count", 0);
        }

        int count = data.m_128451_("galdetra:vfx_count");
        // From the 49th call within one tick onward, the effect is dropped silently; callers get
        // no signal that nothing was sent.
        if (count >= 48) return;
        data.m_128405_("galdetra:vfx_count", count + 1);
        // Receivers are chosen around the midpoint of from and to, within 64 blocks, in the
        // sender's dimension.
        Vec3 center = from.m_165921_(to, 0.5);
        // Size is clamped to at least 0.05 and at most 12. The cap rises to 26 for KAGUYA_GRAVITY
        // and 24 for CHAKRA_DISRUPTION, so radius 30 becomes 26 for KAGUYA_GRAVITY but 12 for
        // RING. Duration is clamped to 1..20 ticks, so 0 becomes 1 and 40 becomes 20.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.f_82479_, center.f_82480_, center.f_82481_, 64.0,
            player.m_9236_().m_46472_())), new Effect(player.m_9236_().m_46472_().m_135782_(),
            shape, from, to, rotation, color, (float) Math.max(0.05,
            Math.min(shape == Shape.KAGUYA_GRAVITY ? 26.0 : shape == Shape.CHAKRA_DISRUPTION ? 24.0 : 12.0, radius)),
            Math.max(1, Math.min(20, duration)), rightHandEntity, key >= 0 ? key : switch (shape) {
            // With a negative caller key, these shapes put the sender's m_19879_ value into the
            // refreshEntity slot; every other shape sends -1 there.
            case ONMYO_SEAL, ONMYO_UNSEAL, ONMYO_SUPPRESSION, ONMYO_CONTRACT,
                 ONMYO_ABSORB, ONMYO_CHAIN_BIND,
                 YANG_HEAL, YANG_EXTRACTION, YANG_GOLD_ARMOR,
                 YANG_BOW, CLAY_EFFIGY, LAVA_ARMOUR,
                 BONE_CAMELLIA, BONE_FLOWER, BONE_VINE,
                 BONE_LARCH, BONE_WILLOW, CHAIN,
                 PRETA_BARRIER, HUMAN_SOUL, PHANTOM_DRAGON -> player.m_19879_();
            default -> -1;
        }));
    }

    /**
     * Sends with the -2 right-hand marker and the given key; steady, illusion and foresight use
     * the same marker.
     */
    public static void refresh(LivingEntity caster, Shape shape, Vec3 from, Vec3 to, int color, double radius, int duration, int key) {
        send(caster, shape, from, to, color, radius, duration, -2, key);
    }

    /**
     * Like refresh at a single point, but with an explicit rotation in place of the caster's
     * m_20154_ vector.
     */
    public static void refreshOriented(LivingEntity caster, Shape shape, Vec3 at,
                                       Vec3 rotation, int color, double radius, int duration, int key) {
        send(caster, shape, at, at, color, radius, duration, -2, key, rotation);
    }

    /**
     * Skips the per-tick budget and the larger size caps. Size is held to 0.05..12, the lifetime
     * is fixed at 8 ticks and the right-hand slot is -2.
     */
    public static void steady(LivingEntity caster, Shape shape, Vec3 from, Vec3 to, int color, double radius, int key) {
        Vec3 center = from.m_165921_(to, 0.5);
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.f_82479_, center.f_82480_, center.f_82481_, 64.0,
            caster.m_9236_().m_46472_())), new Effect(caster.m_9236_().m_46472_().m_135782_(),
            shape, from, to, caster.m_20154_(), color, (float) Math.max(0.05, Math.min(12.0, radius)),
            8, -2, key));
    }

    /**
     * Sends a LINE to the observer alone, from a start point taken from the target along its
     * motion, ending where the clip meets a block. Nothing is sent when the motion measure from
     * m_82556_ is non-finite or under 0.0001.
     */
    static void foresight(ServerPlayer observer, Entity target, boolean projectile) {
        Vec3 motion = target.m_20184_();
        if (!Double.isFinite(motion.m_82556_()) || motion.m_82556_() < 0.0001) return;
        Vec3 start = target.m_20191_().m_82399_();
        // The reach is the motion times 16 for projectiles and 10 otherwise, then cut back to 8
        // when m_82553_ reports more than 8. A motion of 1.0 along one axis, scaled by 16, gives
        // 16, which is rescaled to 8.
        double length = projectile ? 16.0 : 10.0;
        Vec3 delta = motion.m_82490_(length);
        if (delta.m_82553_() > 8.0) delta = delta.m_82541_().m_82490_(8.0);
        Vec3 directionEnd = start.m_82549_(delta);
        // If m_46805_ rejects the block position at the far end, nothing is sent.
        if (!observer.m_284548_().m_46805_(BlockPos.m_274446_(directionEnd))) return;
        // The clip ignores fluids and uses the target as its context entity, so the line stops at
        // the first block collider in the path.
        Vec3 end = observer.m_9236_().m_45547_(
            new ClipContext(start, directionEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target)).m_82450_();
        // Projectiles get color 0xEAF6FF and size 0.035; other targets get 0x268BFF and 0.05. The
        // target's m_19879_ value goes in the key slot, and the normalized motion goes in
        // direction.
        Effect projection = new Effect(observer.m_9236_().m_46472_().m_135782_(), Shape.LINE, start, end, motion.m_82541_(), projectile ? 0xEAF6FF : 0x268BFF,
            projectile ? 0.035F : 0.05F, 8, -2, target.m_19879_());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), projection);
    }

    /**
     * Sent only to the victim and the caster, each only if it is a ServerPlayer, with color
     * 0x83709E, 10 ticks and size 0.05..12. The caster != victim test keeps a self-targeted
     * illusion from reaching the same player twice.
     */
    public static void illusion(LivingEntity caster, LivingEntity victim, Shape shape, Vec3 at, double radius, int key) {
        Effect message = new Effect(caster.m_9236_().m_46472_().m_135782_(), shape, at, at,
            caster.m_20154_(), 0x83709E, (float) Math.max(0.05, Math.min(12.0, radius)), 10, -2, key);
        if (victim instanceof ServerPlayer target) CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), message);
        if (caster instanceof ServerPlayer self && caster != victim) CHANNEL.send(PacketDistributor.PLAYER.with(() -> self), message);
    }

    /**
     * Groups material keywords into shared generic shapes. Matching is exact and case-sensitive,
     * any unknown keyword becomes ORB, and a null keyword throws NullPointerException from the
     * string switch.
     */
    public static Shape shape(String materialShape) {
        return switch (materialShape) {
            case "needles", "fingers", "lance", "rod", "daggers", "drill" -> Shape.NEEDLE;
            case "shuriken", "pinwheel", "wheel" -> Shape.SHURIKEN;
            case "dragon", "snake" -> Shape.DRAGON;
            case "beast", "tiger", "lion", "toads", "gods" -> Shape.BEAST;
            case "bee", "stings" -> Shape.BEE;
            case "web", "net", "cocoon", "radar" -> Shape.WEB;
            case "seal", "script", "cross", "circuit", "five_tags", "open_seal", "contract", "eye", "double_eye" -> Shape.SEAL;
            case "bubble", "bubbles", "droplets", "fruit", "gourd" -> Shape.BUBBLE;
            case "wave", "surf", "splash", "puddle", "mud", "acid", "sonic", "speaker", "bell", "flute", "airwaves", "honey" -> Shape.WAVE;
            case "tornado", "gale", "spiral", "ink", "cloud", "mist", "fog" -> Shape.VORTEX;
            case "shield", "dome", "wall", "prison", "labyrinth", "violet", "red", "gold", "bones", "armour" -> Shape.SHIELD;
            case "thorns", "spines", "pillars", "prism", "forest", "hexagon", "pentagon", "stairs" -> Shape.CRYSTAL;
            case "chains", "chain_spears", "whip", "hair", "vine", "tree" -> Shape.VINE;
            case "blade", "claw", "hands", "palm", "drop", "elbow", "heel", "kick", "brush", "bow", "slicer" -> Shape.SLASH;
            case "petals", "flower", "lotus", "lotus_reverse", "petal_wind", "leaf" -> Shape.PETALS;
            default -> Shape.ORB;
        };
    }

    /**
     * Gives specific jutsu dedicated shapes and sends every other constant through the keyword
     * lookup using its shape field, so those end up as ORB unless the keyword is listed there.
     */
    public static Shape shape(HundredJutsu jutsu) {
        return switch (jutsu) {
            case TEN_FINGER_BULLETS -> Shape.YANG_BULLET;
            case SPIDER_STICKY_GOLD -> Shape.YANG_DAGGER;
            case ARMOUR_STICKY_GOLD -> Shape.YANG_GOLD_ARMOR;
            case SPIDER_WAR_BOW -> Shape.GOLD_ARROW;
            case BEE_BOMB -> Shape.YANG_BOMB_BEE;
            case BEE_HONEY -> Shape.YANG_HONEY;
            case THOUSAND_BEE_STINGS -> Shape.YANG_STING;
            case SPIDER_BIND, SPIDER_WEB_AREA -> Shape.WEB;
            case SPIDER_WEB_FLOWER, SPIDER_WEB_UNROLLING -> Shape.WEB_NET;
            case SPIDER_COCOON -> Shape.COCOON;
            case HAIR_BINDING -> Shape.YANG_HAIR;
            case CHAKRA_ABSORPTION -> Shape.ONMYO_ABSORB;
            case FIVE_ELEMENTS_SEAL -> Shape.ONMYO_SEAL;
            case ADAMANTINE_SEALING_CHAINS -> Shape.ONMYO_CHAIN_BIND;
            case ADAMANTINE_ATTACKING_CHAINS -> Shape.ONMYO_CHAIN_STRIKE;
            case CONTRACT_SEAL -> Shape.ONMYO_CONTRACT;
            case EVIL_SEALING_METHOD -> Shape.ONMYO_SUPPRESSION;
            case FIVE_ELEMENTS_UNSEAL -> Shape.ONMYO_UNSEAL;
            case DANCE_SEEDLING_FERN -> Shape.BONE_FERN;
            case DANCE_LARCH -> Shape.BONE_LARCH;
            case DANCE_CLEMATIS_VINE -> Shape.BONE_VINE;
            case DANCE_CLEMATIS_FLOWER -> Shape.BONE_FLOWER;
            case DANCE_CAMELLIA -> Shape.BONE_CAMELLIA;
            case DANCE_WILLOW -> Shape.BONE_WILLOW;
            case SOAP_BUBBLE_SLIME -> Shape.WATER_POOL;
            case FOUR_VIOLET_FLAMES, FOUR_RED_YANG, FIVE_SEAL_BARRIER -> Shape.ONMYO_PILLAR;
            case WILD_WATER_WAVE -> Shape.WATER_WAVE;
            default -> shape(jutsu.shape);
        };
    }

    /**
     * Unlike the HundredJutsu lookup there is no keyword fallback; any jutsu not listed draws as
     * ORB.
     */
    public static Shape shape(FiftyJutsu jutsu) {
        return switch (jutsu) {
            case THOUSAND_WATER_NEEDLES, WATER_NEEDLE -> Shape.NEEDLE;
            case TEN_THOUSAND_ICE_PETALS -> Shape.ICE_PETALS;
            case ICE_CRYSTAL_WALL, GOLD_DUST_FUNERAL, FROZEN_CAPTURING_FIELD -> Shape.CRYSTAL;
            case SHIELD_OF_SAND, WOOD_EXPULSION, WATER_MIRROR,
                 PROTECTING_SIXTY_FOUR_PALMS, LAVA_CHAKRA_MODE -> Shape.SHIELD;
            case SHADOW_GATHERING, HOTEI_TECHNIQUE, SILENT_STRANGLE -> Shape.VINE;
            case WIND_CAST_NET -> Shape.WEB;
            case QUICKSAND_WATERFALL -> Shape.WAVE;
            case GREAT_EXPLODING_WATER_WAVE -> Shape.WATER_WAVE;
            case STARCH_SYRUP_FIELD -> Shape.WATER_POOL;
            case RASENGAN_BARRAGE, SPIRALLING_STRIFE_SPHERES, SPIRALLING_ABSORPTION_SPHERE -> Shape.RASENGAN;
            case LIGHT_WEIGHT_ROCK, SUPER_ADDED_WEIGHT -> Shape.VORTEX;
            case SCORCHING_STREAM_ROCK ->
                Shape.LAVA_BOULDER;
            case LAVA_RASENSHURIKEN -> Shape.LAVA_RASENSHURIKEN;
            case MINI_RASENSHURIKEN, BIG_BALL_RASENSHURIKEN -> Shape.RASENSHURIKEN;
            case BEAST_BALL_RASENSHURIKEN -> Shape.BEAST_RASENSHURIKEN;
            case TEMPLE_OF_NIRVANA, FLOWERING_TREES -> Shape.PETALS;
            case HALO_HURRICANE_ARROW -> Shape.SCORCH_HALO;
            case SHADOW_IMITATION_SHURIKEN -> Shape.SHURIKEN;
            case THIRTY_TWO_PALMS, IZANAGI, THIRD_EYE -> Shape.SEAL;
            case FLAMING_ARROW_ARM -> Shape.ASURA_FIST;
            case INDRAS_ARROW -> Shape.INDRA_ARROW;
            case YASAKA_MAGATAMA -> Shape.YASAKA_MAGATAMA;
            case CHIDORI_KATANA, ERUPTING_PROPULSION_FIST, KAMUI_LIGHTNING_CUTTER -> Shape.SLASH;
            default -> Shape.ORB;
        };
    }

    /**
     * Paired with shape(FiftyJutsu); jutsu not listed use 0.65.
     */
    public static double size(FiftyJutsu jutsu) {
        return switch (jutsu) {
            case MINI_RASENSHURIKEN -> RASENSHURIKEN_SIZE;
            case BIG_BALL_RASENSHURIKEN -> BIG_RASENSHURIKEN_SIZE;
            case LAVA_RASENSHURIKEN, BEAST_BALL_RASENSHURIKEN -> RASENSHURIKEN_SIZE;
            case INDRAS_ARROW -> 2.4;
            case HALO_HURRICANE_ARROW -> 1.15;
            case YASAKA_MAGATAMA -> 0.5;
            case TEN_THOUSAND_ICE_PETALS, WATER_NEEDLE -> 0.3;
            default -> 0.65;
        };
    }

    /**
     * Without an observer, the karma state goes to the player's trackers and the player; with one,
     * it goes only to that observer.
     */
    static void syncKarma(ServerPlayer player, ServerPlayer observer, KaguyaKarmaNetwork.State state) {
        if (observer == null) CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), state);
        else CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), state);
    }

    /**
     * Extra payload for data-driven effects. content is sent as a string; owner and key travel as
     * ints. authored clamps age to 0..2400 and phase to 0..3 before building it.
     */
    public record Authored(String content, int owner, int key, int attachment, int age, int phase, boolean streaming) {}

    /**
     * Built by stop; carries the owner's m_19879_ value, the content string and the key, and the
     * client passes it whole to JutsuEffectRenderer.stop.
     */
    public record StopEffect(int owner, String content, int key) {}

    /**
     * Nothing is sent when the owner is null or its level has f_46443_ set. Otherwise the request
     * reaches players within 128 blocks of the owner's position in its dimension, while authored
     * uses 80 around the effect's center.
     */
    public static void stop(LivingEntity owner, String content, int key) {
        if (owner == null || owner.m_9236_().f_46443_) return;
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), 128.0,
            owner.m_9236_().m_46472_())), new StopEffect(owner.m_19879_(), content, key));
    }

    /**
     * Sends a data-driven effect inside an Effect with shape ORB and color 0xFFFFFF, plus an
     * Authored part. A null owner, center or forward, a level with f_46443_ set, or a non-finite
     * center, forward or radius sends nothing and uses no budget.
     */
    public static void authored(LivingEntity owner, String content, Vec3 center, Vec3 forward,
            float radius, int age, int duration, int key, int attachment, int phase, boolean streaming) {
        if (owner == null || owner.m_9236_().f_46443_ || center == null || forward == null
                || !Double.isFinite(center.m_82556_()) || !Double.isFinite(forward.m_82556_())
                || !Float.isFinite(radius)) return;
        // Repeats the budget check of the shape sender on the same two keys, so authored and shape
        // effects from one entity share the 48 per tick; a dropped call here is also silent.
        CompoundTag data = owner.getPersistentData();
        long gameTime = owner.m_9236_().m_46467_();
        if (data.m_128454_("galdetra:vfx_tick") != gameTime) {
            data.m_128356_("galdetra:vfx_tick", gameTime);
            data.m_128405_("galdetra:vfx_count", 0);
        }
        int count = data.m_128451_("galdetra:vfx_count");
        if (count >= 48) return;
        data.m_128405_("galdetra:vfx_count", count + 1);
        // forward goes in the to slot and the owner's m_20154_ vector in direction. Radius is held
        // to 0.05..20, duration to 1..2400, age to 0..2400 and phase to 0..3, which fits the
        // single byte encode writes. For example, phase 7 becomes 3 and age -5 becomes 0.
        Effect message = new Effect(owner.m_9236_().m_46472_().m_135782_(), Shape.ORB, center,
            forward, owner.m_20154_(), 0xFFFFFF, Math.max(0.05F, Math.min(20.0F, radius)),
            Math.max(1, Math.min(2400, duration)), -1, -1,
            new Authored(content, owner.m_19879_(), key, attachment,
                Math.max(0, Math.min(2400, age)), Math.max(0, Math.min(3, phase)),
                streaming));
        // Receivers are players within 80 blocks of center, in the owner's dimension.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            center.f_82479_, center.f_82480_, center.f_82481_, 80.0,
            owner.m_9236_().m_46472_())), message);
    }

    /**
     * Wire form of every shape and authored effect. The key a sender passes is stored in
     * refreshEntity. rightHandEntity holds -1, -2 or an entity id. authored is null for plain
     * shape effects.
     */
    public record Effect(ResourceLocation dimension, Shape shape, Vec3 from, Vec3 to, Vec3 direction,
                         int color, float size, int ticks, int rightHandEntity,
                         int refreshEntity, Authored authored) {
        /**
         * Shorter form used by the shape senders; it leaves authored null.
         */
        public Effect(ResourceLocation dim, Shape s, Vec3 f, Vec3 t, Vec3 direct,
                      int col, float rad, int ticks, int rightHandEntityValue, int keyValue) {
            this(dim, s, f, t, direct, col, rad, ticks, rightHandEntityValue, keyValue, null);
        }

        /**
         * Vectors travel as three doubles in x, y, z order, and vec reads them back in the same
         * order.
         */
        private static void write(FriendlyByteBuf b, Vec3 v) {
            b.writeDouble(v.f_82479_);
            b.writeDouble(v.f_82480_);
            b.writeDouble(v.f_82481_);
        }

        private static Vec3 vec(FriendlyByteBuf b) {
            return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        }

        /**
         * The write order here must match decode exactly, since the buffer carries no field tags.
         * Authored comes after a boolean presence flag, so a null authored costs one byte.
         */
        static void encode(Effect m, FriendlyByteBuf b) {
            b.m_130085_(m.dimension);
            b.m_130068_(m.shape);
            write(b, m.from);
            write(b, m.to);
            write(b, m.direction);
            b.writeInt(m.color);
            b.writeFloat(m.size);
            // ticks and Authored.age go out with m_130130_ and come back with m_130242_, while the
            // other ints are fixed-width writeInt and readInt.
            b.m_130130_(m.ticks);
            b.writeInt(m.rightHandEntity);
            b.writeInt(m.refreshEntity);
            b.writeBoolean(m.authored != null);
            if (m.authored != null) {
                Authored a = m.authored;
                b.m_130070_(a.content);
                b.writeInt(a.owner);
                b.writeInt(a.key);
                b.writeInt(a.attachment);
                b.m_130130_(a.age);
                // writeByte keeps only the low eight bits; phase is already clamped to 0..3 by
                // authored, and decode reads it back unsigned.
                b.writeByte(a.phase);
                b.writeBoolean(a.streaming);
            }
        }

        /**
         * Java evaluates constructor arguments left to right, so these reads consume the buffer in
         * the order encode wrote it. Reordering the arguments or the record components without
         * changing encode would misread the stream.
         */
        static Effect decode(FriendlyByteBuf b) {
            return new Effect(b.m_130281_(), b.m_130066_(Shape.class), vec(b),
                vec(b), vec(b), b.readInt(), b.readFloat(), b.m_130242_(),
                b.readInt(), b.readInt(),
                b.readBoolean() ? new Authored(b.m_130277_(), b.readInt(), b.readInt(),
                    b.readInt(), b.m_130242_(), b.readUnsignedByte(), b.readBoolean()) : null);
        }
    }

    /**
     * Defaults to the right arm.
     */
    public static void handCast(LivingEntity caster, boolean cannon) {
        handCast(caster, cannon, HumanoidArm.RIGHT);
    }

    /**
     * Sends a casting-pose trigger to the caster's trackers and the caster, at most once per 3
     * ticks for each pose kind and arm. The persistent-data key joins the cannon or hand prefix
     * with the arm name, for example galdetra:cannon_pose_tick_LEFT, so both arms and both kinds
     * are throttled separately. Nothing is sent when the level has f_46443_ set.
     */
    public static void handCast(LivingEntity caster, boolean cannon, HumanoidArm hand) {
        if (caster.m_9236_().f_46443_) return;
        CompoundTag data = caster.getPersistentData();
        String key = (cannon ? "galdetra:cannon_pose_tick_" : "galdetra:hand_pose_tick_") + hand.name();
        long gameTime = caster.m_9236_().m_46467_();
        // Skip if the same pose was sent less than 3 ticks ago
        if (data.m_128441_(key) && gameTime - data.m_128454_(key) < 3) return;
        // The tick is stored only when a packet goes out. After a send at tick 100, calls at 101
        // and 102 are dropped, and a call at 103 is sent because 103 - 100 is not below 3.
        data.m_128356_(key, gameTime);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
            new HandCast(caster.m_19879_(), cannon, hand));
    }

    private record HandCast(int entityId, boolean cannon, HumanoidArm hand) {}

    private record KaitenState(int entityId, float radius) {}

    /**
     * The radius is narrowed to a float and broadcast to the caster's trackers and the caster; the
     * client passes both fields to JutsuEffectRenderer.kaiten.
     */
    public static void kaiten(LivingEntity caster, double radius) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster),
            new KaitenState(caster.m_19879_(), (float) radius));
    }

    /**
     * Binds each record to a discriminator on the channel. The indexes used here (0 to 5, 11 and
     * 13) must stay distinct from every other message on this channel, including those added by
     * MissionMarkerSync.register and KaguyaKarmaNetwork.register. Every handler here runs on the
     * main thread, does its client work only through DistExecutor on the client dist, and marks
     * the packet handled.
     */
    public static void register() {
        MissionMarkerSync.register(CHANNEL);
        CHANNEL.messageBuilder(BodyEnchantment.class, 13, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> {
                // The id, the UUID and expires are written with m_130130_, m_130077_ and m_130103_
                // and read back in the same order with m_130242_, m_130259_ and m_130258_.
                b.m_130130_(m.entityId); b.m_130077_(m.uuid); b.m_130103_(m.expires);
            })
            .decoder(b -> new BodyEnchantment(b.m_130242_(), b.m_130259_(), b.m_130258_()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JutsuEffectRenderer.bodyEnchantment(
                    m.entityId, m.uuid, m.expires));
                c.get().setPacketHandled(true);
            }).add();
        CHANNEL.messageBuilder(ProjectileTint.class, 11, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.m_130130_(m.id); b.m_130077_(m.uuid); b.writeInt(m.color); })
            .decoder(b -> new ProjectileTint(b.m_130242_(), b.m_130259_(), b.readInt()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    // Looks the id up in the current client level; with no level loaded the tint
                    // is discarded.
                    ClientLevel level = Minecraft.m_91087_().f_91073_;
                    Entity projectile = level == null ? null : level.m_6815_(m.id);
                    // The UUID check drops the tint if the id is unknown or now belongs to another
                    // entity. On a match the color is stored under the same persistent-data key
                    // that projectileTint reads on the server.
                    if (projectile != null && projectile.m_20148_().equals(m.uuid))
                        projectile.getPersistentData().m_128405_("galdetra:projectile_material_tint", m.color);
                });
                c.get().setPacketHandled(true);
            }).add();
        // Lets KaguyaKarmaNetwork add its messages to this channel before the stop message is
        // registered.
        KaguyaKarmaNetwork.register(CHANNEL); CHANNEL.messageBuilder(StopEffect.class, 5, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((message, b) -> { b.writeInt(message.owner); b.m_130070_(message.content); b.writeInt(message.key); })
            .decoder(b -> new StopEffect(b.readInt(), b.m_130277_(), b.readInt()))
            .consumerMainThread((message, context) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JutsuEffectRenderer.stop(message));
                context.get().setPacketHandled(true);
            }).add();
        CHANNEL.messageBuilder(NetherwaterState.class, 4, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.writeInt(m.entityId()); b.writeBoolean(m.active()); })
            .decoder(b -> new NetherwaterState(b.readInt(), b.readBoolean()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WaterPrisonRenderer.netherwater(m.entityId(), m.active()));
                c.get().setPacketHandled(true);
            }).add();
        CHANNEL.messageBuilder(WaterPrisonState.class, 3, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.writeInt(m.entityId()); b.writeBoolean(m.active()); })
            .decoder(b -> new WaterPrisonState(b.readInt(), b.readBoolean()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WaterPrisonRenderer.update(m.entityId(), m.active()));
                c.get().setPacketHandled(true);
            }).add();
        CHANNEL.messageBuilder(HandCast.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.writeInt(m.entityId()); b.writeBoolean(m.cannon()); b.m_130068_(m.hand()); })
            .decoder(b -> new HandCast(b.readInt(), b.readBoolean(), b.m_130066_(HumanoidArm.class)))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ForwardHandCasting.play(m.entityId(), m.cannon(), m.hand()));
                c.get().setPacketHandled(true);
            }).add();
        CHANNEL.messageBuilder(KaitenState.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.writeInt(m.entityId()); b.writeFloat(m.radius()); })
            .decoder(b -> new KaitenState(b.readInt(), b.readFloat()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JutsuEffectRenderer.kaiten(m.entityId(), m.radius()));
                c.get().setPacketHandled(true);
            }).add();
        // Effect uses its own encode and decode, so any change to its fields must be made in both
        // methods.
        CHANNEL.messageBuilder(Effect.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Effect::encode).decoder(Effect::decode)
            .consumerMainThread((m, c) ->
                {
                    // Passes the whole decoded Effect, including any authored part, to
                    // JutsuEffectRenderer.accept.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JutsuEffectRenderer.accept(
                        m));
                    c.get().setPacketHandled(true);
                })
            .add();
    }
}
