/*
 * Serves eight gear kinds from one Item class, chosen by the Kind passed at construction, with
 * every override branching on it. Use on a block lets ALARM and SNARE place wires through
 * ShinobiMissionSystems. Use in the air handles reed breathing, wire clearing, flare colour
 * cycling and a switch of one-shot kinds. A successful one-shot use consumes one item unless
 * player.m_7500_() holds, then sets the delay that is checked at the top of m_7203_. launch spawns
 * the water and flare projectiles. Held reed use refills air on each tick and wears the reed every
 * 20 ticks.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class MissionGearItem extends Item {
    enum Kind { ALARM, SNARE, PAPER, WATER, POISON, FLARE, REED, SUPPLY }
    final Kind kind;

    MissionGearItem(Kind kind) { super(properties(kind)); this.kind = kind; }

    /**
     * REED takes m_41503_(128) instead of a stack-size setting. The other kinds pass 64 for PAPER,
     * 8 for SUPPLY and 16 otherwise to m_41487_.
     */
    private static Item.Properties properties(Kind kind) {
        return kind == Kind.REED
                ? new Item.Properties().m_41503_(128)
                : new Item.Properties().m_41487_(kind == Kind.PAPER ? 64 : kind == Kind.SUPPLY ? 8 : 16);
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        // Only ALARM and SNARE handle use on a block. A sneaking player is sent through m_7203_,
        // so sneak-use on a block reaches the same wire-clearing path as sneak-use in the air.
        if (kind != Kind.ALARM && kind != Kind.SNARE) return super.m_6225_(context);
        Player player = context.m_43723_();
        // A context without a player fails instead of placing a wire with no owner.
        if (player == null) return InteractionResult.FAIL;
        if (player.m_6144_()) return m_7203_(context.m_43725_(), player, context.m_43724_()).m_19089_();
        return ShinobiMissionSystems.placeWire(context, kind == Kind.ALARM);
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // While the delay set by a successful use is still running, every kind fails at once.
        if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);
        // REED is handled before the side check, so both sides run the same breathing test. The
        // hint is sent only when level.f_46443_ is false.
        if (kind == Kind.REED) {
            if (!ShinobiMissionSystems.canBreatheThroughReed(player)) {
                if (!level.f_46443_) player.m_5661_(Component.m_237113_("Use the reed underwater with an open surface within two blocks of your eyes."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            return ItemUtils.m_150959_(level, player, hand);
        }
        // Everything below runs only when level.f_46443_ is false.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (kind == Kind.ALARM || kind == Kind.SNARE) {
            if (player.m_6144_()) {
                // Removes the stored anchor key, so a half-placed wire must be started again. It
                // then disarms nearby owned wires and reports how many.
                stack.m_41749_("galdetra:mission_wire_anchor");
                int removed = ShinobiMissionSystems.disarmNearby(player);
                player.m_5661_(Component.m_237113_("Wire preparation cleared. Nearby owned wires disarmed: " + removed), true);
                return InteractionResultHolder.m_19096_(stack);
            }
            player.m_5661_(Component.m_237113_("Use on two solid ground points, 2 to 12 blocks apart, to stretch a wire."), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        if (kind == Kind.FLARE && player.m_6144_()) {
            int color = stack.m_41784_().m_128451_("MissionFlareColor");
            // floorMod keeps the stored value within 0 to 3, so 3 becomes 0, and it also pulls a
            // negative stored value back into range.
            stack.m_41784_().m_128405_("MissionFlareColor", Math.floorMod(color + 1, 4));
            player.m_5661_(Component.m_237113_("Flare color: " + ShinobiMissionSystems.flareName(stack)), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Each branch reports whether the use happened; false leaves the stack untouched and sets
        // no delay. POISON coats the item in the other hand, found by flipping hand. SUPPLY
        // shrinks its own stack before unsealing and always yields true, which is why the shared
        // shrink below skips it.
        boolean used = switch (kind) {
            case PAPER -> ShinobiMissionSystems.testChakra(player);
            case WATER -> launch(player, stack, false);
            case POISON -> ShinobiMissionSystems.coatWeapon(player, player.m_21120_(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND));
            case FLARE -> launch(player, stack, true);
            case SUPPLY -> { if (!player.m_7500_()) stack.m_41774_(1); ShinobiMissionSystems.unsealSupplies(player); yield true; }
            default -> false;
        };
        if (!used) return InteractionResultHolder.m_19100_(stack);
        if (kind != Kind.SUPPLY && !player.m_7500_()) stack.m_41774_(1);
        // PAPER and POISON get 100, and all other kinds get 40.
        player.m_36335_().m_41524_(this, kind == Kind.PAPER || kind == Kind.POISON ? 100 : 40);
        player.m_36246_(Stats.f_12982_.m_12902_(this));
        return InteractionResultHolder.m_19096_(stack);
    }

    static boolean launch(Player player, ItemStack stack, boolean flare) {
        // At most 12 of the player's projectiles in flight nearby.
        if (player.m_9236_().m_6443_(MissionGearProjectile.class, player.m_20191_().m_82400_(160.0), p -> p.m_19749_() == player).size() >= 12) return false;
        MissionGearProjectile projectile = ShinobiMissionGear.PROJECTILE.get().m_20615_(player.m_9236_());
        if (projectile == null) return false;
        projectile.m_5602_(player);
        projectile.m_37446_(stack.m_255036_(1));
        projectile.m_146884_(player.m_146892_().m_82520_(0.0, -0.1, 0.0));
        // A flare is given a fixed upward motion of 0.65 and m_20242_(true). Water is thrown along
        // the player's view angles with the values 1.15 and 0.4.
        if (flare) {
            projectile.m_20334_(0.0, 0.65, 0.0); projectile.m_20242_(true);
        } else projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.15F, 0.4F);
        if (!player.m_9236_().m_7967_(projectile)) return false;
        player.m_9236_().m_5594_(null, player.m_20183_(), flare ? SoundEvents.f_11932_ : SoundEvents.f_12473_, SoundSource.PLAYERS, 0.8F, 1.2F);
        // The flare signal is sent only after the spawn succeeded, using the projectile's position
        // at that moment.
        if (flare) ShinobiMissionSystems.signal(player, projectile.m_20182_(), stack);
        return true;
    }

    /**
     * Only REED returns a use duration (72000) and an animation; every other kind returns 0 and
     * NONE.
     */
    @Override public int m_8105_(ItemStack stack) { return kind == Kind.REED ? 72000 : 0; }
    @Override public UseAnim m_6164_(ItemStack stack) { return kind == Kind.REED ? UseAnim.DRINK : UseAnim.NONE; }

    @Override public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remaining) {
        // Runs only for REED and only when level.f_46443_ is false.
        if (kind != Kind.REED || level.f_46443_) return;
        // If the breathing test fails partway through a use, the use is stopped and no air or wear
        // is applied.
        if (!ShinobiMissionSystems.canBreatheThroughReed(living)) { living.m_5810_(); return; }
        // Adds 8 air per call, capped at the entity's maximum.
        living.m_20301_(Math.min(living.m_6062_(), living.m_20146_() + 8));
        // Wear applies when remaining is a multiple of 20, which is once every 20 calls.
        if (remaining % 20 == 0) stack.m_41622_(1, living, broken -> broken.m_21190_(living.m_7655_()));
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag advanced) {
        // The switch has no default, so it must name every Kind; adding a kind without adding its
        // text here fails compilation.
        String text = switch (kind) {
            case ALARM -> "Connect two ground points 2–12 blocks apart. After 1 second, warns you when a moving enemy crosses. Lasts 2 minutes.";
            case SNARE -> "Connect two ground points 2–12 blocks apart. After 1 second, the first crossing enemy receives Slowness III for 4 seconds. Lasts 1 minute.";
            case PAPER -> "Consumes 10 chakra to identify recorded birth natures, or learned basic natures if no birth record exists. Grants no powers.";
            case WATER -> "Throw a water splash: extinguishes exposed entities and fire within 3 blocks, and wets entities for 3 seconds. Places no water blocks.";
            case POISON -> "Use with a blade in your other hand. Coats 5 successful melee contacts with Poison I for 3 seconds; coating expires after 60 seconds.";
            case FLARE -> "A harmless, colored aerial signal visible within 128 blocks. Nearby allies receive launch coordinates. Sneak-use cycles red, blue, green and yellow.";
            case REED -> "Hold to breathe in shallow water. Needs an open air path within 2 blocks above your eyes. Wears once per second; cannot breathe through a solid roof.";
            case SUPPLY -> "Unseal 2 Smoke Bombs, 4 Senbon and 1 Field Bandage. Its recipe uses those exact supplies, paper and string.";
        };
        lines.add(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
        // Wire kinds get a second, darker line that states the shared wire rules.
        if (kind == Kind.ALARM || kind == Kind.SNARE) lines.add(Component.m_237113_("Owner and allies are safe. Sneak-use clears preparation and disarms your wires within 8 blocks. Six active wires per owner.").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
