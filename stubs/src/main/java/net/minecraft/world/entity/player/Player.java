// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Player, as the mod uses it. Not the real class.
// Keeps inventory, abilities, experience, food, forced pose (Forge) and the persisted-data key; attack posts AttackEntityEvent.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final String name;
    private Pose forcedPose;
    public int f_36078_; // experienceLevel
    public int f_36079_; // totalExperience
    public float f_36080_; // experienceProgress
    public net.minecraft.world.inventory.InventoryMenu f_36095_; // inventoryMenu
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_; // containerMenu
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();

    public Player(Level level, BlockPos pos, float yRot, String name) {
        super(EntityType.f_20532_, level);
        this.name = name;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }
    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_)
                .m_22266_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()).m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get()); // Forge adds the reaches
    }
    @Override protected void m_8097_() { super.m_8097_(); } // defineSynchedData
    /** travel; while Palladium's flight holds (its mixin in the game), the flight vector carries the player, with collisions and no gravity. */
    @Override public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
        net.threetag.palladium.entity.FlightHandler flight = net.threetag.palladium.entity.FlightHandler.get(this);
        if (flight.getFlightType().isNull() || m_20159_()) { super.m_7023_(travel); return; }
        m_20256_(flight.getFlightVector(1.0F));
        m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
        m_183634_();
    }
    @Override protected void m_7355_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { super.m_7355_(pos, state); } // playStepSound
    @Override public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) foodData.m_38710_(this);
        cooldowns.m_41518_();
        // The game checks the open menu only on the server; here either side falls back to the
        // inventory menu.
        if (f_36096_ != f_36095_ && f_36096_ != null && !f_36096_.m_6875_(this)) m_6915_();
        if (m_6084_()) updatePlayerPose();
    }
    /** rideTick: on the server a player who sneaks stops riding and lets go of the shift key, as in the game; else he stops and his
     *  vehicle places him (his own tick is his connection's). */
    @Override public void m_6083_() {
        if (!m_9236_().f_46443_ && m_6144_()) { m_8127_(); m_20260_(false); return; }
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        if (m_20202_() != null) m_20202_().m_7332_(this);
    }
    /** updatePlayerPose: a forced pose, else sleeping, fall flying, swimming, crouching while the shift key is down (not flying), or standing. */
    private void updatePlayerPose() {
        // The game also has the riptide spin pose, and falls back to crouching or swimming where
        // the chosen pose does not fit; this stub does neither.
        Pose now = forcedPose != null ? forcedPose : m_5803_() ? Pose.SLEEPING : m_21255_() ? Pose.FALL_FLYING : m_6069_() ? Pose.SWIMMING
                : m_6144_() && !abilities.f_35935_ ? Pose.CROUCHING : Pose.STANDING;
        if (now != m_20089_()) m_20124_(now);
    }
    /** A crouching player is 1.5 blocks tall. */
    @Override public net.minecraft.world.entity.EntityDimensions m_6972_(Pose pose) { return pose == Pose.CROUCHING ? net.minecraft.world.entity.EntityDimensions.m_20398_(0.6F, 1.5F) : super.m_6972_(pose); }
    @Override public void m_8107_() { // aiStep ticks the inventory first, takes its speed from the attribute, and touches the entities its box meets (items are picked up)
        inventory.m_36068_(); m_7910_((float) m_21133_(Attributes.f_22279_)); super.m_8107_();
        if (m_6084_() && !m_5833_()) for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), e -> !e.m_213877_())) e.m_6123_(this);
    }
    public String getScoreboardName() { return name; }
    @Override public String m_6302_() { return name; }
    @Override public Component m_7755_() { return Component.m_237113_(name); }

    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    // A player's hands and armour are his inventory's selected, offhand and armour slots.
    @Override public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        if (inventory == null) return super.m_6844_(slot);
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? inventory.m_36056_()
                : slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND ? inventory.f_35976_.get(0) : inventory.f_35975_.get(slot.m_20749_());
    }
    @Override public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        if (inventory == null) { super.m_8061_(slot, stack); return; }
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) { if (inventory.f_35977_ >= 0 && inventory.f_35977_ < 9) inventory.f_35974_.set(inventory.f_35977_, stack); }
        else if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND) inventory.f_35976_.set(0, stack);
        else inventory.f_35975_.set(slot.m_20749_(), stack);
    }
    public Abilities m_150110_() { return abilities; }
    public Abilities getAbilities() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    /** causeFoodExhaustion: on the server, unless the player is invulnerable. */
    public void m_36399_(float exhaustion) { if (!abilities.f_35934_ && !m_9236_().f_46443_) foodData.m_38703_(exhaustion); }
    /** actuallyHurt: damage that goes through (to health or absorption) exhausts by its type's exhaustion. */
    @Override protected void m_6475_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        float before = m_21223_() + m_6103_();
        super.m_6475_(source, amount);
        // In the game only damage left after absorption exhausts; here losing absorption alone
        // does too.
        if (m_21223_() + m_6103_() < before) m_36399_(source.m_19377_());
    }
    /** jumpFromGround exhausts, more while sprinting. */
    @Override protected void m_6135_() { super.m_6135_(); m_36399_(m_20142_() ? 0.2F : 0.05F); }
    public boolean m_36391_(boolean ignoreHunger) { return abilities.f_35934_ || ignoreHunger || foodData.m_38721_(); } // canEat
    /**
     * The game also plays the burp sound when the player eats; this stub does not.
     */
    @Override public ItemStack m_5584_(Level level, ItemStack food) { if (food.m_41720_().m_41473_() != null) foodData.m_38707_(food.m_41720_().m_41473_().m_38744_(), food.m_41720_().m_41473_().m_38745_()); return super.m_5584_(level, food); }
    public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }
    /** openItemGui: the screen an item (a written book) opens; only the client's player has screens (LocalPlayer). */
    public void openItemGui(ItemStack stack, InteractionHand hand) { }
    public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() { return enderChest; }
    public boolean m_7500_() { return abilities.f_35937_; }
    @Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        // The game also turns off drowning, fall, fire and freeze damage by their game rules here;
        // this stub reads no rules.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_286979_);
    }
    @Override public boolean m_5833_() { return false; }
    public boolean m_7578_() { return false; }
    public boolean m_36326_() { return abilities.f_35938_; }
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return abilities.f_35938_; }
    public boolean m_36341_() { return m_6144_(); }
    public boolean m_36170_(PlayerModelPart part) { return true; }
    public void m_6885_() {}
    public void m_6915_() { f_36096_ = f_36095_; }
    public boolean m_7099_(Player other) { net.minecraft.world.scores.Team t = m_5647_(); return t == null || other.m_5647_() != t || t.m_6260_(); }
    public net.minecraft.world.scores.Scoreboard m_36329_() { return m_9236_().m_6188_(); }
    public void m_5661_(Component message, boolean actionBar) {}
    public void m_6749_(int levels) {
        net.minecraftforge.event.entity.player.PlayerXpEvent.LevelChange change = new net.minecraftforge.event.entity.player.PlayerXpEvent.LevelChange(this, levels);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(change)) return; // Forge posts it first; cancelling changes nothing
        levels = change.getLevels();
        // The game resets progress and total only when the level goes below zero; here reaching
        // exactly zero does too, so level 1 minus 1 loses its progress.
        f_36078_ = Math.max(0, f_36078_ + levels); if (f_36078_ == 0) { f_36080_ = 0.0F; f_36079_ = 0; } }
    public void m_6756_(int points) {
        net.minecraftforge.event.entity.player.PlayerXpEvent.XpChange change = new net.minecraftforge.event.entity.player.PlayerXpEvent.XpChange(this, points);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(change)) return; // Forge posts it first; cancelling gives none
        points = change.getAmount();
        f_36079_ = Math.max(0, Math.min(Integer.MAX_VALUE, f_36079_ + points));
        f_36080_ += (float) points / m_36323_();
        while (f_36080_ < 0.0F) { float f = f_36080_ * m_36323_(); if (f_36078_ > 0) { m_6749_(-1); f_36080_ = 1.0F + f / m_36323_(); } else { m_6749_(-1); f_36080_ = 0.0F; } }
        while (f_36080_ >= 1.0F) { f_36080_ = (f_36080_ - 1.0F) * m_36323_(); m_6749_(1); f_36080_ /= m_36323_(); }
    }
    public int m_36323_() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2; }
    public void m_36246_(net.minecraft.stats.Stat<?> stat) {}
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) { return m_7197_(stack, false, includeThrower); }
    public ItemEntity drop(ItemStack stack, boolean includeThrower) { return m_36176_(stack, includeThrower); }
    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) item.m_32052_(m_20148_());
        // The randomly flag is not read: the game scatters such a drop in a random direction and
        // gives thrown ones a small random spread.
        float yaw = m_146908_() * ((float) Math.PI / 180F), pitch = m_146909_() * ((float) Math.PI / 180F);
        item.m_20334_(-Math.sin(yaw) * Math.cos(pitch) * 0.3, -Math.sin(pitch) * 0.3 + 0.1, Math.cos(yaw) * Math.cos(pitch) * 0.3);
        if (captureDrops() != null) captureDrops().add(item); // a death's drops go through Forge's drops event
        else if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }
    /** dropEquipment: without keepInventory the dead player's inventory falls where he stands. */
    @Override protected void m_5907_() { super.m_5907_(); if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) inventory.m_36071_(); }
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        // Only the attribute's damage is dealt: the game also scales it by the attack cooldown and
        // adds enchantments, critical hits, sweeping and knockback.
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (damage > 0.0F && target.m_6469_(m_269291_().m_269075_(this), damage)) {
            m_21335_(target);
            m_36399_(0.1F);
            if (target instanceof LivingEntity living && !m_21205_().m_41619_()) m_21205_().m_41640_(living, this); // the held item's hurtEnemy
        }
    }
    public void attack(Entity target) { m_5706_(target); }
    public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(Pose pose) { forcedPose = pose; }
    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("XpLevel", f_36078_); tag.m_128350_("XpP", f_36080_); tag.m_128405_("XpTotal", f_36079_);
        tag.m_128365_("Inventory", items(inventory)); tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", items(enderChest));
        tag.m_128405_("foodLevel", foodData.m_38702_()); tag.m_128350_("foodSaturationLevel", foodData.m_38722_());
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_36078_ = tag.m_128451_("XpLevel"); f_36080_ = tag.m_128457_("XpP"); f_36079_ = tag.m_128451_("XpTotal");
        if (tag.m_128441_("Inventory")) { read(tag.m_128437_("Inventory", 10), inventory); inventory.f_35977_ = inventory.selected = tag.m_128451_("SelectedItemSlot"); }
        if (tag.m_128441_("EnderItems")) read(tag.m_128437_("EnderItems", 10), enderChest);
        if (tag.m_128441_("foodLevel")) { foodData.m_38705_(tag.m_128451_("foodLevel")); foodData.m_38717_(tag.m_128457_("foodSaturationLevel")); }
    }
    /** A container's stacks as the player's save keeps them: each with its slot. */
    private static net.minecraft.nbt.ListTag items(net.minecraft.world.Container container) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) continue;
            CompoundTag item = new CompoundTag();
            // Slots here are ints running 0 to 40; the game writes a byte, with armour at 100 to
            // 103 and the offhand at 150.
            item.m_128405_("Slot", slot);
            list.add(container.m_8020_(slot).m_41739_(item));
        }
        return list;
    }
    private static void read(net.minecraft.nbt.ListTag list, net.minecraft.world.Container into) {
        for (int i = 0; i < into.m_6643_(); i++) into.m_6836_(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            int slot = list.m_128728_(i).m_128451_("Slot");
            if (slot >= 0 && slot < into.m_6643_()) into.m_6836_(slot, ItemStack.m_41712_(list.m_128728_(i)));
        }
    }
}
