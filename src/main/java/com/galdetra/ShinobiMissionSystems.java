/*
 * Runs server-side mission gear: tripwires strung between two clicked blocks, a chakra paper that
 * reports a player's basic natures, timed poison coatings on blades, breathing through a reed,
 * supply unsealing, coloured signal flares and a dousing burst. Wire placement is two clicks on
 * the same held stack: the first stores a pending anchor in the stack's tag, the second validates
 * the span and appends a Wire to the shared WIRES list. Each server level's end-of-tick pass ages,
 * draws and triggers only the wires in that level. Logout, dimension change, level unload and
 * server stop all prune WIRES so no entry outlives its owner or level.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

/**
 * Mission mechanics including bounded chakra wires, chakra paper tests,
 * weapon poison, reed respiration, supply unsealing, flare signals and dousing.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiMissionSystems {
    /**
     * ANCHOR keys the pending first anchor in a wire item's tag, POISON keys the coating on a
     * weapon's tag, and ALARMS keys a counter in the owner's persistent data; FLARE_COLOR is read
     * as an int index from a flare's tag.
     */
    static final String ANCHOR = "galdetra:mission_wire_anchor", FLARE_COLOR = "MissionFlareColor", POISON = "galdetra:weapon_poison", ALARMS = "galdetra:mission_alarm_count";
    /**
     * Parallel to COLOR_NAMES: the same index gives a flare's RGB value and its display name, so
     * both arrays must keep the same length and order.
     */
    private static final int[] COLORS = {0xF04C49, 0x559AFF, 0x6ACB69, 0xFFD85B};
    private static final String[] COLOR_NAMES = {"Red", "Blue", "Green", "Yellow"};

    /**
     * One list shared by every level; entries are filtered by their own level field, and removal
     * happens through removeIf inside tick and cleanup handlers.
     */
    private static final List<Wire> WIRES = new ArrayList<>();

    private ShinobiMissionSystems() {
    }

    /**
     * Adds to the water-release enemy rule that a clone counts as a target only when its art() is
     * 0.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        return WaterReleaseJutsus.enemy(owner, target) && (!(target instanceof ShinobiArtCloneEntity clone) || clone.art() == 0);
    }

    /**
     * Ray-traces block collision shapes, ignoring fluids, and reports true only when nothing is
     * hit, so water never blocks a wire or a douse.
     */
    static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Counts by UUID rather than by reference, so a player is matched against wires created before
     * a respawn replaced their entity.
     */
    static int wires(Player owner) {
        return (int) WIRES.stream().filter(w -> w.owner.m_20148_().equals(owner.m_20148_())).count();
    }

    /**
     * Rejects upfront unless the player exists, the item is off cooldown, the top face of a solid
     * block was clicked, and the player may both interact with and use items at that block; the
     * client then stops at SUCCESS so only the server stores state.
     */
    static InteractionResult placeWire(UseOnContext context, boolean alarm) {
        Player player = context.m_43723_();
        Level level = context.m_43725_();
        ItemStack stack = context.m_43722_();
        BlockPos target = context.m_8083_();
        if (player == null || player.m_36335_().m_41519_(stack.m_41720_()) || context.m_43719_() != Direction.UP || !level.m_8055_(target).m_280296_()
                || !level.m_7966_(player, target) || !player.m_36204_(target, Direction.UP, stack)) return InteractionResult.FAIL;
        if (level.f_46443_) return InteractionResult.SUCCESS;
        CompoundTag data = stack.m_41784_();
        CompoundTag pending = data.m_128469_(ANCHOR);
        String dimension = level.m_46472_().m_135782_().toString();
        // Game time in ticks; the pending anchor expires 600 ticks later, matching the thirty
        // seconds in the chat message.
        long now = level.m_46467_();
        // Without a live first anchor in this dimension, the click sets the first anchor.
        if (!pending.m_128441_("Pos") || !dimension.equals(pending.m_128461_("Dimension")) || pending.m_128454_("Until") <= now) {
            pending = new CompoundTag();
            pending.m_128356_("Pos", target.m_121878_());
            pending.m_128359_("Dimension", dimension);
            pending.m_128356_("Until", now + 600L);
            data.m_128365_(ANCHOR, pending);
            player.m_5661_(Component.m_237113_("First wire anchor set. Choose a second point 2–12 blocks away within 30 seconds."), true);
            JutsuVisuals.send(player, JutsuVisuals.Shape.SEAL, Vec3.m_82512_(target.m_7494_()), Vec3.m_82512_(target.m_7494_()), 0xA6ADB7, .25, 20);
            return InteractionResult.CONSUME;
        }
        // The anchor is stored as a packed long; for example first (0,64,0) and target (10,64,3)
        // give a squared distance of 109 and a length of about 10.44, inside the 2 to 12 range,
        // while a height gap over one block fails.
        BlockPos first = BlockPos.m_122022_(pending.m_128454_("Pos"));
        double length = Math.sqrt(first.m_123331_(target));
        if (length < 2 || length > 12 || Math.abs(first.m_123342_() - target.m_123342_()) > 1 || !level.m_46805_(first) || !level.m_8055_(first).m_280296_() || !level.m_7966_(player, first)) {
            return fail(player, "Wires need two supported points 2–12 blocks apart at similar heights.");
        }
        // Endpoints sit 0.15 above the bottom centre of the block above each anchor, the same
        // offsets Wire computes, so the stored capsule matches what is validated here.
        Vec3 from = Vec3.m_82539_(first.m_7494_()).m_82520_(0, .15, 0), to = Vec3.m_82539_(target.m_7494_()).m_82520_(0, .15, 0);
        // Samples ceil(length)+1 evenly spaced points; for length 10.44 that is i from 0 to 11 at
        // fractions i/11, and any unloaded sample refuses the wire.
        for (int i = 0; i <= Math.ceil(length); i++) if (!level.m_46805_(BlockPos.m_274446_(from.m_165921_(to, i / Math.ceil(length)))))
            return fail(player, "Keep both anchors in loaded terrain.");
        if (!clear(player, from, to)) return fail(player, "Solid cover blocks the wire between those anchors.");
        // Caps each owner at six live wires and the whole server at 128.
        if (wires(player) >= 6 || WIRES.size() >= 128) return fail(player, "Disarm an existing wire before placing another.");
        // Immutable copies are stored because the positions outlive this call.
        WIRES.add(new Wire(player, first.m_7949_(), target.m_7949_(), alarm));
        stack.m_41749_(ANCHOR);
        // The item is read before shrinking, since shrinking the last item leaves an empty stack
        // whose item is air and the cooldown would land on the wrong item.
        Item item = stack.m_41720_();
        if (!player.m_7500_()) stack.m_41774_(1);
        player.m_36335_().m_41524_(item, 20);
        level.m_5594_(null, target, SoundEvents.f_12522_, SoundSource.PLAYERS, .8f, 1);
        return InteractionResult.CONSUME;
    }

    /**
     * Shows the text on the action bar and returns FAIL so callers can return it directly.
     */
    private static InteractionResult fail(Player player, String text) {
        player.m_5661_(Component.m_237113_(text), true);
        return InteractionResult.FAIL;
    }

    /**
     * Uses a zero-size box at the player's feet tested against each wire capsule of radius 8, so
     * only the caller's own wires within eight blocks of the line in the same level are removed;
     * returns how many were removed.
     */
    static int disarmNearby(Player player) {
        int before = WIRES.size();
        AABB position = new AABB(player.m_20182_(), player.m_20182_());
        WIRES.removeIf(w -> w.level == player.m_9236_() && w.owner.m_20148_().equals(player.m_20148_()) && AbilityCollision.intersectsCapsule(position, w.from, w.to, 8));
        return before - WIRES.size();
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Only the END phase on server levels runs wires, so each wire ages once per tick of its
        // own level.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) tickWires(level);
    }

    static void tickWires(ServerLevel level) {
        // Returning true from this predicate deletes the wire, so expiry, a missing owner,
        // unloaded or unsupported anchors, blocked line of sight and a triggered plain wire all
        // remove it.
        WIRES.removeIf(w -> {
            if (w.level != level) return false;
            // The age increment is part of the condition; a plain wire lasts 1200 ticks and an
            // alarm wire 2400, and the owner must still be alive and in this level.
            if (!w.owner.m_6084_() || w.owner.m_213877_() || w.owner.m_9236_() != level || ++w.age > (w.alarm ? 2400 : 1200)
                    || !level.m_46805_(w.first) || !level.m_46805_(w.second) || !level.m_8055_(w.first).m_280296_() || !level.m_8055_(w.second).m_280296_()
                    || !clear(w.owner, w.from, w.to)) return true;
            // Visuals refresh every ten ticks starting at age 1, i.e. ages 1, 11, 21 and so on.
            if (w.age % 10 == 1) {
                JutsuVisuals.send(w.owner, JutsuVisuals.Shape.LINE, w.from, w.to, w.alarm ? 0xBFA276 : 0x969FA9, .04, 12);
                JutsuVisuals.send(w.owner, JutsuVisuals.Shape.SEAL, w.from, w.from, 0x888F99, .12, 12);
                JutsuVisuals.send(w.owner, JutsuVisuals.Shape.SEAL, w.to, w.to, 0x888F99, .12, 12);
            }
            // The first twenty ticks are an arming delay in which nothing triggers.
            if (w.age < 20) return false;
            // Candidates come from the wire's box widened 0.4 horizontally and 1 vertically, then
            // must be enemies, moving this tick either by horizontal velocity or by position
            // change since the previous tick, and touch a 0.12-radius capsule along the wire.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(w.from, w.to).m_82377_(.4, 1, .4),
                    e -> enemy(w.owner, e) && (e.m_20184_().m_165925_() > 1.0E-3 || e.m_20182_().m_82557_(new Vec3(e.f_19854_, e.f_19855_, e.f_19856_)) > 1.0E-3)
                            && AbilityCollision.intersectsCapsule(e.m_20191_(), w.from, w.to, .12))) {
                if (w.alarm) {
                    // Each UUID alarms at most once per wire, and the set stops growing at 32
                    // entries, so later newcomers are ignored instead of notifying.
                    if (w.notified.size() < 32 && w.notified.add(target.m_20148_())) {
                        // The persistent counter is clamped at one million so repeated alarms
                        // cannot overflow the int.
                        w.owner.getPersistentData().m_128405_(ALARMS, Math.min(1000000,
                                w.owner.getPersistentData().m_128451_(ALARMS) + 1));
                        w.owner.m_5661_(Component.m_237113_("Wire alarm disturbed near "
                                + w.first.m_123341_() + ", " + (w.first.m_123342_() + 1) + ", " + w.first.m_123343_() + "."), false);
                        level.m_5594_(null, w.first, SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, .8f, 1.6f);
                    }
                    // Alarm wires never break from being crossed; they only report.
                    continue;
                }
                // A plain wire applies an 80-tick effect at amplifier 2 and keeps only 15 percent
                // of horizontal speed, and hurtMarked makes the server push that velocity to the
                // client.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2));
                target.m_20256_(target.m_20184_().m_82542_(.15, 1, .15));
                target.f_19864_ = true;
                JutsuVisuals.send(w.owner, JutsuVisuals.Shape.LINE, w.from, target.m_20182_().m_82520_(0, .4, 0), 0xA2AAB3, .08, 15);
                // Removes the wire after its first victim, so a plain wire catches at most one
                // entity.
                return true;
            }
            return false;
        });
    }

    /**
     * Needs at least 10 chakra, and the cost is only deducted once natures are found, so a failed
     * test costs nothing.
     */
    static boolean testChakra(Player player) {
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() < 10) return false;
        CompoundTag born = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:starting_natures");
        // A LinkedHashSet keeps the order of StartingChakraNatures.NATURES in the message and
        // stored string.
        Set<String> natures = new LinkedHashSet<>();
        for (String nature : StartingChakraNatures.NATURES) if (born.m_128471_(nature)) natures.add(nature);
        // Recorded birth natures take precedence; unlocked abilities of the chakra power are
        // consulted only when none were recorded.
        boolean recorded = !natures.isEmpty();
        if (!recorded) {
            IPowerHolder holder = FiftyJutsuEvents.holder(player, "chakra");
            for (String nature : StartingChakraNatures.NATURES) {
                AbilityInstance ability = holder == null ? null : holder.getAbilities().get(nature);
                if (ability != null && ability.isUnlocked()) natures.add(nature);
            }
        }
        if (natures.isEmpty()) {
            player.m_5661_(Component.m_237113_("No recorded or learned basic chakra nature was found."), true);
            return false;
        }
        MutableComponent message = Component.m_237113_(recorded ? "Recorded birth natures: " : "Learned basic natures: ");
        boolean first = true;
        for (String nature : natures) {
            if (!first) message.m_130946_(", ");
            first = false;
            message.m_7220_(Component.m_237115_("menu.galdetra.training.lesson." + nature));
        }
        player.m_5661_(message, false);
        // Stored as a comma-joined list such as "fire_release,water_release".
        player.getPersistentData().m_128359_("galdetra:last_chakra_paper", String.join(",", natures));
        chakra.set(chakra.get() - 10);
        // One particle burst per nature at eye height; natures without a case fall back to the
        // default particle.
        if (player.m_9236_() instanceof ServerLevel level) for (String nature : natures) {
            ParticleOptions particle = switch (nature) {
                case "fire_release" -> ParticleTypes.f_123744_;
                case "water_release" -> ParticleTypes.f_123769_;
                case "lightning_release" -> ParticleTypes.f_175830_;
                default -> ParticleTypes.f_123796_;
            };
            level.m_8767_(particle, player.m_20185_(), player.m_20188_(), player.m_20189_(), 8, .35, .3, .35, .015);
        }
        return true;
    }

    /**
     * Accepts only sword or axe items and refuses while a coating is still active, so charges
     * cannot be stacked or refreshed early.
     */
    static boolean coatWeapon(Player player, ItemStack blade) {
        if (!(blade.m_41720_() instanceof SwordItem) && !(blade.m_41720_() instanceof AxeItem))
            return coatingFail(player, "Hold a blade in your other hand before using the poison kit.");
        if (poisonCharges(blade, player.m_9236_().m_46467_()) > 0)
            return coatingFail(player, "That weapon already has an active poison coating.");
        CompoundTag coating = new CompoundTag();
        // A fresh coating grants five hits and expires 1200 ticks after application.
        coating.m_128405_("Hits", 5);
        coating.m_128356_("Until", player.m_9236_().m_46467_() + 1200);
        blade.m_41784_().m_128365_(POISON, coating);
        // Marking the inventory changed and broadcasting container changes lets the client see the
        // new tag at once.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123763_, player.m_20185_(), player.m_20188_() - 0.4, player.m_20189_(), 8, 0.2, 0.2, 0.2, 0.01);
        return true;
    }

    private static boolean coatingFail(Player player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    /**
     * Returns 0 for a missing tag, a missing coating (its Until reads 0) or an expired one,
     * otherwise the stored hits clamped to 0 through 5.
     */
    public static int poisonCharges(ItemStack weapon, long now) {
        CompoundTag tag = weapon.m_41783_();
        if (tag == null) return 0;
        CompoundTag coating = tag.m_128469_(POISON);
        return coating.m_128454_("Until") > now ? Math.max(0, Math.min(5, coating.m_128451_("Hits"))) : 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void poison(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only positive damage on the server from a living attacker who is also the direct source,
        // of one of three damage types, against an enemy, spends a charge; indirect hits whose
        // direct source differs are skipped.
        if (event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_
                || !(source.m_7639_() instanceof LivingEntity attacker)
                || source.m_7640_() != attacker || !(source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_))
                || !enemy(attacker, event.getEntity())) return;
        // Charges are read from the attacker's main-hand stack at hit time.
        ItemStack blade = attacker.m_21205_();
        int hits = poisonCharges(blade, attacker.m_9236_().m_46467_());
        if (hits <= 0) return;
        // Each hit applies a 60-tick effect at amplifier 0 credited to the attacker.
        event.getEntity().m_147207_(new MobEffectInstance(MobEffects.f_19614_, 60, 0), attacker);
        // The last charge removes the whole coating; otherwise five becomes four and so on.
        if (hits == 1) blade.m_41749_(POISON);
        else blade.m_41784_().m_128469_(POISON).m_128405_("Hits", hits - 1);
    }

    /**
     * Requires the eye block to hold the tagged fluid, then checks at most two blocks straight up.
     */
    static boolean canBreatheThroughReed(LivingEntity user) {
        Level level = user.m_9236_();
        BlockPos eye = BlockPos.m_274446_(user.m_146892_());
        if (!level.m_6425_(eye).m_205070_(FluidTags.f_13131_)) return false;
        for (int distance = 1; distance <= 2; distance++) {
            // Each block above must be loaded and have no collision shape; air ends the search
            // successfully, the tagged fluid continues it, anything else fails. Eye water, water,
            // then air succeeds, while eye water with two more water blocks fails.
            BlockPos pos = eye.m_6630_(distance);
            if (!level.m_46805_(pos)) return false;
            BlockState state = level.m_8055_(pos);
            if (!state.m_60812_(level, pos).m_83281_()) return false;
            if (state.m_60795_()) return true;
            if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) return false;
        }
        return false;
    }

    static void unsealSupplies(Player player) {
        // Grants two smoke bombs, four senbon and one field bandage.
        for (ItemStack stack : List.of(
                new ItemStack((ItemLike) ShinobiFieldGear.SMOKE_BOMB.get(), 2), new ItemStack((ItemLike) ShinobiFieldGear.SENBON.get(), 4),
                new ItemStack((ItemLike) ShinobiFieldGear.FIELD_BANDAGE.get()))) {
            // When the inventory add reports failure and items remain in the stack, the remainder
            // is dropped at the player.
            if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, .8f, 1);
    }

    /**
     * floorMod keeps any stored index in range: 5 maps to 1, -1 maps to 3, and an untagged stack
     * uses 0.
     */
    public static int flareColor(ItemStack stack) {
        return COLORS[Math.floorMod(stack.m_41782_() ? stack.m_41783_().m_128451_(FLARE_COLOR) : 0, COLORS.length)];
    }

    public static String flareName(ItemStack stack) {
        return COLOR_NAMES[Math.floorMod(stack.m_41782_() ? stack.m_41783_().m_128451_(FLARE_COLOR) : 0, COLOR_NAMES.length)];
    }

    static void signal(Player owner, Vec3 position, ItemStack flare) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        BlockPos at = BlockPos.m_274446_(position);
        // Recipients are within 128 blocks and are the owner or allied with the owner in either
        // direction.
        for (ServerPlayer player : level.m_6907_()) if (player.m_20238_(position) <= 128 * 128
                && (player == owner || player.m_7307_(owner) || owner.m_7307_(player)))
            player.m_5661_(Component.m_237113_(flareName(flare) + " signal flare launched at "
                    + at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_() + "."), false);
    }

    static void flareParticles(ServerLevel level, Vec3 at, ItemStack flare, int count) {
        int color = flareColor(flare);
        // Unpacks the 0xRRGGBB colour into three 0 to 1 floats for the dust particle.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(((color >> 16) & 255) / 255f,
                ((color >> 8) & 255) / 255f, (color & 255) / 255f), 1.4f);
        // Sends per player, only to those with a live connection within 128 blocks, with the
        // long-distance flag set.
        for (ServerPlayer player : level.m_6907_()) if (player.f_8906_ != null && player.m_20238_(at) <= 128 * 128)
            level.m_8624_(player, dust, true, at.f_82479_, at.f_82480_, at.f_82481_, count, .2, .2, .2, .015);
    }

    static void douse(LivingEntity owner, Vec3 at) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        // Everything acts within radius 3 of the impact point.
        ShinobiBattleArts.washOil(level, at, at, 3);
        level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_ + .3, at.f_82481_, 70, 1.3, .7, 1.3, .08);
        JutsuVisuals.send(owner, JutsuVisuals.Shape.WATER_RING, at, at, 0x68BBED, 3, 16);
        // Targets are live, non-spectator entities whose box meets the sphere and whose box centre
        // has a clear line from the impact point; each is extinguished and soaked.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(3), e -> !e.m_5833_()
                && e.m_6084_() && AbilityCollision.intersectsSphere(e.m_20191_(), at, 3)
                && clear(owner, at, e.m_20191_().m_82399_()))) {
            target.m_20095_();
            LavaReleaseJutsus.soak(target);
        }
        // Block removal only runs for player owners because mayInteract needs a player; it scans a
        // 7x5x7 box and keeps positions whose centre lies within 3 blocks (squared distance 9).
        if (owner instanceof Player player) for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274446_(at).m_7918_(-3, -2, -3), BlockPos.m_274446_(at).m_7918_(3, 2, 3)))
            if (level.m_46805_(pos) && level.m_7966_(player, pos) && !(Vec3.m_82512_(pos).m_82557_(at) > 9)) {
                BlockState state = level.m_8055_(pos);
                // Only the two listed block types are removed, and only with a clear line to the
                // block centre.
                if ((state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)) && clear(owner, at, Vec3.m_82512_(pos)))
                    level.m_7471_(pos, false);
            }
    }

    /**
     * Drops every wire of the owner, then discards the owner's mission gear projectiles found
     * within 160 blocks of them.
     */
    static void cleanup(Player owner) {
        WIRES.removeIf(w -> w.owner.m_20148_().equals(owner.m_20148_()));
        owner.m_9236_().m_6443_(MissionGearProjectile.class, owner.m_20191_().m_82400_(160), p -> p.m_19749_() == owner)
                .forEach(Entity::m_146870_);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        cleanup(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cleanup(event.getEntity());
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Wires hold a reference to their level, so entries for an unloading level are dropped.
        WIRES.removeIf(w -> w.level == event.getLevel());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Clears all static wire state so none carries over into the next server run.
        WIRES.clear();
    }

    /**
     * A live wire; it holds the owner entity and server level directly, so the event handlers
     * above must prune it before either goes away.
     */
    private static final class Wire {
        final Player owner;
        final ServerLevel level;
        final BlockPos first, second;
        final Vec3 from, to;
        final boolean alarm;
        /**
         * UUIDs already reported by an alarm wire, bounded at 32 by tickWires.
         */
        final Set<UUID> notified = new HashSet<>();

        /**
         * Ticks since placement, incremented once per tick of the wire's level.
         */
        int age;

        Wire(Player owner, BlockPos first, BlockPos second, boolean alarm) {
            this.owner = owner;
            // The cast requires construction on the server, which placeWire guarantees by
            // returning early on the client.
            this.level = (ServerLevel) owner.m_9236_();
            this.first = first;
            this.second = second;
            this.alarm = alarm;
            this.from = Vec3.m_82539_(first.m_7494_()).m_82520_(0, .15, 0);
            this.to = Vec3.m_82539_(second.m_7494_()).m_82520_(0, .15, 0);
        }
    }
}
