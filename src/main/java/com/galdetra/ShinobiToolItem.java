/*
 * Defines the throwable shinobi tools as one item class whose Kind picks the behaviour.
 * Right-click throws every kind except the blast tag, which must instead be used on a solid block
 * face. In both paths the entity is spawned before the stack is reduced and the cooldown set. A
 * refused or failed spawn therefore costs nothing.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShinobiToolItem extends Item {
    /**
     * The order of these constants has no effect; all behaviour switches on the constant itself.
     */
    enum Kind { SMOKE, FLASH, TAG, SENBON, POISONED_SENBON, CALTROPS }
    final Kind kind;
    /**
     * Plain senbon stack to 64; every other kind, poisoned senbon included, stacks to 16.
     */
    ShinobiToolItem(Kind kind) { super(new Item.Properties().m_41487_(kind==Kind.SENBON?64:16)); this.kind=kind; }

    /**
     * Guards run in a fixed order. Tags only show a hint, an active cooldown blocks the use, and
     * the client returns early without spawning anything. Only the server path reaches launch().
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack=player.m_21120_(hand);
        // The message is sent on the server only, so it appears once, and use fails so the tag
        // cannot be thrown from the air.
        if(kind==Kind.TAG) { if(!level.f_46443_) player.m_5661_(Component.m_237113_("Place the tag on a solid block. It detonates after 3 seconds."), true); return InteractionResultHolder.m_19100_(stack); }
        if(player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);
        if(level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if(!launch(player,stack)) return InteractionResultHolder.m_19100_(stack);
        // Senbon cool down for 6 ticks and the other thrown kinds for 40.
        consume(player,stack); player.m_36335_().m_41524_(this,kind==Kind.SENBON||kind==Kind.POISONED_SENBON?6:40);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Returns false without side effects when the stack is not a tool or the owner already has 24
     * projectiles out. The caller relies on false to leave the stack and cooldown unchanged.
     */
    static boolean launch(Player player, ItemStack stack) {
        if(!(stack.m_41720_() instanceof ShinobiToolItem tool)||!ShinobiToolFields.canLaunch(player)) return false;
        ShinobiToolProjectile projectile=ShinobiFieldGear.TOOL_PROJECTILE.get().m_20615_(player.m_9236_());
        if(projectile==null) return false;
        // The projectile carries a one-count stack of the thrown item, and its kind() reads the
        // tool type back from that stack. It starts 0.1 below the position m_146892_ gives.
        projectile.m_5602_(player); projectile.m_37446_(stack.m_255036_(1)); projectile.m_146884_(player.m_146892_().m_82520_(0,-0.1,0));
        // Senbon leave at speed 2.8 and other tools at 1.2, both with spread 0.3.
        projectile.m_37251_(player,player.m_146909_(),player.m_146908_(),0,tool.kind==Kind.SENBON||tool.kind==Kind.POISONED_SENBON?2.8F:1.2F,0.3F);
        // If the level refuses the entity, nothing is consumed and no sound plays.
        if(!player.m_9236_().m_7967_(projectile)) return false;
        player.m_9236_().m_5594_(null,player.m_20183_(),SoundEvents.f_12473_,SoundSource.PLAYERS,0.65F,1.2F); return true;
    }

    /**
     * Only tags use this path; other kinds fall back to the parent item's behaviour.
     */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        if(kind!=Kind.TAG) return super.m_6225_(context);
        Player player=context.m_43723_(); Level level=context.m_43725_();
        if(player==null) return InteractionResult.FAIL;
        // A tag cannot be placed on a block whose shape at the clicked position is empty, so it
        // needs a solid face.
        if(player.m_36335_().m_41519_(this)||level.m_8055_(context.m_8083_()).m_60812_(level,context.m_8083_()).m_83281_()) return InteractionResult.FAIL;
        // The client reports success at once; the server repeats every check and does the placing.
        if(level.f_46443_) return InteractionResult.SUCCESS;
        if(!ShinobiToolFields.canLaunch(player)) return InteractionResult.FAIL;
        ShinobiToolProjectile tag=ShinobiFieldGear.TOOL_PROJECTILE.get().m_20615_(level);
        if(tag==null) return InteractionResult.FAIL;
        // The clicked face's normal pushes the tag 0.04 off the surface, so it does not start
        // inside the block.
        Vec3 normal=Vec3.m_82528_(context.m_43719_().m_122436_());
        tag.m_5602_(player); tag.m_37446_(context.m_43722_().m_255036_(1)); tag.m_146884_(context.m_43720_().m_82549_(normal.m_82490_(.04)));
        // On side faces the tag takes that face's horizontal angle and pitch 0. On the top face it
        // gets yaw 0 and pitch 90, on the bottom face yaw 0 and pitch −90. It starts with zero
        // velocity.
        tag.m_146922_(context.m_43719_().m_122434_().m_122478_()?0:context.m_43719_().m_122435_()); tag.m_146926_(context.m_43719_()==Direction.UP?90:context.m_43719_()==Direction.DOWN?-90:0); tag.m_20242_(true); tag.m_20256_(Vec3.f_82478_);
        if(!level.m_7967_(tag)) return InteractionResult.FAIL;
        // The stack shrinks only after a successful spawn, and a 20-tick cooldown follows.
        consume(player,context.m_43722_()); player.m_36335_().m_41524_(this,20); level.m_5594_(null,tag.m_20183_(),SoundEvents.f_11942_,SoundSource.PLAYERS,0.7F,1.3F); return InteractionResult.CONSUME;
    }

    /**
     * Players who pass m_7500_ keep the item.
     */
    private static void consume(Player player, ItemStack stack) { if(!player.m_7500_()) stack.m_41774_(1); }
    /**
     * The first line describes the kind; every kind except the two senbon also gets the
     * ally-protection note.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_(switch(kind){
            case SMOKE -> "Impact creates a 3-block smoke screen for 6 seconds. Enemies inside are blinded; cover blocks its effect.";
            case FLASH -> "Blinds enemies looking toward the impact within 6 blocks for 3 seconds. Walls block the flash.";
            case TAG -> "Place on a solid surface: 3-second fuse, 4-block blast, up to 18 damage. Leaves terrain intact.";
            case SENBON -> "Throw a fast physical needle for 5 damage. It stops at the first enemy or solid block.";
            case POISONED_SENBON -> "A 4-damage needle that applies Poison for 5 seconds on a successful hit.";
            case CALTROPS -> "Scatters a 3-block ground trap for 10 seconds. Moving enemies take 2 damage and Slowness II, at most once per second.";
        }).m_130940_(ChatFormatting.GRAY));
        if(kind!=Kind.SENBON&&kind!=Kind.POISONED_SENBON) lines.add(Component.m_237113_("Allies and the thrower are protected.").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
