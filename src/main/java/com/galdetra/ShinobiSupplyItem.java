/*
 * Three kinds of stackable supply item, each with its own use animation and duration. Using one
 * starts only when the item is off cooldown and would do something. Otherwise the server tells the
 * player why and the use fails. When the use finishes, the check runs again before the effect, the
 * cooldown and the stack cost are applied. The soldier pill also has a ration gate stored in
 * persistent data.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** Consumable field supplies with per-item cooldowns. */
public final class ShinobiSupplyItem extends Item {
    enum Kind { ANTIDOTE, BANDAGE, SOLDIER_PILL } final Kind kind;
    ShinobiSupplyItem(Kind kind) { super(new Properties().m_41487_(16)); this.kind = kind; }
    @Override public UseAnim m_6164_(ItemStack stack) { return kind == Kind.ANTIDOTE ? UseAnim.DRINK : UseAnim.EAT; }
    /**
     * Use duration in ticks: 40 for bandages (2 s), 24 for the antidote (1.2 s) and 16 for the
     * pill.
     */
    @Override public int m_8105_(ItemStack stack) { return kind == Kind.BANDAGE ? 40 : kind == Kind.ANTIDOTE ? 24 : 16; }
    @Override public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!player.m_36335_().m_41519_(this) && useful(player)) return ItemUtils.m_150959_(level, player, hand);
        // The message is sent only on the server, so it appears once.
        if (!level.f_46443_) player.m_5661_(Component.m_237113_(switch (kind) {
            case ANTIDOTE -> "You have no poison to treat."; case BANDAGE -> "You are already at full health, or the bandages are recovering.";
            case SOLDIER_PILL -> "You need missing normal chakra and a ready ration cooldown."; }), true);
        return net.minecraft.world.InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }
    /**
     * The game time at which the next pill may be taken. It is kept in persistent data rather than
     * only in the per-item cooldown, so the tooltip's shared ration timer applies.
     */
    static final String PILL_READY = "galdetra:field_ration_ready";
    private boolean useful(Player player) { return switch (kind) {
        case ANTIDOTE -> player.m_21023_(net.minecraft.world.effect.MobEffects.f_19614_);
        case BANDAGE -> player.m_21223_() < player.m_21233_();
        // The pill needs a chakra bar that is below its maximum, and the world time must have
        // reached the stored ready time.
        case SOLDIER_PILL -> { var bar = NormalChakra.get(player); yield bar != null && bar.get() < bar.getMax() && player.getPersistentData().m_128454_(PILL_READY) <= player.m_9236_().m_46467_(); } }; }
    @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Checked again on finish because the player may have healed, been cured or refilled
        // during the use.
        if (!level.f_46443_ && entity instanceof Player player && useful(player)) {
            switch (kind) { case ANTIDOTE -> { player.m_21195_(net.minecraft.world.effect.MobEffects.f_19614_); player.m_36335_().m_41524_(this, 100); }
                // Heals 30% of maximum health, so 6 health points for a 20-health player.
                case BANDAGE -> { player.m_5634_(player.m_21233_() * 0.30f); player.m_36335_().m_41524_(this, 160); }
                // Adds 200 but caps at the maximum, so a bar at 950 of 1000 ends at 1000.
                case SOLDIER_PILL -> { var bar = NormalChakra.get(player); bar.set(Math.min(bar.getMax(), bar.get() + 200));
                    // 600 ticks is 30 seconds, set both as the stored ready time and as the item
                    // cooldown.
                    player.getPersistentData().m_128356_(PILL_READY, level.m_46467_() + 600L); player.m_36335_().m_41524_(this, 600);
                    player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19612_, 200, 0));
                    player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19613_, 100, 0)); } }
            // The stack shrinks by one unless that player check holds, and the use is recorded in
            // the player's statistics either way.
            if (!player.m_7500_()) stack.m_41774_(1); player.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(this)); }
        return stack;
    }
    /**
     * These texts repeat the durations and cooldowns in seconds: 100, 160 and 600 ticks are 5, 8
     * and 30 seconds.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_(switch (kind) {
            case ANTIDOTE -> "Drink for 1.2 seconds to remove Poison. 5-second recovery. Does not remove Wither."; case BANDAGE -> "Channel for 2 seconds to restore 30% of your maximum health. Taking damage interrupts treatment. 8-second recovery.";
            case SOLDIER_PILL -> "Restores up to 200 normal chakra. Shared 30-second ration cooldown; causes Hunger for 10 seconds and Weakness for 5 seconds."; }).m_130940_(net.minecraft.ChatFormatting.GRAY)); }
}
