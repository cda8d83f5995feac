// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EntityType, as the mod uses it. Not the real class.
// Creates entities through its factory and knows its category and dimensions; the vanilla ones are registered under their ids as the game does.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Registers a few vanilla types with only category, size and some flags; the game's own
 * registrations also set tracking ranges and update intervals, which here stay at the builder
 * defaults of 5 and 3 unless set.
 */
public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    public interface EntityFactory<T extends Entity> { T m_20721_(EntityType<T> type, Level level); }

    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20698_().m_20699_(0.0F, 0.0F));
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> f_20496_ = register("wither", Builder.<net.minecraft.world.entity.boss.wither.WitherBoss>m_20704_(net.minecraft.world.entity.boss.wither.WitherBoss::new, MobCategory.MONSTER).m_20719_().m_20699_(0.9F, 3.5F));
    public static final EntityType<net.minecraft.world.entity.animal.Cat> f_20553_ = register("cat", Builder.<net.minecraft.world.entity.animal.Cat>m_20704_(net.minecraft.world.entity.animal.Cat::new, MobCategory.CREATURE).m_20699_(0.6F, 0.7F));
    /**
     * Uses a factory that returns null, so creating an elder guardian gives null here, while the
     * game's type builds an ElderGuardian.
     */
    public static final EntityType<Entity> f_20563_ = register("elder_guardian", Builder.m_20710_(MobCategory.MONSTER).m_20699_(1.9975F, 1.9975F));
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> f_20565_ = register("ender_dragon", Builder.<net.minecraft.world.entity.boss.enderdragon.EnderDragon>m_20704_(net.minecraft.world.entity.boss.enderdragon.EnderDragon::new, MobCategory.MONSTER).m_20719_().m_20699_(16.0F, 8.0F));
    public static final EntityType<net.minecraft.world.entity.projectile.EvokerFangs> f_20569_ = register("evoker_fangs", Builder.<net.minecraft.world.entity.projectile.EvokerFangs>m_20704_(net.minecraft.world.entity.projectile.EvokerFangs::new, MobCategory.MISC).m_20699_(0.5F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.monster.warden.Warden> f_217015_ = register("warden", Builder.<net.minecraft.world.entity.monster.warden.Warden>m_20704_(net.minecraft.world.entity.monster.warden.Warden::new, MobCategory.MONSTER).m_20699_(0.9F, 2.9F).m_20719_());
    public static final EntityType<Display.BlockDisplay> f_268573_ = register("block_display", Builder.<Display.BlockDisplay>m_20704_(Display.BlockDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<net.minecraft.world.entity.projectile.WitherSkull> f_20498_ = register("wither_skull", Builder.<net.minecraft.world.entity.projectile.WitherSkull>m_20704_(net.minecraft.world.entity.projectile.WitherSkull::new, MobCategory.MISC).m_20699_(0.3125F, 0.3125F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item", Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> f_20492_ = register("villager", Builder.<net.minecraft.world.entity.npc.Villager>m_20704_(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20702_(10));
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = register("player", Builder.<net.minecraft.world.entity.player.Player>m_20710_(MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F));

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return net.minecraft.core.Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation(id), builder.m_20712_(id));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final int clientTrackingRange, updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune, EntityDimensions dimensions, int trackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.serialize = serialize; this.summon = summon; this.fireImmune = fireImmune;
        this.dimensions = dimensions; this.clientTrackingRange = trackingRange; this.updateInterval = updateInterval;
    }

    public T m_20615_(Level level) { return factory.m_20721_(this, level); }
    public T create(Level level) { return m_20615_(level); }
    public T m_262451_(ServerLevel level, CompoundTag tag, Consumer<T> configure, BlockPos pos, MobSpawnType reason, boolean alignToSurface, boolean invertY) {
        T e = m_20615_(level);
        if (e == null) return null;
        // Merges EntityTag with no permission check; the game skips this merge for operator-only
        // entities unless an operator player is given.
        if (tag != null && tag.m_128441_("EntityTag")) {
            java.util.UUID id = e.m_20148_(); CompoundTag saved = e.m_20240_(new CompoundTag());
            saved.m_128391_(tag.m_128469_("EntityTag")); e.m_20258_(saved); e.m_20084_(id);
        }
        // Ignores invertY and adds a flat 1 for alignToSurface, where the game measures the
        // collision shapes below; the yaw also stays in 0 to 360, where the game wraps it to -180
        // to 180.
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + (alignToSurface ? 1 : 0), pos.m_123343_() + 0.5, e.m_217043_().m_188501_() * 360.0F, 0.0F);
        if (e instanceof Mob mob) {
            mob.f_20885_ = mob.m_146908_(); mob.f_20883_ = mob.m_146908_();
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()), reason, null, tag);
        }
        if (configure != null) configure.accept(e);
        return e;
    }
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        // The game's three-argument spawn passes false for alignToSurface and adds the entity
        // together with its passengers.
        T e = m_262451_(level, null, null, pos, reason, true, false);
        if (e != null) level.m_47205_(e);
        return e;
    }
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> type.m_20615_(level)).map(e -> { e.m_20258_(tag); return e; });
    }
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        Entity e = m_20642_(tag, level).map(onLoad).orElse(null);
        if (e != null && tag.m_128425_("Passengers", 9)) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < list.size(); i++) { Entity p = m_20645_(list.m_128728_(i), level, onLoad); if (p != null) p.m_7998_(e, true); }
        }
        return e;
    }
    public static Optional<EntityType<?>> m_20632_(String id) { return BuiltInRegistries.f_256780_.m_6612_(ResourceLocation.m_135820_(id)); }
    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    public MobCategory m_20674_() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public float m_20678_() { return dimensions.f_20377_; }
    public float m_20679_() { return dimensions.f_20378_; }
    public boolean m_20584_() { return serialize; }
    public boolean m_20654_() { return summon; }
    public boolean m_20672_() { return fireImmune; }
    public int m_20681_() { return clientTrackingRange; }
    public int m_20682_() { return updateInterval; }
    public String m_20675_() {
        if (descriptionId == null) { ResourceLocation key = m_20613_(this); descriptionId = key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.'); }
        return descriptionId;
    }
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }
    @SuppressWarnings("unchecked")
    public T m_141992_(Entity e) { return e != null && e.m_6095_() == this ? (T) e : null; }
    public Class<? extends Entity> m_142225_() { return Entity.class; }
    @Override public String toString() { return m_20675_(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true, summon = true, fireImmune;
        private int clientTrackingRange = 5, updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return m_20704_(factory, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>((type, level) -> null, category); }
        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; }
        public Builder<T> sized(float width, float height) { return m_20699_(width, height); }
        public Builder<T> m_20698_() { serialize = false; return this; }
        public Builder<T> m_20716_() { summon = false; return this; }
        public Builder<T> m_20719_() { fireImmune = true; return this; }
        public Builder<T> m_20702_(int range) { clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }
        public Builder<T> setTrackingRange(int range) { return m_20702_(range); }
        public Builder<T> setUpdateInterval(int interval) { return m_20717_(interval); }
        /**
         * Ignores its argument, while Forge stores it.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean v) { return this; }
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval); }
        public EntityType<T> build(String id) { return m_20712_(id); }
    }
}
