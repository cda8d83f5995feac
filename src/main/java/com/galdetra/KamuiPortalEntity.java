/*
 * A stationary portal that pulls entities in and sends them away on the server, and only spawns
 * swirling particles on the client. It has two modes, chosen by whether a destination dimension is
 * set. Without one, it pulls entities within a radius toward its centre and sends those that reach
 * it to Kamui. With one, it works as a fixed-area gateway: entities that walk into it go to that
 * dimension, with a per-entity retry delay. The destination also sets a synced flag so clients
 * know the mode, and it is saved with the remaining lifetime. The portal removes itself when its
 * lifetime runs out or its destination stops being accepted.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public class KamuiPortalEntity extends Entity {
    /**
     * Starting value of remainingLife, which drops by one on each server tick, so the portal lasts
     * 200 ticks, 10 seconds at 20 ticks per second.
     */
    public static final int LIFETIME_TICKS = 200;
    /**
     * How far the bounding box is grown for pull mode; pull strength falls from 0.225 at distance
     * 0 to 0.035 at this distance.
     */
    private static final double PULL_RADIUS = 6.0;
    /**
     * Centre-to-centre distance at or under which pull mode teleports an entity instead of pulling
     * it.
     */
    private static final double TELEPORT_RADIUS = 0.48;
    /**
     * Amount the bounding box is grown on every side to form the destination-mode entry area.
     */
    private static final double RINNEGAN_PORTAL_RADIUS = 1.5;
    /**
     * Synced flag that tells clients whether a destination is set; only setDestination and load
     * write it.
     */
    private static final EntityDataAccessor<Boolean> RINNEGAN_PORTAL =
            SynchedEntityData.m_135353_(KamuiPortalEntity.class, EntityDataSerializers.f_135035_);

    private int remainingLife = LIFETIME_TICKS;
    /**
     * Target dimension; null means pull mode, which sends entities to Kamui.
     */
    private ResourceKey<Level> destination;
    /**
     * UUIDs found inside the entry area on the first destination-mode scan; they are not
     * teleported until they have left, and retainAll forgets them once they are out.
     */
    private final Set<UUID> rinneganInitialOccupants = new HashSet<>();
    /**
     * Earliest tick count at which each entity inside the area may be teleported again.
     */
    private final Map<UUID, Integer> rinneganNextAttempt = new HashMap<>();
    /**
     * Set after the first destination-mode scan, so later scans stop adding to the
     * initial-occupants set.
     */
    private boolean rinneganOccupantsCaptured;

    public KamuiPortalEntity(EntityType<? extends KamuiPortalEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Defaults to false, so a new portal stays in pull mode until setDestination or load sets
        // it.
        this.f_19804_.m_135372_(RINNEGAN_PORTAL, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Zeroes motion every tick so the portal never drifts.
        this.m_20256_(Vec3.f_82478_);
        // On about half the client ticks, one particle appears at a random angle on a ring of
        // radius 0.65 to 1.3, within ±0.6 of centre height, moving inward at 0.08.
        if (this.m_9236_().f_46443_) {
            if (this.f_19796_.m_188499_()) {
                double angle = this.f_19796_.m_188500_() * Math.PI * 2;
                double radius = 0.65 + this.f_19796_.m_188500_() * 0.65;
                this.m_9236_().m_7106_(ParticleTypes.f_123789_,
                        this.m_20185_() + Math.cos(angle) * radius,
                        this.m_20186_() + (this.f_19796_.m_188500_() - 0.5) * 1.2,
                        this.m_20189_() + Math.sin(angle) * radius,
                        -Math.cos(angle) * 0.08, 0, -Math.sin(angle) * 0.08);
            }
            return;
        }

        // A destination that SasukeRinneganEvents no longer accepts ends the portal at once,
        // before the lifetime check.
        if (this.destination != null && !SasukeRinneganEvents.isPortalDestination(this.destination)) {
            this.m_146870_();
            return;
        }
        // Pre-decrement: starting from 200, the portal ends on its 200th server tick with a
        // 35-particle burst.
        if (--this.remainingLife <= 0) {
            ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123760_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 35, 0.45, 0.45, 0.45, 0.15);
            this.m_146870_();
            return;
        }

        if (this.isRinneganPortal()) {
            AABB portalArea = this.rinneganEntryArea();
            // Part entities pass canPull through their parent and are then resolved to that
            // parent, so a multipart creature is tracked under one UUID.
            List<Entity> capturedEntities = this.m_9236_().m_6249_(this, portalArea, this::canPull);
            Set<UUID> currentlyInside = new HashSet<>();
            // Entities already standing in the portal on its first tick are skipped until they leave it.
            for (Entity captured : capturedEntities) {
                Entity target = portalTarget(captured);
                currentlyInside.add(target.m_20148_());
                // On the first scan, entities are only recorded, never teleported.
                if (!this.rinneganOccupantsCaptured) {
                    this.rinneganInitialOccupants.add(target.m_20148_());
                } else if (!this.rinneganInitialOccupants.contains(target.m_20148_())
                        && !GreenPerfectCube.separates(this, target)
                        && this.f_19797_ >= this.rinneganNextAttempt.getOrDefault(target.m_20148_(), 0)) {
                    // The next attempt is set 40 ticks ahead before teleporting, so an entity
                    // still inside afterwards is not resent every tick.
                    this.rinneganNextAttempt.put(target.m_20148_(), this.f_19797_ + 40);
                    SasukeRinneganEvents.teleportEntityThroughPortal(target, this.destination);
                }
            }
            this.rinneganOccupantsCaptured = true;
            // Initial occupants that have left are forgotten, so if they walk back in later they
            // are teleported.
            this.rinneganInitialOccupants.retainAll(currentlyInside);
            // Cooldowns of absent entities are dropped, so an entity that leaves and re-enters has
            // no delay.
            this.rinneganNextAttempt.keySet().retainAll(currentlyInside);
            if (this.f_19797_ % 30 == 0) {
                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12286_, SoundSource.PLAYERS, 0.7f, 0.8f);
            }
            return;
        }

        // Pull mode searches the bounding box grown by 6 in every direction.
        AABB area = this.m_20191_().m_82400_(PULL_RADIUS);
        for (Entity captured : this.m_9236_().m_6249_(this, area, this::canPull)) {
            Entity target = portalTarget(captured);
            // Points from the target's centre to the portal's centre, so the normalized vector
            // pulls inward.
            Vec3 offset = this.m_20191_().m_82399_().m_82546_(target.m_20191_().m_82399_());
            double distance = offset.m_82553_();
            // Bonded friendly NPCs are sent at once from anywhere in the search box instead of
            // being pulled.
            if (distance <= TELEPORT_RADIUS || isBondedShindoNpc(target)) {
                if (this.destination == null) {
                    SharinganEvents.teleportEntityToKamui(target);
                } else {
                    SasukeRinneganEvents.teleportEntityThroughPortal(target, this.destination);
                }
            } else {
                // Linear falloff: at distance 3, strength is 0.035 + 0.19 × 0.5 = 0.13; beyond 6
                // it is clamped to 0.035.
                double strength = 0.035 + 0.19 * (1.0 - Math.min(distance, PULL_RADIUS) / PULL_RADIUS);
                Vec3 pull = offset.m_82541_().m_82490_(strength);
                // Keeps 78% of the target's current velocity before adding the pull, which damps
                // overshoot around the centre.
                target.m_20256_(target.m_20184_().m_82490_(0.78).m_82549_(pull));
                target.f_19864_ = true;
            }
        }
        if (this.f_19797_ % 30 == 0) {
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12286_, SoundSource.PLAYERS, 0.55f, 0.55f);
        }
    }

    /**
     * Bounding box grown by 1.5 on every side.
     */
    AABB rinneganEntryArea() {
        return this.m_20191_().m_82400_(RINNEGAN_PORTAL_RADIUS);
    }

    /**
     * Tests the parent of a part entity, so a multipart creature is judged as a whole; rejects
     * other portals of this entity type, so portals never pull each other.
     */
    private boolean canPull(Entity entity) {
        Entity target = portalTarget(entity);
        return target.m_6084_() && target.m_6072_()
                && !(target instanceof Player player && player.m_5833_())
                && !target.m_6095_().equals(GaldeTra.KAMUI_PORTAL.get());
    }

    /**
     * Maps a Forge part entity to its parent, so teleports and pulls act on the whole creature.
     */
    private static Entity portalTarget(Entity entity) {
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    /**
     * True only for a TamableAnimal that passes m_21824_ and that ShindoNpcRelations reports as
     * friendly.
     */
    private static boolean isBondedShindoNpc(Entity entity) {
        return entity instanceof TamableAnimal npc && npc.m_21824_()
                && ShindoNpcRelations.isFriendlyNpc(npc);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // A missing RemainingLife gives a full lifetime and a missing Destination gives pull mode;
        // the synced flag is then set to match.
        this.remainingLife = tag.m_128441_("RemainingLife") ? tag.m_128451_("RemainingLife") : LIFETIME_TICKS;
        ResourceLocation id = tag.m_128441_("Destination") ? ResourceLocation.m_135820_(tag.m_128461_("Destination")) : null;
        this.destination = id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
        this.f_19804_.m_135381_(RINNEGAN_PORTAL, this.destination != null);
    }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("RemainingLife", this.remainingLife);
        // Written only when set, so a reloaded pull-mode portal reads back a null destination.
        if (this.destination != null) tag.m_128359_("Destination", this.destination.m_135782_().toString());
    }

    public void setDestination(ResourceKey<Level> destination) {
        // Keeps the synced flag equal to destination != null, the same rule load follows.
        this.destination = destination;
        this.f_19804_.m_135381_(RINNEGAN_PORTAL, destination != null);
    }

    public boolean isRinneganPortal() {
        return this.f_19804_.m_135370_(RINNEGAN_PORTAL);
    }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
}
