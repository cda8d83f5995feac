/*
 * Runs a two-stage Karma transformation for players who wear a Karma mark in Curios slot 0 of the
 * "soul" slot type, with one variant for the plain mark and one for the Momoshiki mark. The active
 * stage lives in the player's persistent data under ACTIVE, and stage() re-checks the equipped
 * mark on every read. use() handles all actions: toggling the form, releasing stored karma and
 * rift-stepping. The server tick keeps the form's effect alive, raises stage 1 to stage 2 once
 * chakra runs out, and turns newly enabled abilities into use() calls. Death, logout, login,
 * cloning, dimension changes and Soul slot changes all go through clear(), which removes the form
 * and its saved state.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KaguyaKarma {
    /**
     * SAVE names the nested compound returned by data(); ACTIVE, ABSORB_UNTIL, ABSORB_COUNT and
     * CHARGE are top-level persistent keys that clear() removes.
     */
    private static final String SAVE = "galdetra:kaguya_karma";
    private static final String ACTIVE = "galdetra:kaguya_karma_stage";
    private static final String ABSORB_UNTIL = "galdetra:kaguya_karma_absorb_until";
    private static final String ABSORB_COUNT = "galdetra:kaguya_karma_absorb_count";
    private static final String CHARGE = "galdetra:kaguya_karma_charge";
    private static final String SOUL_MIGRATED = "soul_item_migrated";
    /**
     * Mastery is capped at this value, and insight() gives level 2 once the cap is reached.
     */
    public static final int RESONANCE_THRESHOLD = 100;
    public static final int MAX_CHARGE = 1;
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "galdetra");
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "galdetra");
    public static final RegistryObject<MobEffect> STAGE_ONE = EFFECTS.register("kaguya_karma_stage_one", () -> new KarmaEffect(1));
    public static final RegistryObject<MobEffect> STAGE_TWO = EFFECTS.register("kaguya_karma_stage_two", () -> new KarmaEffect(2));
    public static final RegistryObject<Item> MARK = item("kaguya_karma_mark", Action.TOGGLE);
    public static final RegistryObject<Item> ABSORPTION = item("kaguya_karma_absorption", Action.ABSORB);
    public static final RegistryObject<Item> RELEASE = item("kaguya_karma_release", Action.RELEASE);
    public static final RegistryObject<Item> RIFT_STEP = item("kaguya_karma_rift_step", Action.RIFT);
    public static final RegistryObject<MobEffect> MOMOSHIKI_STAGE_ONE =
            EFFECTS.register("momoshiki_karma_stage_one", () -> new KarmaEffect(1, true));
    public static final RegistryObject<MobEffect> MOMOSHIKI_STAGE_TWO =
            EFFECTS.register("momoshiki_karma_stage_two", () -> new KarmaEffect(2, true));
    public static final RegistryObject<Item> MOMOSHIKI_MARK =
            item("momoshiki_karma_mark", Action.TOGGLE);
    public static final ResourceLocation MOMOSHIKI_POWER =
            new ResourceLocation("galdetra", "momoshiki_karma");

    public enum Action {TOGGLE, ABSORB, RELEASE, RIFT, TRAIN, OFF}

    private KaguyaKarma() {
    }

    /**
     * Both stages add the same two MULTIPLY_TOTAL modifiers, whose UUIDs end in 847001 and 847002;
     * only the effect colour depends on the stage and variant.
     */
    private static final class KarmaEffect extends PlayerTransformationEffect {
        KarmaEffect(int stage) {
            this(stage, false);
        }

        KarmaEffect(int stage, boolean momoshiki) {
            super(MobEffectCategory.BENEFICIAL, momoshiki ? 0x338cff : (stage == 2 ? 0xca8aff : 0x8355b8));
            m_19472_(Attributes.f_22276_, "6fe95020-741e-49a2-b682-998194847001", 0.20, AttributeModifier.Operation.MULTIPLY_TOTAL);
            m_19472_(Attributes.f_22279_, "6fe95020-741e-49a2-b682-998194847002", 0.20, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    private static RegistryObject<Item> item(String id, Action action) {
        // Every mark item shares the KaguyaKarmaItem class and differs only in the Action it
        // carries.
        return ITEMS.register(id, () -> new KaguyaKarmaItem(action, new Item.Properties().m_41487_(1)));
    }

    /**
     * Both deferred registers must be attached to the mod bus before their RegistryObjects can be
     * resolved with get().
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        EFFECTS.register(bus);
    }

    /**
     * Creates the PlayerPersisted compound, and the SAVE compound inside it, the first time they
     * are missing. Callers can therefore write into the returned tag without null checks.
     */
    static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(SAVE)) persisted.m_128365_(SAVE, new CompoundTag());
        return persisted.m_128469_(SAVE);
    }

    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "kaguya_karma");
    /**
     * Ability ids already turned into a use() call, kept per player. This lets an enabled ability
     * fire once, not once per tick; entries are dropped on death, logout, login, clone and Soul
     * slot changes.
     */
    private static final Map<UUID, Set<String>> PRESSED = new HashMap<>();

    public static boolean momoshiki(Player player) {
        return KaguyaKarmaItem.momoshikiEquipped(player);
    }

    public static ResourceLocation power(Player player) {
        return momoshiki(player) ? MOMOSHIKI_POWER : POWER;
    }

    /**
     * Builds ability ids from the active power's path. For example, the plain mark with RELEASE
     * gives "kaguya_karma_release", which actionFor maps back to RELEASE.
     */
    private static String abilityId(Player player, Action action) {
        return power(player).m_135815_() + "_" + action.name().toLowerCase(Locale.ROOT);
    }

    public static boolean awakened(LivingEntity entity) {
        return stage(entity) == 2;
    }

    public static boolean momoshikiAwakened(LivingEntity entity) {
        return entity instanceof Player p && momoshiki(p) && stage(p) == 2;
    }

    /**
     * Returns null for any id outside the four mapped pairs, so activateEnabledAbilities skips
     * abilities it does not drive.
     */
    public static Action actionFor(String id) {
        return switch (id) {
            case "kaguya_karma_toggle", "momoshiki_karma_toggle" -> Action.TOGGLE;
            case "kaguya_karma_absorb", "momoshiki_karma_absorb" -> Action.ABSORB;
            case "kaguya_karma_release", "momoshiki_karma_release" -> Action.RELEASE;
            case "kaguya_karma_rift", "momoshiki_karma_rift" -> Action.RIFT;
            default -> null;
        };
    }

    /**
     * Being unlocked needs both an equipped mark and no command removal of whichever power that
     * mark selects.
     */
    public static boolean unlocked(Player player) {
        return KaguyaKarmaItem.equipped(player)
                && !CommandPowerRemoval.isRemoved(player, power(player));
    }

    /**
     * A legacy "mastery" value is moved once into the toggle ability's jutsu-mastery uses, then
     * deleted. The result is the sum of uses across the four abilities of the current power,
     * capped at 100. For example, uses of 40, 30, 20 and 25 give 100, not 115.
     */
    public static int mastery(Player player) {
        CompoundTag saved = data(player);
        if (saved.m_128441_("mastery")) {
            JutsuMastery.importProgress(player, "kaguya_karma", "kaguya_karma_toggle",
                    saved.m_128451_("mastery"));
            saved.m_128473_("mastery");
        }
        int uses = 0;
        for (Action action : List.of(Action.TOGGLE, Action.ABSORB, Action.RELEASE, Action.RIFT)) {
            uses += JutsuMastery.uses(player, power(player).m_135815_(),
                    abilityId(player, action));
        }
        return Math.min(RESONANCE_THRESHOLD, uses);
    }

    public static int stage(LivingEntity entity) {
        // A stored stage counts only while the player is still unlocked, and it is clamped to 2. A
        // stored 5 reads as 2, and a stored 1 with no mark equipped reads as 0.
        int stage = entity.getPersistentData().m_128451_(ACTIVE);
        return stage > 0 && entity instanceof Player p && unlocked(p) ? Math.min(2, stage) : 0;
    }

    public static boolean hasDojutsu(LivingEntity entity) {
        // Only the plain mark grants the dojutsu, and only at stage 2.
        return entity instanceof Player p && !momoshiki(p) && stage(entity) == 2;
    }

    /**
     * Charge is either 0 or 1, depending only on whether FullCounter holds stored karma.
     */
    public static int charge(Player player) {
        return FullCounter.karmaStored(player) ? 1 : 0;
    }

    public static int insight(Player player) {
        return mastery(player) >= RESONANCE_THRESHOLD
                ? 2
                : 1;
    }

    public static int absorptionTicks(Player player) {
        return AdvancedJutsuEvents.karmaAbsorbing(player) ? 1 : 0;
    }

    /**
     * Returns 0 when the ability is missing, and negative cooldowns count as 0, so a positive
     * value always means the ability is still recovering.
     */
    public static int recovery(Player player, Action action) {
        AbilityInstance ability = ability(player, action);
        return ability == null ? 0 : Math.max(0, ability.cooldown);
    }

    /**
     * Points always go to the "kaguya_karma" toggle entry, even for Momoshiki. Negative points are
     * clamped to 0, so mastery never drops here.
     */
    static void awardMastery(Player player, int points) {
        JutsuMastery.importProgress(player, "kaguya_karma", "kaguya_karma_toggle",
                JutsuMastery.uses(player, "kaguya_karma", "kaguya_karma_toggle") + Math.max(0,
                        points));
    }

    /**
     * Returns false when the mark was already equipped (only the chakra power is ensured) or when
     * no mark could be placed. On success, the player is marked as migrated, the legacy flag and
     * any permanent POWER superpower are removed, and the client is synced.
     */
    public static boolean unlock(ServerPlayer player) {
        if (KaguyaKarmaItem.equipped(player)) {
            ensurePower(player);
            return false;
        }
        ItemStack existing = inventoryMark(player);
        // A mark already in the inventory is preferred over creating a new one.
        boolean delivered = !existing.m_41619_()
                ? KaguyaKarmaItem.equip(player, existing)
                : deliverMark(player);
        if (!delivered) return false;
        CompoundTag saved = data(player);
        saved.m_128379_(SOUL_MIGRATED, true);
        saved.m_128473_("earned_from_kaguya");
        if (SuperpowerUtil.hasSuperpower(player, POWER))
            SuperpowerUtil.removeSuperpower(player, POWER);
        ensurePower(player);
        player.m_5661_(Component.m_237113_(
                "Kaguya Karma mark received. Equip it in Soul and bind the form and its techniques in the Kaguya Karma ability menu."),
                false);
        KaguyaKarmaNetwork.sync(player);
        return true;
    }

    /**
     * Grants the NormalChakra power only if the player is unlocked, it was not removed by command,
     * and the player has neither a chakra bar nor that superpower, so repeated calls add nothing.
     */
    static void ensurePower(ServerPlayer player) {
        if (!unlocked(player) || CommandPowerRemoval.isRemoved(player, NormalChakra.POWER))
            return;
        if (NormalChakra.get(player) == null
                && !SuperpowerUtil.hasSuperpower(player, NormalChakra.POWER))
            SuperpowerUtil.addSuperpower(player, NormalChakra.POWER);
    }

    /**
     * Looks only for the plain MARK item and returns the first matching stack, or the empty stack
     * if none is found.
     */
    private static ItemStack inventoryMark(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MARK.get()))
                return stack;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Tries three places in order: the Soul slot, then the inventory, then a drop into the world.
     * True means one of them took the mark.
     */
    private static boolean deliverMark(ServerPlayer player) {
        ItemStack mark = new ItemStack(MARK.get());
        if (KaguyaKarmaItem.equip(player, mark))
            return true;
        if (player.m_150109_().m_36054_(mark)) {
            player.f_36095_.m_38946_();
            return true;
        }
        return player.m_36176_(mark, false) != null;
    }

    /**
     * A one-time conversion guarded by SOUL_MIGRATED. It turns a permanent POWER superpower or the
     * legacy flag into a physical mark.
     */
    static void migrateSoulItem(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_())
            return;
        CompoundTag saved = data(player);
        if (saved.m_128471_(SOUL_MIGRATED))
            return;
        boolean permanent = SuperpowerUtil.hasSuperpower(player, POWER);
        boolean earned = saved.m_128471_("earned_from_kaguya") || permanent;
        // The entitlement is saved before the superpower is removed. If delivery then fails, the
        // next call still knows the player earned the mark even though the superpower is gone.
        if (earned)
            saved.m_128379_("earned_from_kaguya", true);
        if (permanent)
            SuperpowerUtil.removeSuperpower(player, POWER);
        if (earned && !KaguyaKarmaItem.equipped(player)) {
            ItemStack existing = inventoryMark(player);
            if (!existing.m_41619_()) {
                KaguyaKarmaItem.equip(player, existing);
            } else if (!deliverMark(player)) {
                // Leaving SOUL_MIGRATED unset makes the migration retry on a later tick or login.
                return;
            }
        }
        saved.m_128379_(SOUL_MIGRATED, true);
        saved.m_128473_("earned_from_kaguya");
        // Called only for its side effect of importing any legacy mastery value.
        mastery(player);
        ensurePower(player);
    }

    /**
     * Deducts the amount only when the full amount is available, so a short bar is left unchanged.
     */
    private static boolean spend(ServerPlayer p, int amount) {
        EnergyBar chakra = NormalChakra.get(p);
        if (chakra == null || chakra.get() < amount)
            return fail(p, "Requires " + amount + " chakra.");
        chakra.set(chakra.get() - amount);
        return true;
    }

    /**
     * Always returns false, so a caller can report and abort in one return statement.
     */
    private static boolean fail(ServerPlayer p, String message) {
        p.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    private static AbilityInstance ability(Player player, Action action) {
        return new AbilityReference(power(player), abilityId(player, action)).getEntry(player);
    }

    /**
     * The order of checks matters. OFF clears even for locked players. TRAIN and a toggle-off work
     * regardless of the state checks that follow. Those state checks then return false without any
     * message.
     */
    public static boolean use(ServerPlayer player, Action action) {
        if (action == Action.OFF) {
            clear(player);
            return true;
        }
        if (!unlocked(player))
            return fail(player, "Equip a Karma mark in your Soul slot.");
        // TRAIN only reports resonance progress and changes nothing.
        if (action == Action.TRAIN) {
            player.m_5661_(Component.m_237113_("Karma resonance: " + mastery(player)
                    + "/100. Progress uses the normal jutsu mastery system. Stage II activates when your active Karma exhausts its chakra."),
                    false);
            return true;
        }
        if (action == Action.TOGGLE && stage(player) > 0) {
            clear(player);
            return true;
        }
        if (!player.m_6084_()
                || player.m_5833_()
                || ShinobiFieldArts.restrained(player)
                || ShinobiTacticsSupport.channeling(player)
                || CombatGuard.preventsAttacks(player))
            return false;
        // Activation writes stage 1 and then immediately calls refreshExhaustedForm. A player
        // whose chakra is already at 0 therefore goes straight to stage 2 in the same call.
        if (action == Action.TOGGLE) {
            DojutsuSockets.sync(player);
            player.getPersistentData().m_128405_(ACTIVE, 1);
            applyForm(player);
            refreshExhaustedForm(player);
            DojutsuSockets.sync(player);
            JutsuMastery.performed(player, power(player), abilityId(player, Action.TOGGLE));
            KaguyaKarmaNetwork.sync(player);
            return true;
        }
        // Every action past this point needs an active form and no remaining cooldown.
        if (stage(player) == 0)
            return fail(player, "Activate your Karma form before using its techniques.");
        if (recovery(player, action) > 0)
            return fail(player, "Karma ability is recovering.");
        switch (action) {
            case ABSORB:
                // ABSORB only reports whether an absorption is already running. It returns here,
                // before any cooldown, mastery or visuals are applied.
                return AdvancedJutsuEvents.karmaAbsorbing(player);
            case RELEASE:
                if (charge(player) == 0)
                    return fail(player, "Absorb a hostile jutsu before releasing it.");
                // The base cost is 35 before mastery adjustment. Chakra is checked first but
                // deducted only after releaseKarma succeeds, so a failed release costs nothing.
                int cost = JutsuMastery.cost(player, power(player).m_135815_(),
                        abilityId(player, Action.RELEASE), 35);
                EnergyBar chakra = NormalChakra.get(player);
                if (chakra == null || chakra.get() < cost)
                    return fail(player, "Requires " + cost + " chakra.");
                if (!FullCounter.releaseKarma(player))
                    return false;
                chakra.set(chakra.get() - cost);
                break;
            case RIFT:
                Vec3 from = player.m_20182_();
                // Stage 2 extends the reach from 8 to 12 blocks.
                int range = stage(player) == 2 ? 12 : 8;
                Vec3 end = JutsuAim.point(player, range).m_82492_(0,
                        player.m_20192_(), 0);
                Vec3 safe = null;
                // Walk back from the aimed point towards the player until a supported, collision-free landing is found.
                for (double t = 1.0; t >= 0.1 && safe == null; t -= 0.05) {
                    Vec3 aim = from.m_165921_(end, t);
                    BlockPos pos = BlockPos.m_274446_(aim);
                    if (!player.m_9236_().m_46805_(pos)
                            || !player.m_9236_().m_6857_().m_61937_(pos))
                        continue;
                    // Checks the block at the sample and the block below it, so the player can
                    // land on top of either.
                    for (int offset : new int[] {0, -1}) {
                        BlockPos floor = pos.m_7918_(0, offset, 0);
                        VoxelShape shape = player.m_9236_().m_8055_(floor)
                                .m_60812_(player.m_9236_(), floor);
                        for (AABB box : shape.m_83299_()) {
                            AABB support = box.m_82386_(floor.m_123341_(),
                                    floor.m_123342_(), floor.m_123343_());
                            // The candidate keeps the sample's horizontal position but rests on
                            // the top face of the support box.
                            Vec3 candidate = new Vec3(aim.f_82479_, support.f_82292_,
                                    aim.f_82481_);
                            // This distance is squared, as the comparison with range * range
                            // shows. The 4.0 limit rejects landings closer than 2 blocks, and the
                            // small epsilon lets a landing at exactly full range pass.
                            double distance = candidate.m_82557_(from);
                            if (Math.abs(candidate.f_82480_ - aim.f_82480_) > 1.0
                                    || distance < 4.0
                                    || distance > range * range + 0.000001)
                                continue;
                            // Moves the player's box to the candidate. The four comparisons below
                            // reject candidates where that box does not overlap the support box on
                            // both horizontal axes.
                            AABB body =
                                    player.m_20191_().m_82383_(candidate.m_82546_(from));
                            if (body.f_82291_ <= support.f_82288_
                                    || body.f_82288_ >= support.f_82291_
                                    || body.f_82293_ <= support.f_82290_
                                    || body.f_82290_ >= support.f_82293_)
                                continue;
                            if (player.m_9236_().m_45756_(player, body)) {
                                safe = candidate;
                                break;
                            }
                        }
                        if (safe != null)
                            break;
                    }
                }
                if (safe == null)
                    return fail(player, "No clear supported landing within reach.");
                // Chakra is spent only after a landing has been found, so a failed search costs
                // nothing. The base cost is 60 before mastery adjustment.
                if (!spend(player, JutsuMastery.cost(player, power(player).m_135815_(),
                        abilityId(player, Action.RIFT), 60)))
                    return false;
                player.m_8999_(player.m_284548_(),
                        safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(), player.m_146909_());
                player.f_19789_ = 0;
                JutsuVisuals.send(player, JutsuVisuals.Shape.SPACE_SWAP, from, safe, 0xbd81ed,
                        1.0, 16);
                break;
            default:
                return false;
        }
        AbilityInstance ability = ability(player, action);
        // Cooldowns are in ticks: 60 for RELEASE and 160 for RIFT.
        int cooldown = switch (action) {
            case RELEASE -> 60;
            case RIFT -> 160;
            default -> 0;
        };
        if (ability != null && cooldown > 0)
            ability.startCooldown(player, cooldown);
        JutsuMastery.performed(player, power(player), abilityId(player, action));
        JutsuVisuals.handCast(player, false, action == Action.ABSORB || action == Action.RELEASE
                ? HumanoidArm.LEFT
                : HumanoidArm.RIGHT);
        ShinobiFieldArts.revealForJutsu(player, power(player).m_135815_());
        KaguyaKarmaNetwork.sync(player);
        return true;
    }

    /**
     * Lowest priority means this handler runs after other handlers could cancel the death, so a
     * cancelled death leaves the form intact.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void defeated(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_)
            return;
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
            PRESSED.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void soulChanged(CurioChangeEvent event) {
        // Reacts only to the first Soul slot. Any change there ends the current form, because the
        // variant or unlock state may have changed.
        if (!"soul".equals(event.getIdentifier()) || event.getSlotIndex() != 0
                || !(event.getEntity() instanceof ServerPlayer player))
            return;
        clear(player);
        PRESSED.remove(player.m_20148_());
        if (unlocked(player)) {
            ensurePower(player);
            KaguyaKarmaNetwork.sync(player);
        }
    }

    /**
     * Removes the other stage's effect of the current variant and then applies a 40-tick effect.
     * tick() reapplies it every 20 ticks, so the effect does not lapse while the form is active.
     */
    private static void applyForm(ServerPlayer player) {
        int stage = stage(player);
        if (stage == 0)
            return;
        MobEffect one = momoshiki(player)
                ? MOMOSHIKI_STAGE_ONE.get()
                : STAGE_ONE.get();
        MobEffect two = momoshiki(player)
                ? MOMOSHIKI_STAGE_TWO.get()
                : STAGE_TWO.get();
        player.m_21195_(stage == 2 ? one : two);
        player.m_7292_(new MobEffectInstance(stage == 2 ? two : one, 40, 0, false, false, true));
        TransformationStats.refresh(player);
        SixPathsFlight.refresh(player);
    }

    /**
     * Moves stage 1 to stage 2 once the chakra bar is at 0 or below. It does nothing without a
     * chakra bar.
     */
    static void refreshExhaustedForm(Player player) {
        if (!(player instanceof ServerPlayer server)
                || stage(player) != 1
                || !player.m_6084_()
                || player.m_5833_())
            return;
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() > 0)
            return;
        player.getPersistentData().m_128405_(ACTIVE, 2);
        applyForm(server);
        DojutsuSockets.sync(player);
        RinneSharinganEvents.refreshAccess(player);
        KaguyaKarmaNetwork.sync(server);
    }

    /**
     * Edge-triggers abilities. An ability fires use() once when it becomes enabled, and is removed
     * from the pressed set when it is disabled so that the next enable fires again. ABSORB and
     * unmapped ids are never fired.
     */
    static void activateEnabledAbilities(ServerPlayer player) {
        IPowerHolder holder = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(power(player))).orElse(null);
        Set<String> pressed =
                PRESSED.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        // With no power holder there is nothing to track, so all pressed entries are dropped.
        if (holder == null) {
            pressed.clear();
            return;
        }
        // Drops pressed ids whose abilities are no longer in the holder.
        pressed.retainAll(holder.getAbilities().keySet());
        for (var entry : holder.getAbilities().entrySet()) {
            Action action = actionFor(entry.getKey());
            if (action == null || action == Action.ABSORB) continue;
            AbilityInstance ability = entry.getValue();
            boolean enabled = ability.isUnlocked() && ability.isEnabled();
            if (enabled && pressed.add(entry.getKey())) use(player, action);
            if (!enabled) pressed.remove(entry.getKey());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick on the server, at the end phase.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer p)) return;
        // This runs every tick but exits right away once the SOUL_MIGRATED flag is set.
        migrateSoulItem(p);
        // A player who loses the mark has any leftover effect, stage key, charge or absorption
        // cleared; otherwise clear() is skipped.
        if (!unlocked(p)) {
            PRESSED.remove(p.m_20148_());
            if (p.m_21023_(STAGE_ONE.get())
                    || p.m_21023_(STAGE_TWO.get())
                    || p.m_21023_(MOMOSHIKI_STAGE_ONE.get())
                    || p.m_21023_(MOMOSHIKI_STAGE_TWO.get())
                    || p.getPersistentData().m_128441_(ACTIVE)
                    || charge(p) > 0 || absorptionTicks(p) > 0)
                clear(p);
            return;
        }
        if (!p.m_6084_() || p.m_5833_()) {
            clear(p);
            PRESSED.remove(p.m_20148_());
            return;
        }
        ensurePower(p);
        activateEnabledAbilities(p);
        if (DojutsuSockets.awakenKarmaTenseigan(p)) DojutsuSockets.sync(p);
        // Exhaustion is checked every tick. The effect and network sync are refreshed only when
        // the tick counter is a multiple of 20, and the absorbing hand animation plays every 3
        // ticks.
        if (stage(p) > 0) {
            refreshExhaustedForm(p);
            if (p.f_19797_ % 20 == 0) {
                applyForm(p);
                KaguyaKarmaNetwork.sync(p);
            }
            if (absorptionTicks(p) > 0 && p.f_19797_ % 3 == 0)
                JutsuVisuals.handCast(p, false, HumanoidArm.LEFT);
        }
    }

    /**
     * Removes every stage effect of both variants and strips the modifier UUIDs ending 847001 to
     * 847003, built by appending i to the shared prefix. It also deletes the saved stage and
     * absorption keys and resets absorption, stored karma and blast state. hadForm is read before
     * ACTIVE is removed, so stat and socket refreshes run only when a form was active.
     */
    public static void clear(Player player) {
        boolean hadForm = player.getPersistentData().m_128451_(ACTIVE) > 0;
        player.m_21195_(STAGE_ONE.get());
        player.m_21195_(STAGE_TWO.get());
        player.m_21195_(MOMOSHIKI_STAGE_ONE.get());
        player.m_21195_(MOMOSHIKI_STAGE_TWO.get());
        for (Attribute attribute : List.of(Attributes.f_22281_, Attributes.f_22279_,
                Attributes.f_22284_)) {
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance != null)
                for (int i = 1; i <= 3; i++)
                    instance.m_22120_(
                            UUID.fromString("6fe95020-741e-49a2-b682-99819484700" + i));
        }
        CompoundTag nbt = player.getPersistentData();
        nbt.m_128473_(ACTIVE);
        nbt.m_128473_(ABSORB_UNTIL);
        nbt.m_128473_(ABSORB_COUNT);
        nbt.m_128473_(CHARGE);
        if (hadForm)
            TransformationStats.refresh(player);
        SixPathsFlight.refresh(player);
        AdvancedJutsuEvents.clearKarmaAbsorption(player);
        FullCounter.clearKarma(player);
        KaguyaKarmaBlast.clear(player);
        // Dojutsu sockets and Rinne Sharingan access are refreshed only on the server and only
        // when a form was active.
        if (hadForm && !player.m_9236_().f_46443_) {
            DojutsuSockets.sync(player);
            RinneSharinganEvents.refreshAccess(player);
        }
        if (player instanceof ServerPlayer server)
            KaguyaKarmaNetwork.sync(server);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
        PRESSED.remove(event.getEntity().m_20148_());
    }

    /**
     * Ends the form when the player changes dimension. PRESSED is left as it is.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Clears any form left over from the previous session before migrating and granting
        // chakra.
        clear(event.getEntity());
        PRESSED.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer p) {
            migrateSoulItem(p);
            ensurePower(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The original player's capabilities are revived for the copy and invalidated again in
        // finally, even if the copy throws. The karma save compound is then carried over before
        // the form itself is cleared on the new player.
        event.getOriginal().reviveCaps();
        try {
            data(event.getEntity()).m_128391_(data(event.getOriginal()).m_6426_());
        } finally {
            event.getOriginal().invalidateCaps();
        }
        clear(event.getEntity());
        PRESSED.remove(event.getEntity().m_20148_());
    }
}
