// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.ItemEntity, as the mod uses it. Not the real class.
// Keeps its stack, pick-up delay, age (despawns at its lifespan unless its lifetime is unlimited) and thrower/owner.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767, INFINITE_LIFETIME = -32768;
    private ItemStack item = ItemStack.f_41583_;
    private int age, pickupDelay;
    private UUID thrower, target;
    public int lifespan = 6000;
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        // Forge sets the lifespan from the stack's own entity lifespan; in this stub it always
        // stays 6000.
        this(EntityType.f_20461_, level); m_6034_(x, y, z); m_20334_(dx, dy, dz); m_32045_(stack);
    }
    @Override protected void m_8097_() {}
    public ItemStack m_32055_() { return item; }
    public ItemStack getItem() { return item; }
    public void m_32045_(ItemStack stack) { item = stack; }
    public void setItem(ItemStack stack) { m_32045_(stack); }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32061_() { pickupDelay = 0; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public void m_32064_() { age = -6000; }
    public void m_149678_() { age = INFINITE_LIFETIME; }
    public void m_32052_(UUID thrower) { this.thrower = thrower; }
    public void m_266426_(UUID target) { this.target = target; }
    public Entity m_19749_() { return thrower != null && m_9236_() instanceof ServerLevel s ? s.m_8791_(thrower) : null; }
    public int m_32059_() { return age; }
    /** playerTouch: once the pickup delay is over and unless the stack is meant for another, Forge's pickup event, then what fits goes into the inventory. */
    @Override public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || target != null && !target.equals(player.m_20148_())) return;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.EntityItemPickupEvent(player, this))) return;
        ItemStack before = item.m_41777_();
        int count = item.m_41613_();
        player.m_150109_().m_36054_(item);
        // After a pickup the game also shows the pickup animation and counts the picked-up stat;
        // this stub does neither.
        if (item.m_41613_() < count) net.minecraftforge.event.ForgeEventFactory.firePlayerItemPickupEvent(player, this, before.m_255036_(count - item.m_41613_()));
        if (item.m_41619_()) m_146870_();
    }
    @Override public void m_8119_() {
        if (item.m_41619_()) { m_146870_(); return; }
        if (item.m_41720_().onEntityItemUpdate(item, this)) return; // Forge's hook: the item may handle its own entity
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // The game's tick also merges nearby matching item stacks; this one never does.
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_20256_(m_20184_().m_82542_(0.98, 0.98, 0.98));
        if (age != INFINITE_LIFETIME) age++;
        // The game first posts Forge's item expire event, which may lengthen the lifespan; here
        // the item is removed at once.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }
    @Override public boolean m_6097_() { return false; }
    @Override public void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age); tag.m_128376_("PickupDelay", (short) pickupDelay); tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }
    @Override public void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        if (tag.m_128403_("Owner")) target = tag.m_128342_("Owner");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }
}
