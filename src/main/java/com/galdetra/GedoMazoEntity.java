/*
 * Implements a stationary statue mob that holds a per-beast chakra amount, plus a world-wide saved
 * registry (Summons) that allows one registered statue entity per registry. The registry records
 * the statue's UUID, its last dimension and block position, and its form: dormant, awakened,
 * sealed or jinchuriki. Sneaking with a beast seal moves chakra through BijuuChakraLedger, and
 * sneaking empty-handed reports the stored percentages. The summon method recalls or creates the
 * statue at the player. The join and leave handlers reject or archive any other statue entity. The
 * server tick finishes pending chunk-load recalls and every 20 ticks rebuilds a lost statue from
 * its snapshot. Registry transitions hold busy, write the registry straight to disk and restore
 * the old fields if that write throws.
 */
package com.galdetra;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

@Mod.EventBusSubscriber(modid = "galdetra")
public class GedoMazoEntity extends PathfinderMob implements GeoEntity {

    /**
     * Synced copy of the biju compound. The server refreshes it in syncSealed. Code without a
     * server level, or a statue that is not registered, reads amounts from this copy in chakra().
     */
    private static final EntityDataAccessor<CompoundTag> CHAKRA =
            SynchedEntityData.m_135353_(GedoMazoEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Keys seeded with 0 in the constructor. Chakra lookups elsewhere use GedoBijuu.key, not this
     * array.
     */
    private static final String[] BIJU = {
            "shukaku","matatabi","isobu","son_goku","kokuo","saiken","chomei","gyuki","kurama"
    };

    /**
     * Authoritative per-beast amounts on the server, each passed through BijuuChakraLedger.clamp.
     * A value of 10000 is reported as 100% in the interaction messages.
     */
    private final CompoundTag biju = new CompoundTag();
    /**
     * controllerUuid is set to the summoning player and may be nulled when the controller is
     * released. chakraIdentity comes from NBT and is copied into a revived body so that it
     * survives the change of UUID.
     */
    private UUID controllerUuid, chakraIdentity;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GedoMazoEntity(EntityType<? extends GedoMazoEntity> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_21530_();
        // Every listed beast starts at zero, so a fresh statue saves explicit zero entries.
        for (String name : BIJU) biju.m_128405_(name, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return m_21552_()
                .m_22268_(Attributes.f_22276_, 1000.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * Before any NBT has been loaded, the entity's own UUID serves as the identity.
     */
    public UUID getChakraIdentity() { return chakraIdentity == null ? m_20148_() : chakraIdentity; }
    public boolean isIncapacitated() { return false; }
    public int getIncapacitationTicks() { return 0; }
    protected boolean stationary() { return true; }
    /**
     * Husk subclasses share the Wither Storm registry file; every other statue uses the Gedo Mazo
     * registry.
     */
    private Summons summons(ServerLevel level) {
        return Summons.get(level, this instanceof WitherStormHuskEntity);
    }
    public UUID getControllerUUID() { return controllerUuid; }

    @Override protected void m_8097_() {
        super.m_8097_();
        // The synced entry starts as an empty compound. It only receives amounts through
        // syncSealed.
        f_19804_.m_135372_(CHAKRA, new CompoundTag());
    }

    public boolean containsBijuu(GedoBijuu beast) { return chakra(beast) > 0; }
    /**
     * Husks never hold chakra. For the registered statue on the server, the ledger is given the
     * local amount and returns the amount to use; any difference is written back and synced. For
     * example, local 10000 with a ledger answer of 4000 stores and syncs 4000. Any other case
     * reads the clamped synced copy.
     */
    public int chakra(GedoBijuu beast) {
        if (this instanceof WitherStormHuskEntity) return 0;
        if (m_9236_() instanceof ServerLevel s && isRegisteredStatue()) {
            int used = BijuuChakraLedger.get(s).statue(this, beast, biju.m_128451_(beast.key));
            if (biju.m_128451_(beast.key) != used) updateChakra(beast, used);
            return used;
        }
        return BijuuChakraLedger.clamp(f_19804_.m_135370_(CHAKRA).m_128451_(beast.key));
    }
    /**
     * The UUID comparison runs before findLoaded, so statueUuid is non-null there and findLoaded
     * only looks the entity up by UUID; it never adopts a legacy statue through this path.
     */
    public boolean isRegisteredStatue() {
        return m_9236_() instanceof ServerLevel s
                && m_6084_() && !m_213877_()
                && m_20148_().equals(summons(s).statueUuid)
                && summons(s).findLoaded(s) == this;
    }

    /**
     * Refuses husks, client levels, unregistered statues, a registry mid-transition, a running
     * revival ritual and the awakened first form. Otherwise it returns however much the ledger
     * actually moved, which may be less than requested.
     */
    public int transferChakra(ItemStack stack, GedoBijuu beast, int requestedAmount) {
        if (this instanceof WitherStormHuskEntity) return 0;
        if (!(m_9236_() instanceof ServerLevel s)) return 0;
        if (!s.m_7654_().m_18695_() || !isRegisteredStatue()
                || summons(s).busy || TenTailsRevivalRitual.busy(this)
                || this instanceof TenTailsFirstFormEntity) return 0;
        return BijuuChakraLedger.get(s).transfer(stack, this, beast, requestedAmount);
    }

    /**
     * Package-visible so the ledger side can push corrected amounts. The value is clamped before
     * storing and then resynced.
     */
    void updateChakra(GedoBijuu beast, int amount) {
        biju.m_128405_(beast.key, BijuuChakraLedger.clamp(amount));
        syncSealed();
        m_21530_();
    }
    private void syncSealed() { f_19804_.m_135381_(CHAKRA, biju.m_6426_()); }

    /**
     * Sneaking while holding a beast seal attempts a transfer of up to 10000 on the server, and
     * both sides get the m_19078_ result.
     */
    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this instanceof WitherStormHuskEntity) return super.m_6071_(player, hand);
        ItemStack stack = player.m_21120_(hand);
        GedoBijuu beast = GedoBijuu.fromStack(stack);
        if (player.m_6144_() && beast != null) {
            if (!m_9236_().f_46443_) {
                int transferred = player.m_6084_() && !player.m_5833_()
                        ? transferChakra(stack, beast, 10000) : 0;
                if (transferred > 0) {
                    // m_41774_(1) is called on the stack only once the ledger snapshot reports the
                    // seal empty; a partly drained seal is kept.
                    if (BijuuChakraLedger.snapshot(stack) == 0) stack.m_41774_(1);
                    player.f_36095_.m_38946_();
                    player.m_5661_(Component.m_237113_("Transferred "
                            + BijuuChakraLedger.percent(transferred) + " " + beast.displayName
                            + ". Gedo Mazo: " + BijuuChakraLedger.percent(chakra(beast))), true);
                } else {
                    // A zero transfer reports "already contains 100%" only when the statue is at
                    // or above 10000 for that beast; every other failure gets the generic hint.
                    player.m_5661_(Component.m_237113_(chakra(beast) >= 10000
                            ? "Gedo Mazo already contains 100% " + beast.displayName + "."
                            : "Cannot transfer this seal: check its chakra and migration status."), true);
                }
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        // The status listing needs the interacting hand and both m_21205_ and m_21206_ to be
        // empty, and it is only sent from the registered statue.
        if (player.m_6144_() && stack.m_41619_() && player.m_21205_().m_41619_()
                && player.m_21206_().m_41619_()) {
            if (!m_9236_().f_46443_ && isRegisteredStatue()) {
                String status = Arrays.stream(GedoBijuu.values())
                        .map(b -> b.displayName + ": " + BijuuChakraLedger.percent(chakra(b)))
                        .collect(Collectors.joining(", "));
                player.m_5661_(Component.m_237113_(status), false);
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    public UUID m_21805_() { return getControllerUUID(); }
    public boolean isControlledBy(Player player) { return player.m_20148_().equals(controllerUuid); }
    /**
     * Resolves a player's team: it uses the online player first, then the profile cache name
     * looked up in the scoreboard. It returns null for a null id, no server, no cache or an
     * unknown profile.
     */
    private Team playerTeam(UUID id) {
        if (id == null || m_20194_() == null) return null;
        ServerPlayer online = m_20194_().m_6846_().m_11259_(id);
        if (online != null) return online.m_5647_();
        GameProfileCache cache = m_20194_().m_129927_();
        return cache == null ? null : cache.m_11002_(id)
                .map(profile -> m_20194_().m_129896_()
                        .m_83500_(profile.getName())).orElse(null);
    }
    protected Team controllerTeam() { return playerTeam(controllerUuid); }
    /**
     * Checks run in order. The entity may be the controller itself. Its owner, taken from
     * OwnableEntity, a horse, another statue's controller or SasukeCompanions.ownerId, may equal
     * the controller. This statue's own team may match the owner's team. Finally the online
     * controller and the entity may pass m_7307_ in either direction.
     */
    protected boolean isControllerAlly(Entity e) {
        if (controllerUuid == null || e == null) return false;
        if (controllerUuid.equals(e.m_20148_())) return true;
        UUID owner = e instanceof OwnableEntity o ? o.m_21805_()
                : e instanceof AbstractHorse h ? h.m_21805_()
                : e instanceof GedoMazoEntity g ? g.getControllerUUID()
                : SasukeCompanions.ownerId(e);
        if (controllerUuid.equals(owner)) return true;
        Team shared = m_5647_();
        if (shared != null && shared.m_83536_(playerTeam(owner))) return true;
        ServerPlayer controller = m_20194_() == null ? null
                : m_20194_().m_6846_().m_11259_(controllerUuid);
        return controller != null && (controller.m_7307_(e) || e.m_7307_(controller));
    }
    protected void m_8099_() {}
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) {}
    /**
     * A stationary statue always travels with a zero vector, whatever input it receives.
     */
    @Override public void m_7023_(Vec3 travelVector) {
        super.m_7023_(stationary() ? Vec3.f_82478_ : travelVector);
    }
    @Override public void m_8119_() {
        // Horizontal velocity is cleared before the superclass tick, and the vertical component is
        // kept.
        if (stationary()) m_20334_(0, m_20184_().f_82480_, 0);
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel server) {
            // Runs every server tick. track only marks the registry dirty when the dimension or
            // block position changes.
            summons(server).track(this);
            if (!(this instanceof WitherStormHuskEntity) && f_19797_ % 20 == 0
                    && isRegisteredStatue()) {
                // Once a second, the registered statue reconciles each beast with the ledger
                // through chakra().
                for (GedoBijuu beast : GedoBijuu.values()) chakra(beast);
            }
        }
    }

    static boolean summon(Player player) { return summon(player, false); }
    /**
     * The method needs a server level, a dormant registry, a valid giant position and no recall
     * already busy or pending. busy is set for the whole attempt and cleared in finally, so other
     * transitions and a second summon refuse while it runs. A false return always leaves the
     * existing registry state in place.
     */
    static boolean summon(Player player, boolean stormHusk) {
        if (!(player.m_9236_() instanceof ServerLevel s) || !s.m_7654_().m_18695_()) return false;
        Summons summons = Summons.get(s, stormHusk);
        if (!summons.dormant()) return false;
        Vec3 pos = AbilitySummoning.position(player);
        if (summons.busy || summons.pending != null
                || !GiantSummonSize.validPosition(player, pos)) return false;
        summons.busy = true;
        try {
            GedoMazoEntity existing = summons.findLoaded(s);
            GedoMazoEntity entity = existing;
        // The statue is recorded but not found in any level, so its recorded chunk is inspected
        // before anything new is created.
        if (entity == null && summons.statueUuid != null) {
            if (summons.dimension == null || summons.position == null) return false;
            ServerLevel source = s.m_7654_().m_129880_(summons.dimension);
            if (source == null) return false;
            long ticket = new ChunkPos(summons.position).m_45588_();
            // The recorded chunk must be loaded before the statue can be moved.
            if (!source.m_143319_(ticket) || !source.m_143340_(summons.position)) {
                // The request adds a chunk ticket and records a pending recall with a 200-tick
                // deadline. resume() later casts the recall again once the chunk is ready.
                summons.request(player, source);
                return false;
            }
            entity = summons.findLoaded(s);
            if (entity == null) {
                // With a snapshot on record, recover() is asked to rebuild the statue instead.
                // Only a registry with no snapshot is cleared so that a new statue can be made.
                if (!summons.recovery.m_128456_()) {
                    summons.recoveryCheck = true;
                    return false;
                }
                summons.clear();
            }
        }
        // Recorded legacy statues block creation until one of them loads and findLoaded adopts it.
        if (entity == null && !summons.legacyOwners.m_128456_()) return false;
        if (entity == null) {
            entity = stormHusk
                    ? AbilitySummoning.create(player, GaldeTra.WITHER_STORM_HUSK.get(), pos)
                    : AbilitySummoning.create(player, GaldeTra.GEDO_MAZO.get(), pos);
            if (entity == null) {
                // The registry is cleared only if no statue is found now, so one that appeared
                // during creation stays registered.
                if (summons.findLoaded(s) == null) summons.clear();
                return false;
            }
        } else if (!entity.m_6084_()) {
            return false;
        } else if (entity.m_9236_() != s) {
            // A statue in another dimension is moved by transfer. A null result means it was put
            // back and the summon fails.
            entity = transfer(entity, s, pos, player.m_146908_(), summons);
            if (entity == null) return false;
        } else {
            entity.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            entity.m_146922_(player.m_146908_());
            entity.m_5616_(player.m_146908_());
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0;
        // The summoning player becomes the controller on every successful summon, replacing any
        // previous one.
        entity.controllerUuid = player.m_20148_();
        entity.m_21530_();
        summons.track(entity);
        // The particle burst is centred at half the entity's height and spread by half its width
        // and height.
        s.m_8767_(ParticleTypes.f_123759_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() / 2,
                entity.m_20189_(), 100, entity.m_20205_() / 2, entity.m_20206_() / 2,
                entity.m_20205_() / 2, 0.06);
            return true;
        } finally {
            summons.busy = false;
        }
    }

    static String summonFailure(Player player) { return summonFailure(player, false); }
    /**
     * Mirrors the order of summon's refusal checks to explain a failure. Position validation is
     * not repeated, so the final message covers those cases and transfer failures.
     */
    static String summonFailure(Player player, boolean stormHusk) {
        String statue = stormHusk ? "Wither Storm Husk" : "Gedo Mazo";
        if (!(player.m_9236_() instanceof ServerLevel s)) return statue + " must be summoned on the server.";
        Summons summons = Summons.get(s, stormHusk);
        if (!summons.dormant()) {
            // For the husk registry, any non-dormant form other than SEALED is reported as an
            // awakened storm.
            return stormHusk ? summons.form == Summons.Form.SEALED
                    ? "The world's Wither Storm is already sealed."
                    : "The Wither Storm has already awakened."
                    : "The world's Ten-Tails chakra already belongs to its existing body, seal or jinchuriki. Another statue cannot be summoned.";
        }
        if (summons.pending != null) return summons.pending.player().equals(player.m_20148_())
                ? "Locating the world's " + statue + ". The summon will finish when its chunk loads."
                : "Another " + statue + " recall is being resolved. Try again shortly.";
        if (!summons.legacyOwners.m_128456_())
            return "A legacy Gedo Mazo is recorded. Load its old location once to migrate it safely.";
        if (summons.recoveryCheck)
            return "Restoring the world's " + statue + ". Try the recall again shortly.";
        return statue + " could not be recalled here. Its existing state has been preserved.";
    }

    /**
     * transferring stays true for the whole move, so join() admits the arriving entity while the
     * old one still counts as loaded. leave() also does not treat the CHANGED_DIMENSION departure
     * as a loss.
     */
    private static GedoMazoEntity transfer(GedoMazoEntity source, ServerLevel target,
                                           Vec3 pos, float yaw, Summons summons) {
        ServerLevel oldLevel = (ServerLevel) source.m_9236_();
        summons.transferring = true;
        try {
            Entity moved = source.changeDimension(target, new ITeleporter() {
                @Override public PortalInfo getPortalInfo(Entity e, ServerLevel l,
                        Function<ServerLevel, PortalInfo> p) {
                    // The teleporter places the statue at the summon position with zero motion and
                    // the player's yaw.
                    return new PortalInfo(pos, Vec3.f_82478_, yaw, 0);
                }
                @Override public Entity placeEntity(Entity e, ServerLevel old, ServerLevel l,
                        float y, Function<Boolean, Entity> r) { return r.apply(false); }
            });
            // Success requires the target level to return this exact entity for its UUID; anything
            // else counts as a failed move.
            if (moved instanceof GedoMazoEntity result && target.m_8791_(result.m_20148_()) == result) {
                summons.track(result);
                return result;
            }
            // The move failed; put the statue back where it was.
            if (source.m_213877_()) {
                // The source is revived and re-added to its old level only if the move marked it
                // removed.
                source.revive();
                oldLevel.m_7967_(source);
            }
            // Tracking the source keeps the registry's dimension and position on the statue that
            // stayed behind.
            summons.track(source);
            return null;
        } finally {
            summons.transferring = false;
        }
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The identity is always written, falling back to the entity UUID, while the controller is
        // written only when set.
        if (controllerUuid != null) tag.m_128362_("Controller", controllerUuid);
        tag.m_128362_("ChakraIdentity", getChakraIdentity());
        if (!(this instanceof WitherStormHuskEntity)) {
            // The registered statue reconciles with the ledger before saving, so the written Biju
            // amounts match what chakra() would report.
            if (isRegisteredStatue()) for (GedoBijuu beast : GedoBijuu.values()) chakra(beast);
            // Version 1 tells the loader to read amounts rather than the older per-beast flags.
            tag.m_128405_("BijuChakraVersion", 1);
            tag.m_128365_("Biju", biju.m_6426_());
        }
        if (m_9236_() instanceof ServerLevel server) {
            summons(server).track(this);
        }
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without a stored identity, the entity UUID read by the superclass becomes the identity.
        // Without Controller, the legacy Owner key is used.
        chakraIdentity = tag.m_128403_("ChakraIdentity") ? tag.m_128342_("ChakraIdentity") : m_20148_();
        controllerUuid = tag.m_128403_("Controller") ? tag.m_128342_("Controller")
                : tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // The stored Biju entries are merged over the zeros seeded by the constructor. A beast
        // missing from the tag therefore still has an entry, which the loop then rewrites.
        biju.m_128391_(tag.m_128469_("Biju"));
        for (GedoBijuu beast : GedoBijuu.values()) {
            // Version 0 stored a sealed flag per beast instead of a chakra amount.
            int migrated = tag.m_128451_("BijuChakraVersion") == 0
                    ? (biju.m_128471_(beast.key) ? 10000 : 0)
                    : BijuuChakraLedger.clamp(biju.m_128451_(beast.key));
            biju.m_128405_(beast.key, migrated);
        }
        // The loaded amounts are pushed to the synced entry so clients see them after a reload.
        syncSealed();
        m_21557_(true);
        m_21530_();
    }
    /**
     * No animation controllers are registered; the GeckoLib cache is still supplied.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel s)
                || !(event.getEntity() instanceof GedoMazoEntity entity)) return;
        Summons summons = entity.summons(s);
        // The revival body is admitted before the registry switches to it; revive() relies on
        // this.
        if (entity == summons.preparedCandidate) return;
        // Sealed and jinchuriki forms allow no statue entity to exist at all.
        if (summons.form == Summons.Form.SEALED || summons.form == Summons.Form.JINCHURIKI) {
            event.setCanceled(true);
            return;
        }
        boolean awakenedBody = entity instanceof TenTailsFirstFormEntity;
        // Only the first-form class may exist while the form is TEN_TAILS_FIRST_FORM, and it may
        // not exist in any other form.
        if (awakenedBody != (summons.form == Summons.Form.TEN_TAILS_FIRST_FORM)) {
            event.setCanceled(true);
            return;
        }
        // Without a registered statue, only a recorded legacy statue may join.
        if (summons.statueUuid == null && !summons.legacyOwners.m_128456_()
                && summons.legacyOwners.m_128431_().stream().noneMatch(k ->
                        summons.legacyOwners.m_128403_(k)
                        && summons.legacyOwners.m_128342_(k).equals(entity.m_20148_()))) {
            event.setCanceled(true);
            return;
        }
        if (summons.statueUuid != null && !summons.statueUuid.equals(entity.m_20148_())) {
            // A foreign statue read from disk is archived as NBT under its UUID before the join is
            // cancelled, so its data is kept in the registry.
            if (event.loadedFromDisk()) {
                summons.archived.m_128365_(entity.m_20148_().toString(), entity.m_20240_(new CompoundTag()));
                summons.m_77762_();
            }
            event.setCanceled(true);
            return;
        }
        GedoMazoEntity loaded = summons.findLoaded(s);
        // Outside a transfer, a second loaded copy of the statue is rejected.
        if (!summons.transferring && loaded != null && loaded != entity) {
            event.setCanceled(true);
            return;
        }
        summons.statueUuid = entity.m_20148_();
        if (entity instanceof WitherStormHuskEntity husk) {
            // The husk's revived flag follows the registry form. A husk that becomes awakened on
            // joining is healed by m_21153_ with m_21233_.
            boolean awakened = summons.form == Summons.Form.WITHER_STORM;
            if (awakened && !husk.isRevived()) husk.m_21153_(husk.m_21233_());
            husk.setRevived(awakened);
        }
        // A released controller stays released when the awakened body is reloaded or rebuilt from
        // a snapshot.
        if (summons.controllerReleased && summons.awakenedBody()) entity.controllerUuid = null;
        // Once a statue is registered, the legacy records are dropped.
        summons.legacyOwners = new CompoundTag();
        entity.m_21530_();
        summons.track(entity);
    }
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        // Only the registered statue matters, and sealed forms ignore departures.
        if (!(event.getLevel() instanceof ServerLevel s)
                || !(event.getEntity() instanceof GedoMazoEntity e)) return;
        Summons summons = e.summons(s);
        if (!e.m_20148_().equals(summons.statueUuid)) return;
        if (summons.form == Summons.Form.SEALED || summons.form == Summons.Form.JINCHURIKI) return;
        Entity.RemovalReason reason = e.m_146911_();
        // A removal reason for which m_146965_ is true clears the registry. Every other reason
        // except a dimension change only records the last position.
        if (reason != null && reason.m_146965_()) {
            summons.clear();
        } else if (reason != Entity.RemovalReason.CHANGED_DIMENSION) {
            summons.track(e);
        } else if (!summons.dormant() && !summons.transferring && summons.findLoaded(s) == null) {
            summons.track(e);
            summons.recovery = e.m_20240_(new CompoundTag());
            summons.recoveryCheck = true;
            summons.persist();
        }
    }
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase. Both registries live in overworld storage.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel overworld = event.getServer().m_129783_();
        Summons.get(overworld).resume(overworld);
        Summons.get(overworld, true).resume(overworld);
        // Recovery runs every 20 server ticks, while pending recalls are checked every tick.
        if (event.getServer().m_129921_() % 20 == 0) {
            Summons.get(overworld).recover(overworld);
            Summons.get(overworld, true).recover(overworld);
        }
    }

    /**
     * Saved registry for one statue kind. Only the fields written by m_7176_ survive a restart;
     * busy, transferring, pending, preparedCandidate, recoveryTicket and durableFile live only in
     * memory.
     */
    static final class Summons extends SavedData {
        /**
         * GEDO_MAZO and WITHER_STORM_HUSK are the dormant forms. TEN_TAILS_FIRST_FORM and
         * WITHER_STORM are the awakened bodies. SEALED and JINCHURIKI mean no statue entity may
         * exist.
         */
        enum Form { GEDO_MAZO, TEN_TAILS_FIRST_FORM, SEALED, JINCHURIKI, WITHER_STORM_HUSK, WITHER_STORM }

        private Form form = Form.GEDO_MAZO;
        Form form() { return form; }
        boolean dormant() { return form == Form.GEDO_MAZO || form == Form.WITHER_STORM_HUSK; }
        boolean awakenedBody() { return form == Form.TEN_TAILS_FIRST_FORM || form == Form.WITHER_STORM; }
        /**
         * Captured core state. Its WitherStorm flag picks the key it is saved under.
         */
        private CompoundTag coreState = new CompoundTag();
        /**
         * Set when the controller releases an awakened body; join() then clears that body's
         * controller.
         */
        private boolean controllerReleased;
        private UUID statueUuid;
        private ResourceKey<Level> dimension;
        private BlockPos position;
        /**
         * Legacy entries whose values are read as UUIDs of statues recorded before registration.
         * While any remain, creating a new statue is blocked.
         */
        private CompoundTag legacyOwners = new CompoundTag();
        private final CompoundTag archived = new CompoundTag();
        /**
         * NBT snapshot of the statue. When it is non-empty, recover() may rebuild the statue from
         * it.
         */
        private CompoundTag recovery = new CompoundTag();
        /**
         * Whether recover() holds a chunk ticket that it must release once the statue is found.
         */
        private boolean recoveryTicket;
        /**
         * Asks recover() to load the chunk and rebuild the statue. It is restored as true on load
         * whenever a snapshot exists.
         */
        private boolean recoveryCheck;
        /**
         * The revival body that join() must admit while revive() is running.
         */
        private GedoMazoEntity preparedCandidate;
        private Path durableFile;
        private boolean busy;
        private boolean transferring;
        private Pending pending;

        /**
         * The deadline is an absolute server tick count; the position is copied so the same ticket
         * can be removed later.
         */
        private record Pending(UUID player, ServerLevel source, BlockPos position, long deadline) {}

        /**
         * Defaults to the Gedo Mazo registry.
         */
        static Summons get(ServerLevel level) { return get(level, false); }
        /**
         * Both registries always live in the overworld's data storage, whatever level is passed,
         * in files such as data/galdetra_gedo_mazo_summons.dat under the world folder.
         */
        static Summons get(ServerLevel level, boolean stormHusk) {
            // If storage has no data but the file exists, loading is treated as failed and an
            // exception is thrown, rather than a blank registry being created over it. A new husk
            // registry starts in the WITHER_STORM_HUSK form.
            String fileName = stormHusk ? "galdetra_wither_storm_summons"
                    : "galdetra_gedo_mazo_summons";
            Path file = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data")
                    .resolve(fileName + ".dat");
            Summons summons = level.m_7654_().m_129783_().m_8895_()
                    .m_164861_(Summons::load, () -> {
                        if (Files.exists(file)) throw new IllegalStateException(
                                "Unreadable statue registry: " + file);
                        Summons created = new Summons();
                        if (stormHusk) created.form = Form.WITHER_STORM_HUSK;
                        return created;
                    }, fileName);
            // The path is set on every lookup, so persist() works on any instance obtained through
            // get.
            summons.durableFile = file;
            return summons;
        }
        static Summons load(CompoundTag tag) {
            Summons summons = new Summons();
            // A tag without Form keeps the GEDO_MAZO default.
            summons.controllerReleased = tag.m_128471_("ControllerReleased");
            summons.coreState = tag.m_128469_(tag.m_128441_("WitherStormState")
                    ? "WitherStormState" : "TenTailsState").m_6426_();
            if (tag.m_128441_("Form")) summons.form = Form.valueOf(tag.m_128461_("Form"));
            summons.recovery = tag.m_128469_("Recovery").m_6426_();
            summons.recoveryCheck = !summons.recovery.m_128456_();
            if (tag.m_128403_("Statue")) summons.statueUuid = tag.m_128342_("Statue");
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            // The dimension is only restored when the stored string parses to a location.
            if (id != null) summons.dimension = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (tag.m_128441_("Pos")) summons.position = BlockPos.m_122022_(tag.m_128454_("Pos"));
            summons.legacyOwners.m_128391_(tag.m_128469_("Owners"));
            summons.archived.m_128391_(tag.m_128469_("ArchivedLegacyStatues"));
            return summons;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128359_("Form", form.name());
            tag.m_128379_("ControllerReleased", controllerReleased);
            // An empty core state is not written. A core whose WitherStorm flag is set is saved
            // under WitherStormState, matching the key preference in load.
            if (!coreState.m_128456_())
                tag.m_128365_(coreState.m_128471_("WitherStorm") ? "WitherStormState"
                        : "TenTailsState", coreState.m_6426_());
            if (!recovery.m_128456_()) tag.m_128365_("Recovery", recovery.m_6426_());
            if (statueUuid != null) tag.m_128362_("Statue", statueUuid);
            if (dimension != null) tag.m_128359_("Dimension", dimension.m_135782_().toString());
            if (position != null) tag.m_128356_("Pos", position.m_121878_());
            if (!legacyOwners.m_128456_()) tag.m_128365_("Owners", legacyOwners.m_6426_());
            if (!archived.m_128456_()) tag.m_128365_("ArchivedLegacyStatues", archived.m_6426_());
            return tag;
        }
        void track(GedoMazoEntity entity) {
            // Ignores any entity other than the registered one. The dirty mark is set only when
            // the dimension or block position has changed.
            if (!entity.m_20148_().equals(statueUuid)) return;
            ResourceKey<Level> nextDimension = entity.m_9236_().m_46472_();
            BlockPos nextPosition = entity.m_20183_();
            if (nextDimension.equals(dimension) && nextPosition.equals(position)) return;
            dimension = nextDimension;
            position = nextPosition.m_7949_();
            m_77762_();
        }
        void clear() {
            // Sealed and jinchuriki registries are never cleared. Storm forms fall back to the
            // husk form and all others to GEDO_MAZO. coreState, legacyOwners and archived are
            // kept.
            if (form == Form.SEALED || form == Form.JINCHURIKI) return;
            boolean instantClear = dormant() && recovery.m_128456_();
            form = form == Form.WITHER_STORM || form == Form.WITHER_STORM_HUSK
                    ? Form.WITHER_STORM_HUSK : Form.GEDO_MAZO;
            controllerReleased = false;
            recovery = new CompoundTag();
            statueUuid = null;
            dimension = null;
            position = null;
            m_77762_();
            // A dormant registry without a snapshot is only marked dirty. Otherwise the cleared
            // state is written at once, so an awakened or recoverable record does not outlive the
            // clear on disk.
            if (!instantClear && durableFile != null) persist();
        }

        /**
         * With a registered UUID, it returns the first non-removed match found across all levels.
         * Without one, it adopts the first loaded legacy statue, visiting keys in sorted order so
         * the choice does not depend on map order.
         */
        GedoMazoEntity findLoaded(ServerLevel source) {
            if (form == Form.SEALED || form == Form.JINCHURIKI) return null;
            MinecraftServer server = source.m_7654_();
            for (ServerLevel level : server.m_129785_()) {
                if (statueUuid != null) {
                    Entity entity = level.m_8791_(statueUuid);
                    if (entity instanceof GedoMazoEntity statue && !statue.m_213877_()) return statue;
                    continue;
                }
                if (legacyOwners.m_128456_()) continue;
                // A loaded legacy statue becomes the registered one.
                for (String key : new TreeSet<>(legacyOwners.m_128431_())) {
                    if (!legacyOwners.m_128403_(key)) continue;
                    Entity entity = level.m_8791_(legacyOwners.m_128342_(key));
                    if (entity instanceof GedoMazoEntity statue) {
                        statueUuid = statue.m_20148_();
                        // Adoption discards the remaining legacy records and records the adopted
                        // statue's location.
                        legacyOwners = new CompoundTag();
                        track(statue);
                        return statue;
                    }
                }
            }
            return null;
        }

        @Override public void m_77757_(File file) {
            // The file is rewritten only when the data is dirty, and the dirty flag is cleared
            // after the write.
            if (!m_77764_()) return;
            BijuuChakraLedger.writeAtomic(file.toPath(), m_7176_(new CompoundTag()));
            m_77760_(false);
        }

        void persist() {
            // An immediate write used by transitions that must reach disk before they count as
            // done. It throws instead of silently skipping when get() has not set the path.
            if (durableFile == null) throw new IllegalStateException("Objective registry has no save path");
            BijuuChakraLedger.writeAtomic(durableFile, m_7176_(new CompoundTag()));
            m_77760_(false);
        }

        CompoundTag coreState() { return coreState.m_6426_(); }
        /**
         * Same as coreState(), under a Ten-Tails-specific name.
         */
        CompoundTag tenTailsState() { return coreState(); }
        boolean sealCore(GedoMazoEntity boss, CompoundTag captured) {
            boolean stormHusk = boss instanceof WitherStormHuskEntity;
            // Sealing needs the matching awakened form, a captured core of the same kind, an
            // incapacitated boss, and that boss to be the loaded registered statue. statueUuid is
            // kept, but findLoaded returns null once the form is SEALED.
            if (busy || form != (stormHusk ? Form.WITHER_STORM : Form.TEN_TAILS_FIRST_FORM)
                    || stormHusk != captured.m_128471_("WitherStorm")
                    || !boss.isIncapacitated()
                    || findLoaded((ServerLevel) boss.m_9236_()) != boss
                    || !boss.isRegisteredStatue()) return false;
            CompoundTag previousState = coreState;
            Form previousForm = form;
            CompoundTag previousRecovery = recovery;
            boolean previousRecoveryCheck = recoveryCheck;
            busy = true;
            try {
                coreState = captured.m_6426_();
                form = Form.SEALED;
                recovery = new CompoundTag();
                recoveryCheck = false;
                persist();
                return true;
            } catch (RuntimeException error) {
                coreState = previousState;
                recovery = previousRecovery;
                recoveryCheck = previousRecoveryCheck;
                form = previousForm;
                throw error;
            } finally {
                busy = false;
            }
        }

        void commitCoreState(CompoundTag captured, boolean controlled) {
            // Only sealed or jinchuriki registries accept a new core, and its kind must match. A
            // Wither Storm core can never be committed as controlled. Invalid calls throw rather
            // than return false.
            if (busy || (form != Form.SEALED && form != Form.JINCHURIKI)
                    || coreState.m_128471_("WitherStorm")
                            != captured.m_128471_("WitherStorm")
                    || controlled && coreState.m_128471_("WitherStorm")) {
                throw new IllegalStateException("Invalid sealed core transition");
            }
            CompoundTag previous = coreState;
            Form previousForm = form;
            try {
                coreState = captured.m_6426_();
                // controlled selects JINCHURIKI; otherwise the registry returns to SEALED.
                form = controlled ? Form.JINCHURIKI : Form.SEALED;
                persist();
            } catch (RuntimeException error) {
                coreState = previous;
                form = previousForm;
                throw error;
            }
        }

        boolean releaseController(ServerPlayer player) {
            // Only the current controller of a loaded, registered awakened body can release it.
            if (!player.m_20194_().m_18695_() || busy || !awakenedBody()) return false;
            GedoMazoEntity boss = findLoaded(player.m_284548_());
            if (boss == null || !boss.isRegisteredStatue() || !boss.isControlledBy(player)) return false;
            UUID previousController = boss.controllerUuid;
            CompoundTag previousRecovery = recovery;
            boolean previousReleased = controllerReleased;
            try {
                boss.controllerUuid = null;
                controllerReleased = true;
                // The snapshot is taken with the controller already cleared, so a rebuilt body
                // also starts uncontrolled.
                recovery = boss.m_20240_(new CompoundTag());
                persist();
            } catch (RuntimeException error) {
                boss.controllerUuid = previousController;
                controllerReleased = previousReleased;
                recovery = previousRecovery;
                throw error;
            }
            // Targeting is reset after the write succeeds. The releasing player becomes the target
            // only in the same level and within 1024 as measured by m_20280_.
            boss.m_6710_(null);
            boss.m_21573_().m_26573_();
            if (boss.m_9236_() == player.m_9236_() && boss.m_20280_(player) <= 1024) {
                boss.m_6710_(player);
            }
            return true;
        }

        boolean revive(GedoMazoEntity injured) {
            return revive(injured, () -> true);
        }

        boolean awaken(WitherStormHuskEntity husk, BooleanSupplier stillValid) {
            if (!(husk.m_9236_() instanceof ServerLevel source)
                    || !source.m_7654_().m_18695_() || form != Form.WITHER_STORM_HUSK
                    || busy || pending != null
                    || findLoaded(source) != husk || !husk.isRegisteredStatue()
                    || !TenTailsRevivalRitual.requirements(husk)
                    || !stillValid.getAsBoolean()) return false;
            // The awakened-size box at the husk's position must pass the level's m_6857_ check,
            // stay at or below m_151558_, and get no result from the m_186434_ query over the box
            // adjusted by 0.01.
            AABB stormBox = WitherStormHuskEntity.AWAKENED_SIZE
                    .m_20393_(husk.m_20182_());
            if (!source.m_6857_().m_61935_(stormBox)
                    || stormBox.f_82292_ > source.m_151558_()
                    || source.m_186434_(husk, stormBox.m_82406_(0.01)).iterator().hasNext()) return false;
            float previousHealth = husk.m_21223_();
            CompoundTag previousRecovery = recovery;
            busy = true;
            try {
                form = Form.WITHER_STORM;
                husk.setRevived(true);
                husk.m_21153_(husk.m_21233_());
                // The full-health awakened snapshot is persisted, so a crash after this point
                // restores an awakened storm.
                recovery = husk.m_20240_(new CompoundTag());
                persist();
            } catch (RuntimeException error) {
                form = Form.WITHER_STORM_HUSK;
                recovery = previousRecovery;
                husk.setRevived(false);
                husk.m_21153_(previousHealth);
                throw error;
            } finally {
                busy = false;
            }
            // The husk is registered with BossSensing only after the awakening is on disk.
            BossSensing.get(source).track(husk);
            return true;
        }

        boolean revive(GedoMazoEntity injured, BooleanSupplier stillValid) {
            // Revival needs a dormant Gedo Mazo registry with no recall, transfer candidate or
            // ritual failure in the way, and the injured entity must be the registered statue.
            if (injured instanceof WitherStormHuskEntity
                    || !(injured.m_9236_() instanceof ServerLevel source)
                    || !source.m_7654_().m_18695_() || form != Form.GEDO_MAZO
                    || busy || pending != null || preparedCandidate != null
                    || !injured.isRegisteredStatue()
                    || !TenTailsRevivalRitual.requirements(injured)) return false;
            TenTailsFirstFormEntity revived = GaldeTra.TEN_TAILS_FIRST_FORM.get()
                    .m_20615_(source);
            if (revived == null) return false;
            // The new body takes over the statue's saved state under its own UUID.
            CompoundTag oldState = injured.m_20240_(new CompoundTag());
            CompoundTag newState = oldState.m_6426_();
            newState.m_128362_("UUID", revived.m_20148_());
            newState.m_128362_("ChakraIdentity", injured.getChakraIdentity());
            revived.m_20258_(newState);
            revived.m_21153_(revived.m_21233_());
            revived.m_20331_(false);
            // A new body that fails the level's m_6857_ check, or gets a result from the m_186434_
            // query around it, aborts before anything is spawned or persisted.
            if (!source.m_6857_().m_61935_(revived.m_20191_())
                    || source.m_186434_(revived,
                        revived.m_20191_().m_82406_(0.01)).iterator().hasNext()) return false;
            busy = true;
        try {
            // The statue snapshot is persisted before spawning, so a failure from here on still
            // leaves a recoverable record.
            recovery = oldState.m_6426_(); persist();
            preparedCandidate = revived;
            // After spawning, the body must be live, found by UUID, and must keep the statue's
            // identity and controller. The injured statue must still be registered and stillValid
            // must hold.
            if (!source.m_7967_(revived) || !revived.m_6084_() || revived.m_213877_()
                    || source.m_8791_(revived.m_20148_()) != revived
                    || !revived.getChakraIdentity().equals(injured.getChakraIdentity())
                    || !Objects.equals(revived.getControllerUUID(), injured.getControllerUUID())
                    || !injured.isRegisteredStatue() || !stillValid.getAsBoolean()) return false;
        UUID oldUuid = statueUuid; ResourceKey<Level> oldDimension = dimension;
        BlockPos oldPosition = position;
        // The registry switches to the new body and records its snapshot. If the write throws,
        // every field is restored and the new body is removed.
        try { statueUuid = revived.m_20148_(); form = Form.TEN_TAILS_FIRST_FORM;
        track(revived); recovery = revived.m_20240_(new CompoundTag());
        persist(); } catch (RuntimeException error) {
        statueUuid = oldUuid; form = Form.GEDO_MAZO; dimension = oldDimension;
        position = oldPosition; recovery = oldState.m_6426_(); revived.m_146870_(); throw error; }
        // The injured statue is removed only after the switch is persisted. Its UUID no longer
        // matches statueUuid, so leave() ignores it.
        injured.m_146870_(); return true; } finally {
        // Every false return after spawning leaves the form at GEDO_MAZO, so this removes any body
        // that was spawned.
        if (form == Form.GEDO_MAZO && !revived.m_213877_()) revived.m_146870_();
        preparedCandidate = null; busy = false; }
        }

        // Recreates the registered statue from its last snapshot once its chunk is loaded.
        private void recover(ServerLevel overworld) {
            // Needs a snapshot and a full recorded location, and does nothing while a transition
            // holds busy.
            if (form == Form.SEALED || form == Form.JINCHURIKI || recovery.m_128456_()
                    || statueUuid == null || dimension == null || position == null || busy) return;
            ServerLevel source = overworld.m_7654_().m_129880_(dimension);
            if (source == null) return;
            // While the statue is loaded, its ticket is dropped and the snapshot is refreshed on
            // every run; each run comes 20 ticks after the last.
            if (findLoaded(overworld) != null) {
                recoveryCheck = false;
                if (recoveryTicket) {
                    source.m_7726_().m_8438_(TicketType.f_9447_,
                            new ChunkPos(position), 2, position);
                    recoveryTicket = false;
                }
                recovery = findLoaded(overworld).m_20240_(new CompoundTag());
                m_77762_();
                return;
            }
            if (!recoveryCheck) return;
            // The ticket is added on every run until the statue appears, and the rebuild waits
            // until the recorded chunk and position report ready.
            source.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(position),
                    2, position);
            recoveryTicket = true;
            long chunk = new ChunkPos(position).m_45588_();
            if (!source.m_143319_(chunk) || !source.m_143340_(position)) return;
            GedoMazoEntity restored = switch (form) {
                case TEN_TAILS_FIRST_FORM -> (GedoMazoEntity) GaldeTra.TEN_TAILS_FIRST_FORM.get().m_20615_(source);
                // Both storm forms rebuild the husk entity; join() then sets its revived flag from
                // the form.
                case WITHER_STORM, WITHER_STORM_HUSK -> (GedoMazoEntity) GaldeTra.WITHER_STORM_HUSK.get().m_20615_(source);
                default -> GaldeTra.GEDO_MAZO.get().m_20615_(source);
            };
            if (restored == null) return;
            restored.m_20258_(recovery.m_6426_());
            // The rebuilt entity is given statueUuid through m_20084_, so join() accepts it as the
            // registered statue.
            restored.m_20084_(statueUuid);
            source.m_7967_(restored);
        }

        void request(Player player, ServerLevel source) {
            // Uses the registry's current position. Example: a request made at server tick 5000
            // expires at tick 5200.
            pending = new Pending(player.m_20148_(), source, position,
                    source.m_7654_().m_129921_() + 200L);
            source.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(position),
                    2, position);
        }

        void resume(ServerLevel overworld) {
            // Keeps waiting while the request is unexpired, the chunk is not ready and the player
            // is online and alive.
            if (pending == null) return;
            Pending request = pending;
            MinecraftServer server = overworld.m_7654_();
            ServerPlayer player = server.m_6846_().m_11259_(request.player());
            boolean expired = server.m_129921_() >= request.deadline();
            long chunk = new ChunkPos(request.position()).m_45588_();
            boolean loaded = request.source().m_143319_(chunk)
                    && request.source().m_143340_(request.position());
            if (!expired && !loaded && player != null && player.m_6084_()) return;
            // The request is cleared before acting, so a recall cast from here can register a new
            // pending request.
            pending = null;
            try {
                if (player == null || !player.m_6084_()) return;
                if (expired || !loaded)
                    player.m_5661_(Component.m_237113_(
                            "The statue could not be located yet. Try the recall again shortly."), true);
                else FiftyJutsuEvents.castStatueRecall(player, form == Form.WITHER_STORM_HUSK);
            } finally {
                // The ticket added by request() is removed whatever the outcome, using the
                // position captured at that time.
                request.source().m_7726_().m_8438_(TicketType.f_9447_,
                        new ChunkPos(request.position()), 2, request.position());
            }
        }
    }
}
