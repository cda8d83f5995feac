/*
 * Implements a stationary armor-stand dummy that tallies the damage living attackers deal to it
 * and reports hits, total damage and damage per second. The hurt override counts each accepted hit
 * on the server without ever lowering health. The tick override zeroes motion and refills health,
 * and empty movement overrides keep the post where it was placed. Right-clicking shows the tally;
 * the owner, whose UUID the placing item sets, can sneak-click to reset the post or, holding a
 * stick, pick it back up. The tally and owner are saved with the entity and clamped when read
 * back.
 */
package com.galdetra;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.network.NetworkHooks;

public final class TrainingPostEntity extends ArmorStand {
    /**
     * UUID of the placing player, or null when unset. A null owner never equals a player UUID in
     * the interact handler, so nobody can reset or pick up an unowned post.
     */
    private UUID owner;
    private double total;
    private int hits;
    /**
     * Game times of the first and latest counted hit. started is only set while hits is zero, so
     * it marks the start of the current run until a reset.
     */
    private long started;
    private long lastHit;

    public TrainingPostEntity(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
        m_31675_(true);
        m_20242_(true);
        // Names the post through a translation key, puts a block item in its head slot and starts
        // it at full health.
        m_6593_(Component.m_237115_("entity.galdetra.training_post"));
        m_8061_(EquipmentSlot.HEAD, new ItemStack(Blocks.f_50335_));
        m_21153_(m_21233_());
    }

    public UUID owner() {
        return owner;
    }

    public void setOwner(UUID player) {
        owner = player;
    }

    public double totalDamage() {
        return total;
    }

    public int recordedHits() {
        return hits;
    }

    public double dps() {
        // Span is the inclusive tick range, at least 20 ticks. Example: hits at ticks 100 and 159
        // give 60 ticks, or 3 seconds, so 30 damage reads as 10 DPS. A single hit spans 1 tick, is
        // raised to 20, and its DPS equals its damage.
        return hits == 0 ? 0.0 : total / (Math.max(20L, lastHit - started + 1L) / 20.0);
    }

    public void resetTraining() {
        total = 0.0;
        hits = 0;
        started = 0L;
        lastHit = 0L;
        // Besides zeroing the tally, this clears the post's active effects.
        m_21219_();
    }

    /**
     * Never calls super, so the post loses no health; true only means the hit was counted. Client
     * calls, removed posts, and zero, negative, NaN or infinite amounts are refused.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }

        // Only damage whose source entity is living counts, so damage with no attacking entity is
        // ignored.
        if (!(source.m_7639_() instanceof LivingEntity)) {
            return false;
        }

        // Forge's attack event may cancel the hit, and the hurt event may change the amount, so
        // the amount is checked again afterwards.
        if (!ForgeHooks.onLivingAttack(this, source, amount)) {
            return false;
        }

        amount = ForgeHooks.onLivingHurt(this, source, amount);
        if (m_213877_() || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }

        long now = m_9236_().m_46467_();
        if (hits == 0) {
            started = now;
        }
        lastHit = now;
        // The caps bound the sums; at a cap the value stops growing, but lastHit still advances.
        total = Math.min(1000000000.0D, total + amount);
        hits = Math.min(1_000_000, hits + 1);
        // Entity event 32 is broadcast so clients can show the hit.
        m_9236_().m_7605_(this, (byte) 32);
        return true;
    }

    @Override
    public void m_8119_() {
        // Motion is zeroed and health refilled after every normal tick, so nothing moves or kills
        // the post.
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        m_21153_(m_21233_());
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 hitPos, InteractionHand hand) {
        if (m_213877_()) {
            return InteractionResult.FAIL;
        }

        // The client just reports success; the server makes every decision below.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // Only a sneaking owner reaches the pickup and reset branches. Anyone else, or an owner
        // holding another item, gets the chat report.
        boolean owns = player.m_20148_().equals(owner);
        if (owns && player.m_6144_()) {
            if (player.m_21120_(hand).m_150930_(Items.f_42398_)) {
                // Owners outside creative mode get the post item back, dropped at their feet if
                // the inventory is full. The entity is then discarded.
                if (!player.m_7500_()) {
                    ItemStack post = ShinobiFieldGear.TRAINING_POST.get().m_7968_();
                    if (!player.m_150109_().m_36054_(post)) {
                        player.m_36176_(post, false);
                    }
                }
                m_146870_();
                return InteractionResult.CONSUME;
            }
            if (player.m_21120_(hand).m_41619_()) {
                resetTraining();
                player.m_5661_(Component.m_237113_("Training post reset."), true);
                return InteractionResult.CONSUME;
            }
        }

        // Goes to chat rather than the action bar. The root locale keeps a dot as the decimal
        // mark, e.g. "3 hits | 30.0 damage | 10.0 DPS".
        player.m_5661_(Component.m_237113_(String.format(Locale.ROOT,
                "Training: %d hits | %.1f damage | %.1f DPS", hits, total, dps())), false);
        return InteractionResult.CONSUME;
    }

    /**
     * Empty push, knockback and move overrides keep the post fixed in place.
     */
    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    protected void m_6668_(DamageSource source) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The owner key is written only when set, so loading without it leaves the owner null.
        if (owner != null) {
            tag.m_128362_("TrainingOwner", owner);
        }
        tag.m_128347_("TrainingDamage", total);
        tag.m_128405_("TrainingHits", hits);
        tag.m_128356_("TrainingStarted", started);
        tag.m_128356_("TrainingLastHit", lastHit);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movement) {
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("TrainingOwner") ? tag.m_128342_("TrainingOwner") : null;
        double restored = tag.m_128459_("TrainingDamage");
        // Clamped to the same ranges the hurt handler keeps: non-finite damage becomes zero and
        // negative values rise to zero. The two times are read back unchecked.
        total = Double.isFinite(restored) ? Math.max(0.0D, Math.min(1_000_000_000.0D, restored)) : 0.0D;
        hits = Math.max(0, Math.min(1_000_000, tag.m_128451_("TrainingHits")));
        started = tag.m_128454_("TrainingStarted");
        lastHit = tag.m_128454_("TrainingLastHit");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet lets clients create this modded entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
