/*
 * Keeps a per-player guard flag in persistent data, set by request and lasting only while it is
 * renewed within 15 ticks. Each server tick the flag is cleared once active fails, and set sends a
 * packet only when the flag changes, so clients see the current state. While the guard holds, hurt
 * cuts frontal damage from a living source that dealt it directly to a half or a quarter and plays
 * a sound. Both hurt and attack cancel hits from a player for whom preventsAttacks holds. Login
 * and dimension changes reset the guard, and a new observer is sent the current state when
 * tracking starts.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class CombatGuard {
   /**
    * Boolean key for the guard flag; the methods below spell out the same literal instead of this
    * constant, so changing the key means changing every copy.
    */
   public static final String ACTIVE = "galdetra:combat_guard";
   /**
    * Game-time deadline; request writes 0 here whenever the guard is not granted.
    */
   private static final String UNTIL = "galdetra:combat_guard_until";

   private CombatGuard() {
   }

   /**
    * A stack that passes m_41619_ counts as supported without a registry lookup. Any other stack
    * must be a galdetra-namespace item of one of the listed weapon types. An unregistered item
    * gives a null id and is rejected.
    */
   public static boolean supports(ItemStack stack) {
      if (stack.m_41619_()) {
         return true;
      } else {
         ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
         return id != null && id.m_135827_().equals("galdetra") && (stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem || stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof ShurikenItem || stack.m_41720_() instanceof SusanooShurikenItem);
      }
   }

   /**
    * Requires m_6084_ to be true, each of the six other player checks to be false, and the
    * m_21205_ stack to pass supports; if any check fails, the guard ends on the next server tick.
    */
   public static boolean eligible(Player player) {
      return player.m_6084_()
         && !player.m_5833_()
         && !player.m_5803_()
         && !player.m_20159_()
         && !player.m_6069_()
         && !player.m_21255_()
         && !player.m_6117_()
         && supports(player.m_21205_());
   }

   /**
    * Where f_46443_ is true only the stored flag and eligibility count; elsewhere game time must
    * be below the deadline and TaijutsuEvents.active must be false, so a request at time 100 keeps
    * the guard through time 114.
    */
   public static boolean active(Player player) {
      return player.getPersistentData().m_128471_("galdetra:combat_guard")
         && eligible(player)
         && (
            player.m_9236_().f_46443_
               || player.m_9236_().m_46467_() < player.getPersistentData().m_128454_("galdetra:combat_guard_until")
         )
         && (player.m_9236_().f_46443_ || !TaijutsuEvents.active(player));
   }

   /**
    * Also true while m_21254_ holds or while the item in use has the BLOCK animation, so an attack
    * is stopped by blocking even without a guard.
    */
   public static boolean preventsAttacks(Player player) {
      return active(player)
         || player.m_21254_()
         || player.m_6117_() && player.m_21211_().m_41780_() == UseAnim.BLOCK;
   }

   /**
    * Released input, failed eligibility or an active Taijutsu state all give a deadline of 0 and a
    * cleared flag.
    */
   public static void request(Player player, boolean held) {
      boolean guarding = held && eligible(player) && !TaijutsuEvents.active(player);
      // The guard lapses 15 ticks after the last request unless it is renewed.
      player.getPersistentData().m_128356_("galdetra:combat_guard_until", guarding ? player.m_9236_().m_46467_() + 15L : 0L);
      set(player, guarding);
   }

   /**
    * Repeated renewals leave the flag unchanged and send nothing; only a ServerPlayer broadcasts a
    * change.
    */
   private static void set(Player player, boolean guarding) {
      boolean previous = player.getPersistentData().m_128471_("galdetra:combat_guard");
      player.getPersistentData().m_128379_("galdetra:combat_guard", guarding);
      if (previous != guarding && player instanceof ServerPlayer) {
         CombatGuardNetwork.broadcast(player, guarding);
      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_) {
         // The deadline expires here: the stored flag is not cleared, and no packet goes out,
         // until this check runs.
         if (!active(event.player)) {
            set(event.player, false);
         } else {
            event.player.m_6858_(false);
         }
      }
   }

   /**
    * A source fails if it carries any of the five excluded tags, or if its direct entity is not a
    * living entity that is also its causing entity.
    */
   static boolean frontal(Player player, DamageSource source) {
      if (!source.m_269533_(DamageTypeTags.f_276146_)
         && !source.m_269533_(DamageTypeTags.f_268490_)
         && !source.m_269533_(DamageTypeTags.f_268524_)
         && !source.m_269533_(DamageTypeTags.f_268415_)
         && !source.m_269533_(DamageTypeTags.f_268745_)
         && source.m_7640_() instanceof LivingEntity
         && source.m_7640_() == source.m_7639_()) {
         Vec3 origin = source.m_7270_();
         if (origin == null) {
            return false;
         } else {
            // Both vectors are flattened to the horizontal plane and normalized, so a positive dot
            // product means the source lies within 90 degrees of the facing; a source due east of
            // a player facing north-east gives about 0.707 and counts.
            Vec3 toward = origin.m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
            return toward.m_82526_(player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_()) > 0.0;
         }
      }
      return false;
   }

   /**
    * Lowest priority, so the reduction applies to the amount left after other handlers have run.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void hurt(LivingHurtEvent event) {
      if (!event.getEntity().m_9236_().f_46443_) {
         // The attacker check comes first, so a hit from a guarding or blocking player is
         // cancelled before any reduction to the target is considered.
         if (event.getSource().m_7640_() instanceof Player attacker && preventsAttacks(attacker)) {
            event.setCanceled(true);
         } else if (event.getEntity() instanceof Player player
            && active(player)
            && !(event.getAmount() <= 0.0F)
            && frontal(player, event.getSource())) {
            // For example, 8 damage becomes 4 when the stack passes m_41619_ and 2 otherwise.
            event.setAmount(event.getAmount() * (player.m_21205_().m_41619_() ? 0.5F : 0.25F));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.7F, player.m_21205_().m_41619_() ? 1.4F : 1.0F);
         }
      }
   }

   @SubscribeEvent
   public static void attack(AttackEntityEvent event) {
      if (preventsAttacks(event.getEntity())) {
         event.setCanceled(true);
      }
   }

   @SubscribeEvent
   public static void login(PlayerEvent.PlayerLoggedInEvent event) {
      // Clears the deadline and flag; a packet is sent only if the stored flag was still true.
      request(event.getEntity(), false);
   }

   @SubscribeEvent
   public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      request(event.getEntity(), false);
   }

   @SubscribeEvent
   public static void tracking(PlayerEvent.StartTracking event) {
      // Changes are broadcast only when they happen, so a player who starts tracking later needs
      // this one-off state message.
      if (event.getTarget() instanceof Player target && event.getEntity() instanceof ServerPlayer observer) {
         CombatGuardNetwork.send(observer, target, active(target));
      }
   }
}
