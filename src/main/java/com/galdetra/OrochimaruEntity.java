/*
 * A boss monster with three states held in two UUID fields: hostile, negotiating (offerTo set)
 * once a player has brought it to a fifth of its health, and employed (employer set) after that
 * player accepts. Being hurt and the AI step trigger the one-time offer. endCombat drops fight
 * state, and the overridden targeting checks read these fields, so a negotiating boss attacks
 * nothing and an employed one attacks only what SasukeCompanions allows. Player interaction
 * settles the offer and then serves the employer. A boss bar tracks health while hostile.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * VillageInvader lets invasion code start and query an attack on a village centre; RangedAttackMob
 * lets RangedAttackGoal call m_6504_.
 */
public final class OrochimaruEntity extends Monster implements VillageInvader, RangedAttackMob {
    private BlockPos invasionCenter;
    private UUID offerTo, employer;
    /**
     * offered stays true after both acceptance and decline, so the offer is made at most once per
     * entity; following defaults to true.
     */
    private boolean offered, following = true;

    public boolean isAcquaintance() { return employer != null; }
    public boolean isNegotiating() { return offerTo != null; }
    public boolean isPeaceful() { return isAcquaintance() || isNegotiating(); }
    boolean worksFor(Player player) { return player.m_20148_().equals(employer); }
    boolean isFollowing() { return following; }
    UUID employerId() { return employer; }
    void setFollowing(boolean value) { following = value; }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Only a landed hit from a player, handled on the server, can prompt the offer.
        if (hurt && !m_9236_().f_46443_ && source.m_7639_() instanceof Player player) offerService(player);
        return hurt;
    }

    // Offers service once, when brought down to a fifth of max health
    private void offerService(Player player) {
        // With the 150 max health from createAttributes, the offer comes at 30 health or below.
        if (offered || !m_6084_() || m_21223_() > m_21233_() * 0.2F || player.m_5833_()) return;
        offered = true;
        offerTo = player.m_20148_();
        endCombat();
        say(player, "offer");
    }

    /**
     * Resets the fight state so a peaceful boss stops at once. This covers the invasion claim in
     * VillageInvasionState, target and last attacker, navigation, snake binding, queued NPC jutsu
     * and the boss bar.
     */
    private void endCombat() {
        invasionCenter = null;
        if (m_9236_() instanceof ServerLevel server) VillageInvasionState.get(server).release(this);
        m_6710_(null);
        m_6703_(null);
        m_21561_(false);
        m_21573_().m_26573_();
        boundTarget = null;
        bindingTicks = 0;
        NpcJutsuCasting.clear(this);
        bossEvent.m_8321_(false);
    }

    @Override public void m_6710_(@Nullable LivingEntity target) {
        // Negotiating blocks every target, and employment lets through only targets
        // SasukeCompanions.canAttack approves; passing null always clears the target.
        super.m_6710_(isNegotiating() || (isAcquaintance() && !SasukeCompanions.canAttack(this, target)) ? null : target);
    }

    @Override public boolean m_6779_(LivingEntity target) {
        // Applies the same filter as the target setter before the inherited check.
        return !isNegotiating() && (!isAcquaintance() || SasukeCompanions.canAttack(this, target)) && super.m_6779_(target);
    }

    @Override protected boolean m_8028_() { return !isAcquaintance() && super.m_8028_(); }

    @Override public boolean m_7307_(Entity other) {
        // While peaceful, every player and every friendly NPC counts as an ally, on top of the
        // inherited alliances.
        return isPeaceful() && (other instanceof Player || ShindoNpcRelations.isFriendlyNpc(other)) || super.m_7307_(other);
    }

    private static void say(Player player, String message) {
        player.m_5661_(Component.m_237115_("message.galdetra.orochimaru." + message), false);
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client reports success without acting; all state changes happen on the server pass.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (hand != InteractionHand.MAIN_HAND || !m_6084_()) return InteractionResult.PASS;
        if (isNegotiating()) {
            // Only the player who received the offer can answer it; others are turned away, but
            // the click is still consumed.
            if (!player.m_20148_().equals(offerTo)) {
                say(player, "not_your_offer");
                return InteractionResult.CONSUME;
            }
            // Sneaking declines: the boss bar returns and the decliner becomes the target. offered
            // stays true, so no new offer follows.
            if (player.m_6144_()) {
                offerTo = null;
                bossEvent.m_8321_(true);
                say(player, "declined");
                m_6710_(player);
            } else {
                // Accepting turns the offer into employment, ends combat and switches the goal
                // sets to companion behaviour through SasukeCompanions.
                employer = offerTo;
                offerTo = null;
                following = true;
                endCombat();
                ShindoNpcRelations.markFriendly(this);
                SasukeCompanions.updateGoals(this, f_21345_, f_21346_);
                NpcBossQuests.releaseBefriendedTarget(this);
                FriendshipAwakening.befriended(player, this);
                say(player, "accepted");
            }
            return InteractionResult.CONSUME;
        }
        // A hostile boss with no offer pending uses the normal mob interaction.
        if (!isAcquaintance()) return super.m_6071_(player, hand);
        if (!worksFor(player)) {
            say(player, "not_employer");
            return InteractionResult.CONSUME;
        }
        ItemStack supplied = player.m_21120_(hand);
        if (supplied.m_41619_()) {
            // An empty-handed sneak passes the current follow flag to SasukeCompanions.setStaying
            // and reports the flag's value afterwards; a plain click lists services.
            if (player.m_6144_()) {
                SasukeCompanions.setStaying(this, following);
                say(player, following ? "following" : "waiting");
            } else {
                say(player, "services");
            }
        } else if (supplied.m_150930_(GaldeTra.HASHIRAMA_CELLS.get())) {
            // The message is only sent when the implant result reports the action as consumed.
            if (HashiramaCellsItem.implant(this, player, hand).m_19089_().m_19077_()) say(player, "cells_implanted");
        } else if (EyeCurioItem.isImplant(supplied)) {
            // Transplants one eye into the first empty, valid eye slot
            ICurioStacksHandler eyes = CuriosApi.getCuriosInventory(player).resolve().flatMap(inventory -> inventory.getStacksHandler("eyes")).orElse(null);
            boolean implanted = false;
            if (eyes != null) {
                // Checks at most the first two eye slots, skipping occupied ones and those Curios
                // rejects for this stack.
                for (int slot = 0; slot < Math.min(2, eyes.getStacks().getSlots()); slot++) {
                    if (!eyes.getStacks().getStackInSlot(slot).m_41619_() || !CuriosApi.isStackValid(new SlotContext("eyes", player, slot, false, true), supplied)) continue;
                    // A one-item copy is placed with both natural-awakening tags removed, and the
                    // held stack shrinks by one unless the player can build instantly.
                    ItemStack transplant = supplied.m_41777_();
                    transplant.m_41764_(1);
                    if (transplant.m_41782_()) {
                        transplant.m_41783_().m_128473_("galdetra:naturally_awakened_dojutsu");
                        transplant.m_41783_().m_128473_("galdetra:naturally_awakened_rinnegan");
                    }
                    eyes.getStacks().setStackInSlot(slot, transplant);
                    if (!player.m_150110_().f_35937_) supplied.m_41774_(1);
                    SharinganNetwork.clear(player);
                    implanted = true;
                    break;
                }
            }
            say(player, implanted ? "eyes_implanted" : "empty_eyes_required");
        } else {
            say(player, "services");
        }
        return InteractionResult.CONSUME;
    }

    @Override public BlockPos getInvasionCenter() { return invasionCenter; }
    /**
     * An employed or negotiating boss never reports itself as invading, even if a centre is still
     * stored.
     */
    @Override public boolean isVillageInvader() { return !isPeaceful() && invasionCenter != null; }
    @Override public boolean canStartVillageInvasion() { return !isPeaceful(); }
    @Override public void startVillageInvasion(BlockPos center) {
        if (isPeaceful()) return;
        // Stores an immutable copy of the centre and marks the mob persistent.
        invasionCenter = center.m_7949_();
        m_21530_();
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("ServiceOffered", offered);
        tag.m_128379_("ServiceFollowing", following);
        if (offerTo != null) tag.m_128362_("ServiceOfferTo", offerTo);
        if (employer != null) tag.m_128362_("ServiceEmployer", employer);
        if (invasionCenter != null) tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        invasionCenter = tag.m_128441_("InvasionCenter") ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
        offerTo = tag.m_128403_("ServiceOfferTo") ? tag.m_128342_("ServiceOfferTo") : null;
        employer = tag.m_128403_("ServiceEmployer") ? tag.m_128342_("ServiceEmployer") : null;
        // Loading derives state. A saved peaceful boss counts as already offered, and a missing
        // ServiceFollowing key means following, matching the field default.
        offered = tag.m_128471_("ServiceOffered") || isPeaceful();
        following = !tag.m_128441_("ServiceFollowing") || tag.m_128471_("ServiceFollowing");
        // endCombat and the friendly tag reapply what a live acceptance set, since those effects
        // are not stored directly.
        if (isPeaceful()) endCombat();
        bossEvent.m_8321_(!isPeaceful());
        if (isAcquaintance()) m_20049_("galdetra:friendly_npc");
    }

    /**
     * A red progress bar shown to players tracking the entity; its visibility follows isPeaceful
     * in the AI step.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.orochimaru"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    private int nextJutsu;
    private LivingEntity boundTarget;
    private int bindingTicks;

    public OrochimaruEntity(EntityType<? extends OrochimaruEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_21559_(false);
        f_21364_ = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These are the base attributes; the 150 max health is what the one-fifth offer threshold
        // is measured against.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 150D).m_22268_(Attributes.f_22279_, 0.34D).m_22268_(Attributes.f_22277_, 48D).m_22268_(Attributes.f_22281_, 6D).m_22268_(Attributes.f_22283_, 4D).m_22268_(Attributes.f_22284_, 6D).m_22268_(Attributes.f_22278_, 0.25D);
    }

    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Fires every 80 ticks within 12 blocks at speed 1.1, and each shot goes through m_6504_.
        f_21345_.m_25352_(2, new RangedAttackGoal(this, 1.1D, 80, 12F));
        // Walks towards the invaded village while there is no target
        f_21345_.m_25352_(4, new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE)); }
            // Runs only while a centre is set, there is no target and the boss is more than 3
            // blocks from it.
            @Override public boolean m_8036_() { return invasionCenter != null && m_5448_() == null && !invasionCenter.m_203195_(m_20182_(), 3D); }
            // Re-paths when navigation is done or once every 20 ticks, aiming at the block's
            // centre.
            @Override public void m_8037_() { if (m_21573_().m_26571_() || f_19797_ % 20 == 0) m_21573_().m_26519_(invasionCenter.m_123341_() + 0.5D, invasionCenter.m_123342_(), invasionCenter.m_123343_() + 0.5D, 1D); }
            @Override public void m_8041_() { m_21573_().m_26573_(); }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D) {
            // Random wandering is disabled while peaceful.
            @Override public boolean m_8036_() { return !isPeaceful() && super.m_8036_(); }
            @Override public boolean m_8045_() { return !isPeaceful() && super.m_8045_(); }
        });
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Golems and villagers are only targeted while invading.
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false, target -> isVillageInvader()));
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Villager.class, 10, true, false, target -> isVillageInvader()));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override public void m_8107_() {
        if (!m_9236_().f_46443_ && isAcquaintance()) {
            // An employed boss refreshes its goals on every server tick, before the inherited AI
            // step runs.
            SasukeCompanions.updateGoals(this, f_21345_, f_21346_);
            NpcBossQuests.releaseBefriendedTarget(this);
        }
        super.m_8107_();
        if (m_9236_().f_46443_) return;
        // Also covers a boss that targets a player without having been hit by one.
        if (!offered && m_5448_() instanceof Player player) offerService(player);
        bossEvent.m_8321_(!isPeaceful());
        if (isNegotiating()) {
            // Cleared every tick in case a goal set a target during the step.
            m_6710_(null);
            m_6703_(null);
        }
        if (boundTarget != null) {
            // Post-decrement: with bindingTicks at 60, the check sees 60, the field becomes 59 and
            // bindSnakes gets 1 as the elapsed count. Binding ends when the boss dies, the counter
            // runs out or bindSnakes returns false.
            if (!m_6084_() || bindingTicks-- <= 0 || !OrochimaruJutsus.bindSnakes(this, boundTarget, 60 - bindingTicks)) {
                boundTarget = null;
                bindingTicks = 0;
            }
        }
        bossEvent.m_6456_(m_5446_());
        // Progress is the health fraction; for example, 75 of 150 shows the bar half full.
        bossEvent.m_142711_(m_21223_() / m_21233_());
    }

    /**
     * Players join and leave the boss bar as they start and stop tracking the entity.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); bossEvent.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); bossEvent.m_6539_(player); }

    @Override public void m_6504_(LivingEntity target, float power) {
        // The power value is unused; attacks go to NpcSupplementalJutsus after the same targeting
        // filter.
        if (isNegotiating() || !m_6779_(target)) return;
        NpcSupplementalJutsus.tickCombat(this);
    }

    @Override protected void m_7472_(DamageSource source, int lootingLevel, boolean recentlyHit) {
        super.m_7472_(source, lootingLevel, recentlyHit);
        // A three-tomoe sharingan drops on every death in addition to normal loot.
        m_19998_(GaldeTra.THREE_TOMOE_SHARINGAN.get());
    }

    public static boolean checkOrochimaruSpawnRules(EntityType<? extends OrochimaruEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Spawns other than natural or chunk-generation spawns use the plain monster rules.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return Monster.m_219013_(type, level, reason, pos, random);
        // A natural spawn must sit exactly at the motion-blocking, leaf-ignoring surface height.
        // The later search box reaches 128 blocks in every direction from the spawn block.
        if (level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() != pos.m_123342_()) return false;
        // Natural spawns are rare and only when no other one is alive nearby
        return Monster.m_219013_(type, level, reason, pos, random) && random.m_188503_(5) == 0
                && level.m_6443_(OrochimaruEntity.class, new AABB(pos).m_82400_(128), LivingEntity::m_6084_).isEmpty();
    }
}
