/*
 * Runs one timed sword session per player: equip records a session with a fresh random token and
 * puts a tagged sword in the main hand, and valid checks the held stack against that session and
 * several outside conditions. The static handlers registered on the Forge event bus use this check
 * on every server player tick, on attacks and on melee damage. They end the session, cancel hits
 * or rescale them and coat targets. stop removes the session and strips the swords, and clearAll
 * runs stop for every stored session.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KokuyoWeapons {
    private KokuyoWeapons() {}
    // The token ties the held sword to the current weapon session, so older copies stop working.
    private record Weapon(ServerPlayer player, UUID token, long born, long expires) {}
    /**
     * Keyed by player UUID, so each player has at most one session; a second equip overwrites the
     * entry and its new token makes any earlier sword fail valid.
     */
    private static final Map<UUID, Weapon> ACTIVE = new HashMap<>();
    static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.m_20148_()); }
    static void equip(ServerPlayer p) {
        // The same clock is later compared against expires in valid and against born in ready.
        long now = p.m_9236_().m_46467_(); UUID token = UUID.randomUUID();
        ACTIVE.put(p.m_20148_(), new Weapon(p, token, now, now + KokuyoConfig.WEAPONS.duration().get()));
        // The new stack is placed straight into the main hand slot and replaces whatever was held
        // there.
        ItemStack stack = new ItemStack((ItemLike) GaldeTra.KOKUYO_SWORD.get());
        // Owner and token are what valid compares against the session; KokuyoFormed is written but
        // not read in this class.
        stack.m_41784_().m_128362_("KokuyoOwner", p.m_20148_()); stack.m_41784_().m_128362_("KokuyoToken", token); stack.m_41784_().m_128356_("KokuyoFormed", now); stack.m_41784_().m_128379_("Unbreakable", true);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
    }
    /**
     * The identity check stack == p.m_21205_() rejects any stack object other than the one in the
     * main hand, even an equal copy. The check also fails once the clock reaches expires, or if
     * the stack has no tag or is missing either UUID key.
     */
    public static boolean valid(ServerPlayer p, ItemStack stack) { Weapon state = ACTIVE.get(p.m_20148_()); CompoundTag tag = stack.m_41783_(); return state != null && state.player == p && p.m_9236_().m_46467_() < state.expires && KokuyoJutsus.valid(p) && !ChakraModeEvents.demonActive(p) && MangekyoEyes.allowed(p, KokuyoJutsus.POWER, KokuyoJutsus.Move.WEAPONS.id) && stack == p.m_21205_() && stack.m_150930_(GaldeTra.KOKUYO_SWORD.get()) && tag != null && tag.m_128403_("KokuyoOwner") && tag.m_128342_("KokuyoOwner").equals(p.m_20148_()) && tag.m_128403_("KokuyoToken") && tag.m_128342_("KokuyoToken").equals(state.token); }
    /**
     * Adds a 10-unit delay after forming on top of valid, so a sword formed at 1000 can first
     * strike at 1010; paralysis, immobilization and combat guard also block readiness.
     */
    static boolean ready(ServerPlayer p) { Weapon state = ACTIVE.get(p.m_20148_()); return state != null && valid(p,p.m_21205_()) && p.m_9236_().m_46467_()-state.born >= 10 && !CombatGuard.preventsAttacks(p) && !NeuralDisruption.paralyzed(p) && !KokuyoCrystallization.immobilized(p); }
    /**
     * Checks only players with a session, once per tick at the END phase; any failed check, such
     * as expiry or switching items, ends the session.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if(event.phase!=TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || !active(p)) return; if(!valid(p,p.m_21205_())) stop(p); }
    /**
     * Cancels the swing for any held KokuyoWeaponItem that isn't ready, including one held with no
     * session at all.
     */
    @SubscribeEvent(priority=EventPriority.HIGH) public static void attack(AttackEntityEvent event) { if(event.getEntity() instanceof ServerPlayer p && p.m_21205_().m_41720_() instanceof KokuyoWeaponItem && !ready(p)) event.setCanceled(true); }
    // Melee hits are rescaled from the sword's base damage (9) to the configured damage plus crystal stack bonus.
    @SubscribeEvent(priority=EventPriority.HIGH) public static void damage(LivingHurtEvent event) { if(!(event.getSource().m_7640_() instanceof ServerPlayer p) || !(p.m_21205_().m_41720_() instanceof KokuyoWeaponItem) || !event.getSource().m_276093_(DamageTypes.f_268464_)) return; if(ready(p) && KokuyoJutsus.enemy(p,event.getEntity())) { event.setAmount((float)(event.getAmount() * (KokuyoConfig.WEAPONS.damage().get()+KokuyoCrystallization.stacks(event.getEntity())*KokuyoConfig.BONUS.get()*.25) / 9.0)); KokuyoJutsus.shatter(p,event.getEntity().m_20191_().m_82399_(),.35); } else event.setCanceled(true); }
    /**
     * LOWEST priority sees the amount after the other handlers, so a hit reduced to 0 adds no coat
     * stack; each landed ready hit adds one stack for the configured duration.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void crystalContact(LivingDamageEvent event) { if(event.getAmount()>0 && event.getSource().m_276093_(DamageTypes.f_268464_) && event.getSource().m_7640_() instanceof ServerPlayer p && p.m_21205_().m_41720_() instanceof KokuyoWeaponItem && ready(p)) KokuyoJutsus.coat(p,event.getEntity(),1,false,KokuyoConfig.STACK_DURATION.get()); }
    /**
     * Clears every inventory slot holding a KokuyoWeaponItem whether or not a session existed, but
     * plays the shatter effect only when one was removed; calling it twice is harmless.
     */
    static void stop(ServerPlayer p) { Weapon state=ACTIVE.remove(p.m_20148_()); for(int i=0;i<p.m_150109_().m_6643_();i++) if(p.m_150109_().m_8020_(i).m_41720_() instanceof KokuyoWeaponItem) p.m_150109_().m_6836_(i,ItemStack.f_41583_); if(state!=null) KokuyoJutsus.shatter(p,p.m_146892_().m_82549_(p.m_20154_().m_82490_(.6)),.55); }
    /**
     * Iterates over a copy because stop removes entries from ACTIVE during the loop.
     */
    static void clearAll() { for(Weapon state : new ArrayList<>(ACTIVE.values())) stop(state.player); }
}
