/*
 * Persists the UUIDs of mobs currently invading a village as one saved-data record for the whole
 * server. Event handlers keep the set in step: living ticks add or drop an invader by its current
 * state, a death credits a player with village allegiance before dropping it, and leaving a level
 * drops or keeps it depending on the removal reason. VillageInvasionEvents checks
 * hasActiveInvasion before starting another invasion.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class VillageInvasionState extends SavedData {
    /**
     * UUIDs of tracked invaders, written as int-array tags under "Invaders".
     */
    private final Set<UUID> invaders = new HashSet<>();

    // Stored in the overworld so there is one shared state for all dimensions.
    public static VillageInvasionState get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                VillageInvasionState::load, VillageInvasionState::new, "galdetra_active_invasions");
    }

    static VillageInvasionState load(CompoundTag tag) {
        VillageInvasionState state = new VillageInvasionState();
        // Each entry is read back into a UUID with NbtUtils; load and m_7176_ must agree on the
        // "Invaders" key and the int-array tag type.
        for (Tag entry : tag.m_128437_("Invaders", Tag.TAG_INT_ARRAY)) state.invaders.add(NbtUtils.m_129233_(entry));
        return state;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        invaders.forEach(id -> entries.add(NbtUtils.m_129226_(id)));
        tag.m_128365_("Invaders", entries);
        return tag;
    }

    /**
     * A non-empty set answers at once; an empty one triggers a scan of every entity in every
     * server level, tracking living invaders, so invaders missing from the set are picked up
     * before answering.
     */
    public boolean hasActiveInvasion(MinecraftServer server) {
        if (!invaders.isEmpty()) return true;
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_()) track(entity);
        return !invaders.isEmpty();
    }

    void track(Entity entity) {
        // Adds only living entities that are currently invading; m_77762_ runs only when the UUID
        // was new, so repeated ticks trigger no further calls.
        if (entity instanceof LivingEntity living && living.m_6084_()
                && entity instanceof VillageInvader invader && invader.isVillageInvader() && invaders.add(entity.m_20148_()))
            m_77762_();
    }

    void release(Entity entity) {
        // m_77762_ runs only when the UUID was actually present.
        if (invaders.remove(entity.m_20148_())) m_77762_();
    }

    @SubscribeEvent
    public static void tickInvader(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof VillageInvader invader && event.getEntity().m_9236_() instanceof ServerLevel level) {
            if (invader.isVillageInvader()) get(level).track(event.getEntity());
            else get(level).release(event.getEntity());
        }
    }

    /**
     * LOWEST priority runs after the other handlers, so a death canceled by any of them is ignored
     * and the invader stays tracked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void invaderDied(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof VillageInvader invader)
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (invader.isVillageInvader() && invader.getInvasionCenter() != null) {
            // Credit the player behind the kill, including companions and pets.
            Entity credited = event.getSource().m_7639_();
            if (SasukeCompanions.isCompanion(credited)) credited = SasukeCompanions.owner(credited);
            else if (credited instanceof TamableAnimal pet) credited = pet.m_269323_();
            // If neither the source entity nor its companion or pet owner is a ServerPlayer,
            // credit falls back to m_21232_() of the dying entity; the credited player earns 4
            // allegiance at the village of the invasion center.
            if (!(credited instanceof ServerPlayer)) credited = event.getEntity().m_21232_();
            if (credited instanceof ServerPlayer defender)
                VillageAllegiance.earn(defender, VillageAllegiance.at(level, invader.getInvasionCenter()), 4);
        }
        get(level).release(event.getEntity());
    }

    @SubscribeEvent
    public static void invaderLeft(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof VillageInvader) || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        Entity.RemovalReason reason = entity.m_146911_();
        // A removal reason with m_146965_() true drops the UUID; any other departure, including a
        // null reason, keeps or adds it.
        if (reason != null && reason.m_146965_()) get(level).release(entity);
        else get(level).track(entity);
    }
}
