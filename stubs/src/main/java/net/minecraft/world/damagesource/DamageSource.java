// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageSource, as the mod uses it. Not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }
    public boolean m_19360_() { return causingEntity != directEntity; }
    public boolean isIndirect() { return m_19360_(); }
    public Entity m_7640_() { return directEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Entity m_7639_() { return causingEntity; }
    public Entity getEntity() { return causingEntity; }
    public String m_19385_() { return type.m_203334_().msgId(); }
    public String getMsgId() { return m_19385_(); }
    /**
     * With an entity, this stub always uses the ".player" key. Minecraft uses the bare key there,
     * or ".item" when the attacker's held item has a custom name. It keeps ".player" for the case
     * with no entity, when the victim has a kill credit.
     */
    public Component m_6157_(LivingEntity killed) {
        String id = "death.attack." + m_19385_();
        Entity e = causingEntity == null ? directEntity : causingEntity;
        return e == null ? Component.m_237110_(id, killed.m_5446_()) : Component.m_237110_(id + ".player", killed.m_5446_(), e.m_5446_());
    }
    public float m_19377_() { return type.m_203334_().exhaustion(); }
    public boolean m_269014_() { return causingEntity instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35937_; }
    public Vec3 m_7270_() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.m_20182_() : null; }
    public Vec3 m_269181_() { return damageSourcePosition; }
    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }
    public boolean is(TagKey<DamageType> tag) { return m_269533_(tag); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }
    public boolean is(ResourceKey<DamageType> key) { return m_276093_(key); }
    public DamageType m_269415_() { return type.m_203334_(); }
    public DamageType type() { return m_269415_(); }
    public Holder<DamageType> m_269150_() { return type; }
    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
