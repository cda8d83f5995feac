// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.LivingEntity, as the mod uses it. Not the real class.
// Keeps health, absorption, effects, equipment and hands, attributes with modifiers, last hurt by, and death.
// hurt posts Forge's LivingAttackEvent, LivingHurtEvent and LivingDamageEvent before health changes; die posts LivingDeathEvent.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.*;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final ItemStack[] hands = { ItemStack.f_41583_, ItemStack.f_41583_ };
    private final ItemStack[] armor = { ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_ };
    private float health, absorption, lastHurt;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    protected Player f_20888_; // lastHurtByPlayer
    protected int f_20889_; // lastHurtByPlayerTime
    protected boolean f_20890_; // dead
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private final Map<EquipmentSlot, ItemStack> wornLastTick = new EnumMap<>(EquipmentSlot.class);
    private boolean fallFlying, sleeping;
    public float f_20883_, f_20884_, f_20885_, f_20886_; // yBodyRot, yBodyRotO, yHeadRot, yHeadRotO
    public int f_20916_, f_20917_, f_20919_; // hurtTime, hurtDuration, deathTime
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza
    public boolean f_20911_; // swinging
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND; // swingingArm
    public int f_20913_; // swingTime
    public float f_20921_, f_20920_; // attackAnim, oAttackAnim
    protected boolean f_20899_; // jumping
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
    }
    @Override protected void m_8097_() {}

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }
    public static AttributeSupplier.Builder createLivingAttributes() { return m_21183_(); }

    // attributes
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public double getAttributeValue(Attribute attribute) { return m_21133_(attribute); }
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    // health
    public float m_21223_() { return health; }
    public float getHealth() { return health; }
    public void m_21153_(float value) { this.health = Math.max(0.0F, Math.min(value, m_21233_())); }
    public void setHealth(float value) { m_21153_(value); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public float getMaxHealth() { return m_21233_(); }
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        float h = m_21223_();
        if (h > 0.0F && amount > 0.0F) m_21153_(h + amount);
    }
    public void heal(float amount) { m_5634_(amount); }
    public float m_6103_() { return absorption; }
    public void m_7911_(float amount) { absorption = Math.max(0.0F, amount); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
    public boolean m_21222_() { return m_6336_() == MobType.f_21641_; }
    public MobType m_6336_() { return MobType.f_21640_; }
    public boolean m_6126_() { return m_6040_(); }
    public boolean m_6040_() { return false; }
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public boolean m_6162_() { return false; }
    public boolean m_5803_() { return sleeping; }
    public void setSleeping(boolean v) { sleeping = v; }
    public boolean m_21255_() { return fallFlying; }
    public boolean m_21209_() { return false; }
    public float m_5686_(float partial) { return 0.0F; }
    public void m_7938_(Entity taken, int count) {}
    public void m_21053_(ItemEntity item) {}
    public boolean m_6067_() { return m_6084_() && !m_5833_(); }
    public boolean m_5801_() { return true; }
    /**
     * Blocking starts at once here, while the game counts a shield as blocking only after five
     * ticks of use.
     */
    public boolean m_21254_() { return m_6117_() && useItem.m_41780_() == net.minecraft.world.item.UseAnim.BLOCK; }
    protected float m_6121_() { return 1.0F; }
    public float m_6100_() { return 1.0F; }

    // damage
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        boolean full = true;
        // Every source is held back by the cooldown here, and a raised shield never blocks the
        // hit; the game lets damage tagged to bypass the cooldown through and checks for a
        // blocking shield first.
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount; full = false;
        } else {
            lastHurt = amount; f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10; f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living) m_6703_(living);
            if (attacker instanceof Player p) { f_20889_ = 100; f_20888_ = p; }
        }
        if (full) {
            f_19864_ = true;
            Entity direct = source.m_7640_();
            if (direct != null) {
                double dx = direct.m_20185_() - m_20185_(), dz = direct.m_20189_() - m_20189_();
                if (dx * dx + dz * dz >= 1.0E-8) m_147240_(0.4, dx, dz);
            }
        }
        // Death follows at zero health with no totem check here, whereas the game first lets a
        // held totem of undying save the entity.
        if (m_21224_()) m_6667_(source);
        return true;
    }
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        // Armor here only lowers the amount; in the game this step also damages the worn armor,
        // and the next step applies enchantment protection, which this stub leaves out.
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float absorbed = Math.min(absorption, amount);
        m_7911_(absorption - absorbed);
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0.0F) m_21153_(m_21223_() - amount);
    }
    protected float m_21161_(DamageSource source, float amount) {
        if (bypassesAll(source)) return amount;
        float armor = m_21230_(), toughness = (float) m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(0.0F, Math.min(20.0F, armor - amount / f));
        return amount * (1.0F - Math.max(armor / 5.0F, g) / 25.0F);
    }
    protected float m_6515_(DamageSource source, float amount) {
        if (bypassesAll(source)) return amount;
        MobEffectInstance res = m_21124_(net.minecraft.world.effect.MobEffects.f_19606_);
        if (res != null) amount = Math.max(amount * (25 - (res.m_19564_() + 1) * 5) / 25.0F, 0.0F);
        return amount;
    }
    private static boolean bypassesAll(DamageSource s) { return s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_) || s.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_286979_); }
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        Entity killer = source.m_7639_();
        f_20890_ = true;
        // Kill score goes to the source's entity here; the game awards it to the entity m_21232_
        // returns.
        if (killer != null) killer.m_5993_(this, 0, source);
        if (killer != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel s) killer.m_214076_(s, this);
        if (m_5803_()) sleeping = false;
        if (!m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }
    protected void m_6668_(DamageSource source) {
        Collection<ItemEntity> drops = new ArrayList<>();
        boolean recent = f_20889_ > 0;
        captureDrops(drops);
        // Looting is always 0 here and no loot table is rolled; the game gets looting through
        // Forge and drops from the loot table when the mob-loot game rule allows.
        m_7472_(source, 0, recent);
        m_5907_();
        captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recent))) for (ItemEntity item : drops) m_9236_().m_7967_(item);
        if (recent && f_20888_ != null) { // dropExperience, through Forge's event; the orbs' pickup is the killer's gain here
            LivingExperienceDropEvent xp = new LivingExperienceDropEvent(this, f_20888_, m_213860_());
            if (!MinecraftForge.EVENT_BUS.post(xp) && xp.getDroppedExperience() > 0) f_20888_.m_6756_(xp.getDroppedExperience());
        }
    }
    public int m_213860_() { return 0; } // getExperienceReward
    protected void m_5907_() {} // dropEquipment
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {}
    /**
     * The client removes the corpse here too once deathTime reaches 20; the game removes it only
     * on the server.
     */
    protected void m_6153_() { if (++f_20919_ >= 20 && !m_213877_()) { m_9236_().m_7605_(this, (byte) 60); m_142687_(RemovalReason.KILLED); } }
    @Override protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump Boost does not lower fall damage here; in the game its amplifier plus one comes off
        // the distance before the 3-block allowance.
        int dmg = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (dmg <= 0) return false;
        m_6469_(source, dmg);
        return true;
    }
    public void m_147240_(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted here; with Forge, the game lets handlers change or
        // cancel the knockback before this scaling.
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        f_19812_ = true;
        Vec3 v = m_20184_(), d = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2.0 - d.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_, v.f_82481_ / 2.0 - d.f_82481_);
    }
    public void knockback(double strength, double x, double z) { m_147240_(strength, x, z); }

    // last hurt by / last hurt
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public void m_6703_(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = f_19797_; }
    public void m_6598_(Player player) { f_20888_ = player; f_20889_ = f_19797_; }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public void m_21335_(Entity e) { lastHurtMob = e instanceof LivingEntity l ? l : null; lastHurtMobTimestamp = f_19797_; }
    public LivingEntity m_21232_() { return f_20888_ != null ? f_20888_ : lastHurtByMob; }
    @Override public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_()), to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82557_(from) > 128.0 * 128.0) return false;
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    /**
     * The game also refuses player targets on Peaceful difficulty; this stub has no such check.
     */
    public boolean m_6779_(LivingEntity target) { return !(target instanceof Player p && p.m_5833_()) && target.m_6084_(); }
    public boolean m_7327_(Entity target) { m_21335_(target); return false; }

    // effects
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Collection<MobEffectInstance> getActiveEffects() { return m_21220_(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_21023_(MobEffect e) { return activeEffects.containsKey(e); }
    public boolean hasEffect(MobEffect e) { return m_21023_(e); }
    public MobEffectInstance m_21124_(MobEffect e) { return activeEffects.get(e); }
    public MobEffectInstance getEffect(MobEffect e) { return m_21124_(e); }
    public boolean m_7292_(MobEffectInstance e) { return m_147207_(e, null); }
    public boolean addEffect(MobEffectInstance e) { return m_7292_(e); }
    public boolean m_147207_(MobEffectInstance e, Entity source) {
        if (!m_7301_(e)) return false;
        MobEffectInstance old = activeEffects.get(e.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, e));
        if (old == null) { activeEffects.put(e.m_19544_(), e); m_147190_(e, source); return true; }
        if (old.m_19558_(e)) { m_141973_(old, true, source); return true; }
        return false;
    }
    public boolean m_7301_(MobEffectInstance e) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, e);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        return !(m_6336_() == MobType.f_21641_ && (e.m_19544_() == net.minecraft.world.effect.MobEffects.f_19605_ || e.m_19544_() == net.minecraft.world.effect.MobEffects.f_19614_));
    }
    public boolean m_21195_(MobEffect e) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, e))) return false;
        MobEffectInstance removed = activeEffects.remove(e);
        if (removed == null) return false;
        m_7285_(removed); return true;
    }
    public boolean removeEffect(MobEffect e) { return m_21195_(e); }
    /** forceAddEffect: the instance takes its effect's place, as the client's copy takes what the server sends (its added or updated hook runs). */
    public void m_147215_(MobEffectInstance e, Entity source) {
        if (!m_7301_(e)) return;
        MobEffectInstance old = activeEffects.put(e.m_19544_(), e);
        if (old == null) m_147190_(e, source); else m_141973_(e, true, source);
    }
    /** removeEffectNoUpdate: the effect is taken off with no event or hook, as the client's copy drops what the server took off. */
    public MobEffectInstance m_6234_(MobEffect e) { return activeEffects.remove(e); }
    public boolean m_21219_() {
        boolean any = false;
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, i))) continue;
            activeEffects.remove(i.m_19544_()); m_7285_(i); any = true;
        }
        return any;
    }
    protected void m_147190_(MobEffectInstance e, Entity source) { if (!m_9236_().f_46443_) e.m_19544_().m_6385_(this, attributes, e.m_19564_()); }
    protected void m_141973_(MobEffectInstance e, boolean reapply, Entity source) {
        if (reapply && !m_9236_().f_46443_) { e.m_19544_().m_6386_(this, attributes, e.m_19564_()); e.m_19544_().m_6385_(this, attributes, e.m_19564_()); }
    }
    protected void m_7285_(MobEffectInstance e) { if (!m_9236_().f_46443_) e.m_19544_().m_6386_(this, attributes, e.m_19564_()); }
    protected void m_21217_() {
        List<MobEffectInstance> ended = new ArrayList<>();
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            if (!i.m_19552_(this, () -> m_141973_(i, true, null)) && !m_9236_().f_46443_) ended.add(i);
        }
        for (MobEffectInstance i : ended) {
            if (activeEffects.get(i.m_19544_()) != i) continue;
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, i));
            activeEffects.remove(i.m_19544_()); m_7285_(i);
        }
    }

    // equipment and hands
    public ItemStack m_6844_(EquipmentSlot slot) { return slot.m_20743_() == EquipmentSlot.Type.HAND ? hands[slot.m_20749_()] : armor[slot.m_20749_()]; }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return m_6844_(slot); }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) hands[slot.m_20749_()] = stack; else armor[slot.m_20749_()] = stack;
    }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { m_8061_(slot, stack); }
    @Override public Iterable<ItemStack> m_6168_() { return Arrays.asList(armor); }
    public Iterable<ItemStack> m_6167_() { List<ItemStack> all = new ArrayList<>(Arrays.asList(hands)); all.addAll(Arrays.asList(armor)); return all; }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_21008_(hand, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    public boolean m_21055_(net.minecraft.world.item.Item item) { return m_21205_().m_150930_(item) || m_21206_().m_150930_(item); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public HumanoidArm getMainArm() { return m_5737_(); }
    public void m_21190_(InteractionHand hand) {}
    public void m_21166_(EquipmentSlot slot) {}
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
    public void swing(InteractionHand hand) { m_6674_(hand); }
    /**
     * The send flag is ignored, so no swing animation goes out to other players as it does from
     * the server in the game, and a swing never restarts halfway as in the game.
     */
    public void m_21011_(InteractionHand hand, boolean send) { if (!f_20911_ || f_20913_ < 0) { f_20913_ = -1; f_20911_ = true; f_20912_ = hand; } }
    public float m_21324_(float partial) { float d = f_20921_ - f_20920_; if (d < 0.0F) d++; return f_20920_ + d * partial; }
    public boolean m_6117_() { return !useItem.m_41619_() && useItemRemaining > 0; }
    public boolean isUsingItem() { return m_6117_(); }
    public ItemStack m_21211_() { return useItem; }
    public ItemStack getUseItem() { return useItem; }
    public int m_21212_() { return useItemRemaining; }
    public InteractionHand m_7655_() { return usedHand; }
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        // Forge's item-use start event, which the game posts so handlers can change or cancel the
        // duration, is not posted here.
        useItem = stack; usedHand = hand; useItemRemaining = stack.m_41779_();
    }
    public void m_5810_() { if (!useItem.m_41619_()) useItem.m_41674_(m_9236_(), this, useItemRemaining); m_5184_(); }
    /** eat: the food's effects, each by its chance, then the stack is used up (unless the eater is a creative player). */
    public ItemStack m_5584_(Level level, ItemStack food) {
        if (food.m_41720_().m_41473_() == null) return food;
        // The food's own effect instance is added here; the game adds a fresh copy for each meal.
        if (!level.f_46443_) for (var effect : food.m_41720_().m_41473_().m_38749_()) if (f_19796_.m_188501_() < effect.getSecond()) m_7292_(effect.getFirst());
        if (!(this instanceof net.minecraft.world.entity.player.Player p && p.m_7500_())) food.m_41774_(1);
        return food;
    }
    public void m_5184_() { useItem = ItemStack.f_41583_; useItemRemaining = 0; }
    public void m_21253_() { m_5184_(); }
    public void stopUsingItem() { m_5184_(); }

    // movement and rotation
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float rot) { f_20885_ = rot; }
    @Override public void m_5618_(float rot) { f_20883_ = rot; }
    public void m_6862_(boolean jumping) { f_20899_ = jumping; }
    protected void m_6135_() {
        Vec3 v = m_20184_();
        // The jump is a fixed 0.42 upward here; the game scales it by the block's jump factor and
        // adds Jump Boost and a forward push while sprinting.
        m_20334_(v.f_82479_, 0.42, v.f_82481_);
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }
    /** The input pushes the entity along its facing (by its speed on the ground, 0.02 in the air or a fluid; a player riding it as
     *  its controlling passenger steers it through the rider hooks), it moves by its motion with collisions, then gravity
     *  (slowed while it falls with slow falling) and friction. */
    public void m_7023_(Vec3 travel) {
        boolean fluid = m_20069_() || m_20077_();
        if (m_6084_() && m_6688_() instanceof Player rider) {
            Vec3 input = m_274312_(rider, travel);
            m_274498_(rider, input);
            m_7910_(m_245547_(rider));
            m_19920_(m_6113_(), input);
        } else m_19920_(fluid || !m_20096_() ? 0.02F : m_6113_(), travel);
        if (!m_20184_().equals(Vec3.f_82478_)) m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        boolean slowFalling = v.f_82480_ <= 0.0 && m_21023_(net.minecraft.world.effect.MobEffects.f_19591_); // slow falling: a pull of 0.01 for 0.08, no fall damage
        if (slowFalling) m_183634_();
        double gravity = m_20068_() ? 0.0 : fluid ? 0.02 : slowFalling ? 0.01 : 0.08;
        float friction = fluid ? 0.8F : m_20096_() ? 0.546F : 0.91F;
        m_20334_(v.f_82479_ * friction, (v.f_82480_ - gravity) * 0.98, v.f_82481_ * friction);
    }
    protected Vec3 m_274312_(Player rider, Vec3 input) { return input; }
    protected float m_245547_(Player rider) { return m_6113_(); }
    protected void m_274498_(Player rider, Vec3 travel) {}
    private float speed;
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public boolean m_6094_() { return m_6084_() && !m_5833_(); }
    public boolean m_6087_() { return !m_213877_(); }
    protected void m_7324_(Entity other) { other.m_7334_(this); }

    /** stopRiding: on the server a living entity steps off where its vehicle lets it down (getDismountLocationForPassenger). */
    @Override public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle != null && !m_9236_().f_46443_ && !m_213877_()) m_20219_(vehicle.m_7688_(this));
    }

    // ticking
    @Override public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0 && --f_20889_ == 0) f_20888_ = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (m_21224_()) m_6153_();
        m_21217_();
        // Gear swaps post no LivingEquipmentChangeEvent here and run on the client too; the game
        // with Forge posts the event and applies the modifiers only on the server.
        for (EquipmentSlot slot : EquipmentSlot.values()) { // what is worn or held lends its attribute modifiers, as the game applies them each tick
            ItemStack was = wornLastTick.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            if (ItemStack.m_41728_(was, now)) continue;
            if (!was.m_41619_()) attributes.m_22161_(was.m_41638_(slot));
            if (!now.m_41619_()) attributes.m_22178_(now.m_41638_(slot));
            wornLastTick.put(slot, now.m_41777_());
        }
        if (m_6117_()) useItem.m_41731_(m_9236_(), this, useItemRemaining); // each tick of a use tells the item, before the count goes down
        // Use ends here even on the client and for items that finish on release, with no Forge
        // tick or finish events and no check that the hand still holds the item, unlike the game.
        if (m_6117_() && --useItemRemaining <= 0) { ItemStack used = useItem, result = used.m_41671_(m_9236_(), this); if (result != used) m_21008_(usedHand, result); m_5184_(); }
        // Swing length is fixed at 6 ticks here, whereas in the game Haste shortens it and Mining
        // Fatigue lengthens it.
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        f_20921_ = f_20913_ / 6.0F;
        m_8107_();
        f_267362_.m_267566_((float) Math.min(1.0, Math.sqrt(m_20184_().m_165925_()) * 4.0), 0.4F);
    }
    public void m_8107_() {
        if (f_20899_ && m_20096_()) m_6135_();
        if (!m_21525_() && !m_9236_().f_46443_) m_6140_();
        f_20900_ *= 0.98F; f_20902_ *= 0.98F;
        m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }
    protected void m_6140_() {}
    protected void m_8024_() {}
    public boolean m_21525_() { return false; }

    // saving
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128350_("AbsorptionAmount", m_6103_());
        ListTag attrs = new ListTag();
        for (AttributeInstance i : attributes.m_22170_()) {
            // Only each attribute's base is saved, while the game saves its modifiers too.
            CompoundTag a = new CompoundTag(); a.m_128359_("Name", i.m_22099_().m_22087_()); a.m_128347_("Base", i.m_22115_()); attrs.add(a);
        }
        tag.m_128365_("Attributes", attrs);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance i : activeEffects.values()) effects.add(i.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", effects);
        }
        tag.m_128365_("HandItems", stacks(hands));
        tag.m_128365_("ArmorItems", stacks(armor));
    }
    @Override protected void m_7378_(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9)) {
            ListTag attrs = tag.m_128437_("Attributes", 10);
            for (int n = 0; n < attrs.size(); n++) {
                CompoundTag a = attrs.m_128728_(n);
                for (AttributeInstance i : attributes.m_22170_()) if (i.m_22099_().m_22087_().equals(a.m_128461_("Name"))) i.m_22100_(a.m_128459_("Base"));
            }
        }
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int n = 0; n < effects.size(); n++) { MobEffectInstance i = MobEffectInstance.m_19560_(effects.m_128728_(n)); if (i != null) activeEffects.put(i.m_19544_(), i); }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
        if (tag.m_128425_("HandItems", 9)) read(tag.m_128437_("HandItems", 10), hands);
        if (tag.m_128425_("ArmorItems", 9)) read(tag.m_128437_("ArmorItems", 10), armor);
    }
    private static ListTag stacks(ItemStack[] stacks) {
        ListTag list = new ListTag();
        for (ItemStack s : stacks) { CompoundTag t = new CompoundTag(); if (!s.m_41619_()) s.m_41739_(t); list.add(t); }
        return list;
    }
    private static void read(ListTag list, ItemStack[] into) { for (int n = 0; n < into.length && n < list.size(); n++) into[n] = ItemStack.m_41712_(list.m_128728_(n)); }
}
