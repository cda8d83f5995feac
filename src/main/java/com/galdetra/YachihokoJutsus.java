/*
 * Runs the six Yachihoko techniques of one Mangekyo power on the server. Each server player tick
 * turns a fresh press of an enabled ability into cast(), which places marks, moves chakra, takes
 * over mobs or wipes their hostility. Marks link enemies into a network: available() counts their
 * chakra and borrow() draws from it. State lives in static maps keyed by entity UUID: marks,
 * controls, peace records and held moves. tickEffects() drops entries that have lapsed each server
 * tick, and the death, logout, dimension, clone, leave and stop handlers remove an entity's
 * entries at once.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class YachihokoJutsus {
   /**
    * Power whose activation gates every technique, checked in both dojutsu socket slots; the Move
    * ids are ability keys under it.
    */
   public static final ResourceLocation POWER = new ResourceLocation("galdetra",
         "hikari_mangekyo_sharingan");

   /**
    * Each id is used three ways: to test whether the ability is enabled and allowed, as the
    * Palladium ability key, and in the persistent cooldown key "galdetra:yachihoko_ready_<id>".
    */
   public enum Move {
      BRAND("yachihoko_branding"), ABSORB("yachihoko_absorption"), CONTROL(
            "yachihoko_domination"), TRANSFER("yachihoko_transfer"), ERASE(
                  "yachihoko_memory_erasure"), MOON("engraved_tsukuyomi");

      public final String id;

      Move(String id) {
         this.id = id;
      }

      /**
       * The switch expression has no default, so adding a constant without a matching case fails
       * to compile.
       */
      YachihokoConfig.Technique config() {
         return switch (this) {
         case BRAND -> YachihokoConfig.BRAND;
         case ABSORB -> YachihokoConfig.ABSORB;
         case CONTROL -> YachihokoConfig.CONTROL;
         case TRANSFER -> YachihokoConfig.TRANSFER;
         case ERASE -> YachihokoConfig.ERASE;
         case MOON -> YachihokoConfig.MOON;
         };
      }
   }

   /**
    * Chosen by command() for every controlled mob at once and resolved into a concrete target by
    * Control.target().
    */
   enum Order {
      ATTACK, FOLLOW, DEFEND
   }

   /**
    * One record per branded target, stored in MARKS under the target's UUID, so a target carries
    * at most one mark at a time.
    */
   static final class Mark {
      final ServerPlayer owner;
      final LivingEntity target;
      final ServerLevel level;
      long expires;
      boolean countered;

      Mark(ServerPlayer owner, LivingEntity target) {
         this.owner = owner;
         this.target = target;
         // The level is fixed here; live() drops the mark once either entity is in a different
         // level.
         this.level = owner.m_284548_();
         this.refresh();
      }

      /**
       * Expiry is an absolute game time: created or refreshed at time 1000 with MARK_TICKS 600,
       * the mark lives while the clock is below 1600.
       */
      void refresh() {
         this.expires = this.level.m_46467_() + YachihokoConfig.MARK_TICKS.get();
      }
   }

   /**
    * Insertion order is the "mark order" that donors() and borrow() follow; putting an existing
    * key again keeps its original position.
    */
   private static final Map<UUID, Mark> MARKS = new LinkedHashMap<>();
   /**
    * Each Control here is also installed as a goal on its mob, so entries must leave through
    * release(), which takes the goal off again.
    */
   private static final Map<UUID, Control> CONTROLS = new HashMap<>();
   /**
    * Memory-erasure records keyed by the calmed mob's UUID; a new erase on the same mob replaces
    * the old record.
    */
   private static final Map<UUID, YachihokoJutsus.Peace> PEACE = new HashMap<>();
   /**
    * Moves each player is currently holding, used by input() so a held ability fires once rather
    * than every tick.
    */
   private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();
   // Set while chakra is moved directly, so nested reserve changes don't borrow again
   private static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> {
      return false;
   });
   private static final DustParticleOptions PURPLE = new DustParticleOptions(new Vector3f(0.68F, 0.12F, 1.0F),
         0.9F);

   private YachihokoJutsus() {
   }

   /**
    * Every stored owner or target passes through this; when it fails, the mark, control or peace
    * record lapses on the next tick.
    */
   static boolean valid(LivingEntity e) {
      return e.m_6084_() && !e.m_213877_() && !e.m_5833_();
   }

   /**
    * Only server players qualify; the power counts as active when either of the two socket slots,
    * 0 or 1, lists it.
    */
   static boolean active(LivingEntity owner) {
      if (!(owner instanceof ServerPlayer) || !valid(owner)) {
         return false;
      } else {
         for (int slot = 0; slot < 2; slot++) {
            if (DojutsuSockets.activePowers(owner, slot).contains(POWER)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Every condition must hold: same level object, not friendly, not absorbing, accepted by the
    * shared enemy rule, clear of the m_20147_ flag, not shielded by the Ten-Tails entity, and, for
    * players, without Obito's kamui intangibility enabled.
    */
   static boolean enemy(ServerPlayer owner, LivingEntity target) {
      return valid(target) && owner.m_9236_() == target.m_9236_() && !friendly(owner, target)
            && !MangekyoAfflictions.isAbsorbing(target)
            && CanonExpansionEvents.enemy(owner, target) && !target.m_20147_()
            && !TenTailsMadaraEntity.blocksNinjutsu(target, owner)
            && (!(target instanceof Player p) || !SharinganEvents.isAbilityEnabled(p,
                  new ResourceLocation("galdetra", "obito_mangekyo_sharingan"),
                  "kamui_intangibility"));
   }

   /**
    * Boss targets are never dominated; CONTROL only interrupts them and ERASE gives them a 20-tick
    * peace.
    */
   static boolean boss(LivingEntity target) {
      return BossProgression.isBoss(target.m_6095_()) || target instanceof EnderDragon
            || target instanceof WitherBoss;
   }

   /**
    * A countered mark stays alive without Yachihoko active, as long as FullCounter still reports
    * the owner as available.
    */
   private static boolean live(YachihokoJutsus.Mark mark) {
      return valid(mark.owner) && valid(mark.target) && mark.owner.m_9236_() == mark.level
            && mark.target.m_9236_() == mark.level && mark.expires > mark.level.m_46467_()
            && (active(mark.owner)
                  || mark.countered && FullCounter.available(mark.owner));
   }

   /**
    * Scans the whole map each call; expired marks still waiting to be pruned are left out, so they
    * never count toward limits.
    */
   static List<YachihokoJutsus.Mark> marks(ServerPlayer owner) {
      return MARKS.values().stream().filter((m) -> {
         return m.owner == owner && live(m);
      }).toList();
   }

   static boolean marked(ServerPlayer owner, LivingEntity target) {
      YachihokoJutsus.Mark mark = MARKS.get(target.m_20148_());
      return mark != null && mark.owner == owner && live(mark);
   }

   /**
    * A live mark held by another owner blocks branding, but a lapsed one may be overwritten.
    */
   private static boolean eligibleMark(ServerPlayer owner, LivingEntity target) {
      YachihokoJutsus.Mark existing = MARKS.get(target.m_20148_());
      return enemy(owner, target) && (existing == null || !live(existing) || existing.owner == owner);
   }

   /**
    * Returns true for a new or refreshed mark and false when inactive, ineligible, captured or at
    * the limit. When FullCounter captures the impact, the callback brands the victim it receives
    * for MARK_TICKS times its scale: 600 at 0.5 gives 300 ticks.
    */
   static boolean brand(ServerPlayer owner, LivingEntity target, int limit) {
      if (active(owner) && eligibleMark(owner, target)) {
         if (FullCounter.captureImpact(owner, target, (counter, victim, scale) -> {
            counterBrand(counter, victim,
                  Math.round(YachihokoConfig.MARK_TICKS.get() * scale));
         })) {
            return false;
         } else {
            YachihokoJutsus.Mark old = MARKS.get(target.m_20148_());
            // Refreshing an owned live mark skips the limit check, so a full network can still
            // renew its marks.
            if (old != null && old.owner == owner && live(old)) {
               old.refresh();
               return true;
            } else if (marks(owner).size() >= limit) {
               return false;
            } else {
               // Any lapsed mark from another owner on this target is replaced here.
               MARKS.put(target.m_20148_(), new YachihokoJutsus.Mark(owner, target));
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Uses FugakuMangekyoEvents.enemy instead of enemy(), checks no limit, and overwrites whatever
    * mark the target had. A further capture scales the duration again, e.g. 300 at 0.5 becomes
    * 150.
    */
   static void counterBrand(ServerPlayer owner, LivingEntity target, int duration) {
      if (!FugakuMangekyoEvents.enemy(owner, target)) {
         return;
      } else if (FullCounter.captureImpact(owner, target,
            (counter, victim, scale) -> counterBrand(counter, victim, Math.round(duration * scale)))) {
         return;
      } else {
         YachihokoJutsus.Mark mark = new YachihokoJutsus.Mark(owner, target);
         mark.countered = true;
         // Overrides the MARK_TICKS expiry the constructor set, so the mark lasts exactly the
         // scaled duration.
         mark.expires = owner.m_9236_().m_46467_() + duration;
         MARKS.put(target.m_20148_(), mark);
      }
   }

   /**
    * Donors are live marks still counted as enemies, within NETWORK_RANGE (compared squared: 16
    * gives 256), passing the owner's visibility check and holding a chakra bar. Without ABSORB
    * allowed the list is empty, so borrowing and extra availability both depend on ABSORB
    * permission.
    */
   private static List<YachihokoJutsus.Mark> donors(ServerPlayer owner) {
      if (!MangekyoEyes.allowed(owner, POWER, YachihokoJutsus.Move.ABSORB.id)) {
         return List.of();
      } else {
         double range = YachihokoConfig.NETWORK_RANGE.get();
         return marks(owner).stream()
               .filter((m) -> {
                  return enemy(owner, m.target) && owner.m_20280_(m.target) <= range * range
                        && owner.m_142582_(m.target) && NormalChakra.get(m.target) != null;
               }).toList();
      }
   }

   /**
    * Adds each donor's non-negative chakra to the owner's own, summing in a long and clamping to
    * int's maximum: own 50 with donors at 30 and 20 gives 100. An owner without a bar gets 0
    * whatever the donors hold.
    */
   public static int available(LivingEntity owner) {
      EnergyBar bar = NormalChakra.get(owner);
      if (bar == null) {
         return 0;
      } else {
         long amount = (long) bar.get();
         // On the logical client the donor marks are not known, so the budget synced by
         // YachihokoNetwork stands in for them.
         if (owner.m_9236_().f_46443_) {
            return (int) Math.min(2147483647L, amount + YachihokoNetwork.clientBudget(owner));
         } else {
            if (active(owner)) {
               for (YachihokoJutsus.Mark mark : donors((ServerPlayer) owner)) {
                  amount += Math.max(0, NormalChakra.get(mark.target).get());
               }
            }

            return (int) Math.min(2147483647L, amount);
         }
      }
   }

   // Pays the requested chakra from branded donors, in mark order
   public static int borrow(LivingEntity owner, int requested) {
      // Returns 0 for a non-positive request, an inactive owner, or a call made while RAW is set,
      // which stops nested bar changes from borrowing again. Request 50 from donors holding 30 and
      // 40: take 30, then 20, return 50. The result can fall short when donors run dry.
      if (requested > 0 && !RAW.get() && active(owner)) {
         int paid = 0;
         RAW.set(true);

         try {
            for (YachihokoJutsus.Mark mark : donors((ServerPlayer) owner)) {
               EnergyBar bar = NormalChakra.get(mark.target);
               // Never more than the remaining shortfall, and never from a negative bar.
               int take = Math.min(requested - paid, Math.max(0, bar.get()));
               if (take > 0) {
                  // A captured drain takes nothing from this donor; the loop moves on to the next
                  // one.
                  if (FullCounter.captureImpact(owner, mark.target,
                        (counter, victim, scale) -> transfer(victim, counter,
                              Math.round(take * scale)))) {
                     continue;
                  }

                  bar.set(bar.get() - take);
                  paid += take;
                  flow(mark.target, owner);
               }

               // Stops as soon as the request is met, leaving later donors untouched.
               if (paid == requested) {
                  return paid;
               }
            }

            return paid;
         } finally {
            // Reset to false rather than restored, since entry required RAW to be false.
            RAW.set(false);
         }
      } else {
         return 0;
      }
   }

   /**
    * available() includes donor chakra, but the whole amount is passed to the owner's own bar
    * through add. Negative amounts and a missing bar fail; an amount of zero succeeds.
    */
   static boolean spend(ServerPlayer owner, int amount) {
      EnergyBar bar = NormalChakra.get(owner);
      if (amount >= 0 && bar != null && available(owner) >= amount) {
         bar.add(-amount);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Server only. The bar is floored at zero and the result is measured after the set: 40 in
    * reserve with 100 requested leaves 0 and returns 40.
    */
   static int drainReserve(LivingEntity target, int requested) {
      EnergyBar bar = NormalChakra.get(target);
      if (!target.m_9236_().f_46443_ && bar != null && requested > 0) {
         int before = Math.max(0, bar.get());
         boolean previous = RAW.get();
         RAW.set(true);

         try {
            bar.set(Math.max(0, before - requested));
         } finally {
            RAW.set(previous);
         }

         return Math.max(0, before - bar.get());
      } else {
         return 0;
      }
   }

   /**
    * FullCounter may capture only flows that land on a player who counts the source as an enemy.
    */
   private static boolean enemyTransfer(LivingEntity from, LivingEntity to) {
      return to instanceof ServerPlayer player && FugakuMangekyoEvents.enemy(player, from);
   }

   /**
    * The amount is limited by the source's non-negative chakra and the free room in the
    * destination: source 80, destination 90 of 100, request 50 moves 10. When the amount is zero
    * it returns at once, with no particles.
    */
   static int transfer(LivingEntity from, LivingEntity to, int requested) {
      if (from != to && !from.m_9236_().f_46443_ && from.m_9236_() == to.m_9236_() && requested > 0) {
         EnergyBar source = NormalChakra.get(from);
         EnergyBar destination = NormalChakra.get(to);
         if (source != null && destination != null) {
            int amount = Math.min(requested, Math.min(Math.max(0, source.get()),
                  Math.max(0, destination.getMax() - destination.get())));
            if (amount == 0) {
               return 0;
            } else if (enemyTransfer(from, to) && FullCounter.captureImpact(to, from,
                  (owner, victim, scale) -> transfer(victim, owner, Math.round(amount * scale)))) {
               return 0;
            } else {
               // Saving the previous flag keeps RAW set when borrow() reaches this through a
               // capture callback.
               boolean previous = RAW.get();
               RAW.set(true);

               try {
                  source.set(source.get() - amount);
                  destination.set(destination.get() + amount);
               } finally {
                  RAW.set(previous);
               }

               flow(from, to);
               return amount;
            }
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Casts a segment of length RANGE along the look direction from the eye. Candidates must be in
    * range, pass the visibility check and the predicate, and have a box, grown by 0.25, that the
    * segment crosses. The nearest crossing point wins, and null means nothing was hit.
    */
   private static LivingEntity aimed(ServerPlayer owner, Predicate<LivingEntity> predicate) {
      double range = YachihokoConfig.RANGE.get();
      Vec3 start = owner.m_146892_();
      Vec3 end = start.m_82549_(owner.m_20154_().m_82490_(range));
      // The search box spans the segment plus one block, so entities just off the line are still
      // tested.
      return owner.m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(1.0D), (e) -> {
         return e != owner && valid(e) && owner.m_20280_(e) <= range * range && owner.m_142582_(e)
               && predicate.test(e) && e.m_20191_().m_82400_(0.25D).m_82371_(start, end).isPresent();
      }).stream().min(Comparator
            .comparingDouble((e) -> {
               return e.m_20191_().m_82400_(0.25D).m_82371_(start, end).orElse(end).m_82557_(start);
            }))
            .orElse((LivingEntity) null);
   }

   /**
    * The NPC clause is one && chain, so its targeting and anger checks apply only to friendly
    * NPCs, not to allied entities or tamed pets owned by the player.
    */
   private static boolean friendly(ServerPlayer owner, LivingEntity target) {
      return owner.m_7307_(target) || target.m_7307_(owner)
            || target instanceof TamableAnimal pet && owner.m_20148_().equals(pet.m_21805_())
            || ShindoNpcRelations.isFriendlyNpc(target)
                  && (!(target instanceof Mob mob) || mob.m_5448_() != owner && mob.m_21188_() != owner)
                  && (!(target instanceof ShinobiEntity shinobi) || !shinobi.angryAt(owner));
   }

   /**
    * Controlled mobs count as allies of their controller, so command(), friendlyFire() and
    * Control.target() never set them on each other.
    */
   static boolean ally(ServerPlayer owner, LivingEntity target) {
      return valid(target) && target != owner && (friendly(owner, target) || CONTROLS.containsKey(target.m_20148_()) && CONTROLS.get(target.m_20148_()).owner == owner);
   }

   /**
    * Angle a becomes (sin a, −cos a, 0) normalised: at 0 it points straight down, (0, −1, 0); at π
    * straight up.
    */
   static Vec3 moonDirection(ServerLevel level) {
      double angle = (double) level.m_46490_(1.0F);
      return (new Vec3(Math.sin(angle), -Math.cos(angle), 0.0D)).m_82541_();
   }

   /**
    * All checks must hold: two dimension-type flags, one level condition that must be true and two
    * that must be false, a moon direction whose y exceeds 0.05, the owner's block passing
    * m_45527_, and a 128-block ray toward the moon that hits no collider block, with fluids
    * ignored.
    */
   static boolean moonVisible(ServerPlayer owner) {
      ServerLevel level = owner.m_284548_();
      Vec3 direction = moonDirection(level);
      return level.m_6042_().f_223549_() && level.m_6042_().f_63858_() && level.m_46462_()
            && !level.m_46471_() && !level.m_46470_() && direction.f_82480_ > 0.05D
            && level.m_45527_(owner.m_20183_())
            && level.m_45547_(new ClipContext(owner.m_146892_(),
                  owner.m_146892_().m_82549_(direction.m_82490_(128.0D)),
                  ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
                  .m_6662_() == HitResult.Type.MISS;
   }

   /**
    * When the power is inactive, pressed state and owned peace records are dropped. When active,
    * every 10 ticks the surplus the owner could borrow (available minus own chakra) is synced,
    * then each move is checked for a fresh press.
    */
   @SubscribeEvent
   public static void input(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer owner) {
         if (!active(owner)) {
            // Sync only when an entry existed, so the zero budget goes out once after deactivation
            // rather than every tick.
            if (PRESSED.remove(owner.m_20148_()) != null) {
               YachihokoNetwork.sync(owner, 0);
            }

            PEACE.values().removeIf((p) -> {
               return p.owner == owner;
            });
         } else {
            if (owner.f_19797_ % 10 == 0) {
               EnergyBar bar = NormalChakra.get(owner);
               YachihokoNetwork.sync(owner,
                     Math.max(0, available(owner) - (bar == null ? 0 : bar.get())));
            }

            Set<YachihokoJutsus.Move> pressed = PRESSED.computeIfAbsent(owner.m_20148_(),
                  (k) -> {
                     return EnumSet.noneOf(YachihokoJutsus.Move.class);
                  });

            // Cast once per press of each enabled ability
            for (YachihokoJutsus.Move move : YachihokoJutsus.Move.values()) {
               // pressed.add is true only on the first tick of a press; releasing the ability
               // clears the move again. A cast that fails still uses up that press.
               boolean down = SharinganEvents.isAbilityEnabled(owner, POWER, move.id)
                     && MangekyoEyes.allowed(owner, POWER, move.id);
               if (down && pressed.add(move)) {
                  cast(owner, move);
               }

               if (!down) {
                  pressed.remove(move);
               }
            }

         }
      }
   }

   /**
    * Returns true when the technique went off, including a miss with no target. Gates, then the
    * per-move prechecks, run before any chakra is spent, so a failed precheck costs nothing.
    */
   static boolean cast(ServerPlayer owner, YachihokoJutsus.Move move) {
      if (active(owner) && MangekyoEyes.allowed(owner, POWER, move.id) && !CombatGuard.preventsAttacks(owner)
            && !NeuralDisruption.paralyzed(owner) && !KokuyoCrystallization.immobilized(owner)) {
         long now = owner.m_9236_().m_46467_();
         YachihokoConfig.Technique cfg = move.config();
         // With live controlled mobs, CONTROL issues orders instead and skips both the ready check
         // and the cost.
         if (move == YachihokoJutsus.Move.CONTROL && command(owner)) {
            return true;
         } else if (owner.getPersistentData().m_128454_("galdetra:yachihoko_ready_" + move.id) > now) {
            return fail(owner, "Yachihoko is recovering.");
         } else {
            LivingEntity target = null;
            List<LivingEntity> area = List.of();
            switch (move) {
            case BRAND:
               target = aimed(owner, (e) -> {
                  return eligibleMark(owner, e);
               });
               // Fails only when the aimed target isn't already our mark and the network holds
               // MAX_MARKS live marks, so renewing at the cap still works.
               if ((target == null || !marked(owner, target))
                     && marks(owner).size() >= YachihokoConfig.MAX_MARKS.get()) {
                  return fail(owner, "The ordinary Branding network is full.");
               }
               break;
            case ABSORB: {
               EnergyBar own = NormalChakra.get(owner);
               if (own == null || own.get() >= own.getMax()
                     || donors(owner).stream().noneMatch((m) -> {
                        return NormalChakra.get(m.target).get() > 0;
                     })) {
                  return fail(owner, "No linked chakra available, or your reserves are full.");
               }
               break;
            }
            case CONTROL:
               target = aimed(owner, (e) -> {
                  return marked(owner, e) && enemy(owner, e);
               });
               // An aimed target that is neither a mob nor a player makes the cast fail silently,
               // before any cost.
               if (target != null && !(target instanceof Mob) && !(target instanceof Player)) {
                  return false;
               }

               if (target != null && target.getPersistentData()
                     .m_128403_("galdetra:kotoamatsukami_controller")) {
                  return fail(owner, "Another mind-control technique already affects this target.");
               }
               break;
            case TRANSFER: {
               target = aimed(owner, (e) -> {
                  return ally(owner, e) && NormalChakra.get(e) != null
                        && NormalChakra.get(e).get() < NormalChakra.get(e).getMax();
               });
               EnergyBar own = NormalChakra.get(owner);
               // Own chakra must exceed the cost itself: cost 20 with 20 in reserve fails.
               if (own == null || own.get() <= cfg.cost().get()) {
                  return fail(owner, "Keep some personal chakra to transfer.");
               }
               break;
            }
            case ERASE:
               target = aimed(owner, (e) -> {
                  return e instanceof Mob && enemy(owner, e);
               });
               break;
            case MOON: {
               if (!moonVisible(owner)) {
                  return fail(owner, "Engraved Tsukuyomi requires a clear, visible Moon at night.");
               }

               // Nearest first, capped at MOON_MARKS, among entities inside the sphere that can be
               // marked and pass the visibility check. Fails when MOON_MARKS live marks already
               // exist and none of the area is already ours.
               double radius = YachihokoConfig.MOON_RADIUS.get();
               area = owner.m_284548_()
                     .m_6443_(LivingEntity.class,
                           owner.m_20191_().m_82400_(radius),
                           (e) -> {
                              return AbilityCollision.intersectsSphere(e.m_20191_(),
                                    owner.m_20182_(), radius)
                                    && eligibleMark(owner, e) && owner.m_142582_(e);
                           })
                     .stream().sorted(Comparator.comparingDouble(owner::m_20280_))
                     .limit(YachihokoConfig.MOON_MARKS.get()).toList();
               if (marks(owner).size() >= YachihokoConfig.MOON_MARKS.get()
                     && area.stream().noneMatch((e) -> {
                        return marked(owner, e);
                     })) {
                  return fail(owner, "The Moon's marking network is full.");
               }
               break;
            }
            default:
               break;
            }

            // Cost and cooldown are applied only after every precheck passes; the cooldown is
            // written only after a successful spend.
            if (!spend(owner, cfg.cost().get())) {
               return fail(owner, "Not enough available chakra.");
            } else {
               owner.getPersistentData().m_128356_("galdetra:yachihoko_ready_" + move.id,
                     now + cfg.cooldown().get());
               // The Palladium ability cooldown is mirrored only when the power has a trigger bar;
               // CONTROL gets 5 ticks there while the stored ready time uses the configured
               // cooldown.
               AbilityInstance ability = SusanooPower.hasTriggerBar(POWER)
                     ? PowerManager.getPowerHandler(owner).map(
                           (h) -> {
                              return h.getPowerHolders().get(POWER);
                           })
                           .map((h) -> {
                              return h.getAbilities()
                                    .get(move.id);
                           }).orElse(null)
                     : null;
               if (ability != null) {
                  ability.startCooldown(owner,
                        move == YachihokoJutsus.Move.CONTROL ? 5
                              : cfg.cooldown().get());
               }

               // Single-target moves with no target still pay and cool down, and show a miss at
               // the RANGE point; ABSORB and MOON have no target and go on to the switch below.
               if (target == null && (move == YachihokoJutsus.Move.BRAND
                     || move == YachihokoJutsus.Move.CONTROL || move == YachihokoJutsus.Move.TRANSFER
                     || move == YachihokoJutsus.Move.ERASE)) {
                  JutsuAim.miss(owner,
                        JutsuAim.point(owner, YachihokoConfig.RANGE.get()),
                        12076287);
                  JutsuVisuals.handCast(owner, false);
                  return true;
               } else {
                  switch (move) {
                  case BRAND:
                     // The result is ignored; a capture at this point still leaves the cost paid.
                     brand(owner, target, YachihokoConfig.MAX_MARKS.get());
                     break;
                  case ABSORB:
                     // Each donor in mark order gives up to DRAIN; transfer() clamps to the
                     // owner's remaining room, so later donors give nothing once the owner is
                     // full.
                     for (YachihokoJutsus.Mark donor : donors(owner)) {
                        transfer(donor.target, owner, YachihokoConfig.DRAIN.get());
                     }
                     break;
                  case CONTROL:
                     // Non-mob, non-player targets were rejected earlier, so the cast to Mob
                     // holds; dominate() checks its own conditions again and may still refuse.
                     if (!(target instanceof Player) && !boss(target)) {
                        dominate(owner, (Mob) target);
                     } else {
                        interrupt(target);
                     }
                     break;
                  case TRANSFER:
                     transfer(owner, target, YachihokoConfig.TRANSFER_AMOUNT.get());
                     break;
                  case ERASE:
                     erase(owner, (Mob) target);
                     break;
                  case MOON:
                     // Each brand uses MOON_MARKS as its limit, so once the network fills, the
                     // remaining targets in the area are skipped silently.
                     for (LivingEntity t : area) {
                        brand(owner, t, YachihokoConfig.MOON_MARKS.get());
                     }

                     Vec3 sky = owner.m_146892_().m_82549_(moonDirection(
                           owner.m_284548_()).m_82490_(18.0D));
                     JutsuVisuals.send(owner, JutsuVisuals.Shape.YACHIHOKO_MARK, sky, sky, 12076287, 4.0D,
                           20);
                     flow(sky, owner.m_146892_(), owner.m_284548_());
                     break;
                  default:
                     break;
                  }

                  JutsuVisuals.handCast(owner, false);
                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Shows the message on the action bar and always returns false, so callers can return it
    * directly.
    */
   private static boolean fail(ServerPlayer owner, String message) {
      owner.m_5661_(Component.m_237113_(message), true);
      return false;
   }

   /**
    * Applies two short effects, 60 and 20 ticks at amplifier 0; mobs also lose their target and
    * stop moving.
    */
   private static void interrupt(LivingEntity target) {
      MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19604_, 60, 0));
      MangekyoAfflictions.applyEffect(target, new MobEffectInstance(MobEffects.f_19613_, 20, 0));
      if (target instanceof Mob mob) {
         mob.m_6710_((LivingEntity) null);
         mob.m_21573_().m_26573_();
      }

   }

   /**
    * Only state that points at this owner is cleared: target, last attacker, neutral anger, and
    * two brain memories. Each memory is checked as registered first, since a brain may lack those
    * modules.
    */
   private static void clearAggression(Mob mob, ServerPlayer owner) {
      if (mob.m_5448_() == owner) {
         mob.m_6710_((LivingEntity) null);
      }

      if (mob.m_21188_() == owner) {
         mob.m_6703_((LivingEntity) null);
      }

      if (mob instanceof NeutralMob neutral && owner.m_20148_().equals(neutral.m_6120_())) {
         neutral.m_21662_();
      }

      Brain<?> brain = mob.m_6274_();
      if (brain.m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED)
            && brain.m_21952_(MemoryModuleType.f_26372_).orElse(null) == owner) {
         brain.m_21936_(MemoryModuleType.f_26372_);
      }

      if (brain.m_21876_(MemoryModuleType.f_26334_, MemoryStatus.REGISTERED)
            && owner.m_20148_().equals(brain.m_21952_(MemoryModuleType.f_26334_).orElse(null))) {
         brain.m_21936_(MemoryModuleType.f_26334_);
      }

      mob.m_21573_().m_26573_();
   }

   /**
    * While the peace record lasts, targeting() cancels retargets onto the owner and tickEffects()
    * clears aggression again every 5 ticks. Bosses get only 20 ticks plus an interrupt.
    */
   static void erase(ServerPlayer owner, Mob target) {
      clearAggression(target, owner);
      PEACE.put(target.m_20148_(),
            new YachihokoJutsus.Peace(owner, target,
                  owner.m_9236_().m_46467_() + (boss(target) ? 20
                        : YachihokoConfig.MEMORY_TICKS.get())));
      if (boss(target)) {
         interrupt(target);
      }

      flow(owner, target);
   }

   /**
    * Needs a live mark of this owner, a non-boss and an enemy. Any old control is released first,
    * so the new Control records the mob's restored original state. It is built before
    * clearAggression, so a target aimed at the owner is remembered and given back on release.
    */
   static boolean dominate(ServerPlayer owner, Mob mob) {
      if (marked(owner, mob) && !boss(mob) && enemy(owner, mob)) {
         release(mob.m_20148_());
         YachihokoJutsus.Control control = new YachihokoJutsus.Control(owner, mob);
         CONTROLS.put(mob.m_20148_(), control);
         clearAggression(mob, owner);
         mob.m_6710_((LivingEntity) null);
         // Priority 0 in the goal selector puts the control ahead of the mob's other goals.
         mob.f_21345_.m_25352_(0, control);
         flow(owner, mob);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sneaking gives FOLLOW, an aimed enemy that isn't an ally gives ATTACK, otherwise DEFEND;
    * every live control of the owner receives the same order and attack target, which is null for
    * the other two.
    */
   private static boolean command(ServerPlayer owner) {
      List<YachihokoJutsus.Control> controlled = CONTROLS.values().stream()
            .filter((c) -> {
               return c.owner == owner && c.live();
            }).toList();
      if (controlled.isEmpty()) {
         return false;
      } else {
         LivingEntity target = aimed(owner, (e) -> {
            return enemy(owner, e) && !ally(owner, e);
         });
         YachihokoJutsus.Order order = owner.m_6144_() ? YachihokoJutsus.Order.FOLLOW
               : (target != null ? YachihokoJutsus.Order.ATTACK : YachihokoJutsus.Order.DEFEND);

         for (YachihokoJutsus.Control control : controlled) {
            control.order = order;
            control.attack = target;
         }

         owner.m_5661_(Component.m_237113_("Yachihoko: " + order.name().toLowerCase(Locale.ROOT)),
               true);
         return true;
      }
   }

   /**
    * Does nothing when no control is recorded. A stored attacker or target is given back only if
    * it is still valid, and the target only if it is in the mob's level.
    */
   private static void release(UUID id) {
      YachihokoJutsus.Control control = CONTROLS.remove(id);
      if (control != null) {
         control.mob.f_21345_.m_25363_(control);
         control.mob.m_21573_().m_26573_();
         if (control.mob instanceof NeutralMob neutral) {
            neutral.m_6925_(control.originalAngerTarget);
            neutral.m_7870_(control.originalAngerTime);
         }

         control.mob
               .m_6703_(control.originalAttacker != null && valid(control.originalAttacker)
                     ? control.originalAttacker
                     : null);
         control.mob
               .m_6710_(control.originalTarget != null && valid(control.originalTarget)
                     && control.originalTarget.m_9236_() == control.mob.m_9236_()
                           ? control.originalTarget
                           : null);
      }

   }

   /**
    * Lowest priority runs after other handlers, so this override wins. A live control forces its
    * own choice, even null; a peace record then cancels any new target that is its owner.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void targeting(LivingChangeTargetEvent event) {
      if (event.getEntity() instanceof Mob mob) {
         YachihokoJutsus.Control control = CONTROLS.get(mob.m_20148_());
         if (control != null && control.live()) {
            event.setNewTarget(control.target());
         }

         YachihokoJutsus.Peace peace = PEACE.get(mob.m_20148_());
         if (peace != null && peace.expires > mob.m_9236_().m_46467_()
               && event.getNewTarget() == peace.owner) {
            event.setNewTarget((LivingEntity) null);
         }
      }

   }

   /**
    * Cancels attacks on a controlled mob by its controller or their allies, and attacks by a
    * controlled mob on its controller or their allies.
    */
   @SubscribeEvent
   public static void friendlyFire(LivingAttackEvent event) {
      YachihokoJutsus.Control protectedAlly = CONTROLS.get(event.getEntity().m_20148_());
      if (protectedAlly != null && protectedAlly.live()
            && event.getSource().m_7639_() instanceof LivingEntity attacker
            && (attacker == protectedAlly.owner || ally(protectedAlly.owner, attacker))) {
         event.setCanceled(true);
      }

      if (event.getSource().m_7639_() instanceof Mob mob) {
         YachihokoJutsus.Control control = CONTROLS.get(mob.m_20148_());
         if (control != null && control.live()
               && (event.getEntity() == control.owner
                     || ally(control.owner, event.getEntity()))) {
            event.setCanceled(true);
         }
      }

   }

   @SubscribeEvent
   public static void tick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         tickEffects();
      }
   }

   /**
    * The lists are copied so entries can be removed while iterating. Marks draw their marker every
    * 5 game ticks of their level; peace targets are cleared every 5 ticks of their own age.
    */
   static void tickEffects() {
      for (YachihokoJutsus.Mark mark : List.copyOf(MARKS.values())) {
         if (!live(mark)) {
            MARKS.remove(mark.target.m_20148_());
            // Control.live() needs the mark anyway, so the control is released together with the
            // lapsed mark.
            release(mark.target.m_20148_());
         } else if (mark.level.m_46467_() % 5L == 0L) {
            Vec3 pos = mark.target.m_146892_().m_82520_(0.0D, 0.35D, 0.0D);
            JutsuVisuals.steady(mark.owner, JutsuVisuals.Shape.YACHIHOKO_MARK, pos, pos, 12076287,
                  0.32D, mark.target.m_19879_());
            mark.level.m_8767_(PURPLE, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.15D, 0.12D,
                  0.15D, 0.0D);
         }
      }

      for (YachihokoJutsus.Control control : List.copyOf(CONTROLS.values())) {
         if (!control.live()) {
            release(control.mob.m_20148_());
         }
      }

      // Records end when either side is invalid, the two sides are in different levels, or the
      // time has run out.
      PEACE.values()
            .removeIf((p) -> {
               return !valid(p.owner) || !valid(p.target)
                     || p.owner.m_9236_() != p.target.m_9236_()
                     || p.expires <= p.target.m_9236_().m_46467_();
            });

      for (YachihokoJutsus.Peace peace : PEACE.values()) {
         if (peace.target.f_19797_ % 5 == 0) {
            clearAggression(peace.target, peace.owner);
         }
      }

   }

   private static void flow(LivingEntity from, LivingEntity to) {
      if (from.m_9236_() instanceof ServerLevel level) {
         flow(from.m_146892_(), to.m_146892_(), level);
      }

   }

   /**
    * Six particles at t = 0 to 5/6 along the line, so none lands on the end point, spiralling with
    * radius sin(tπ)·0.1, which peaks at 0.1 when i is 3. With count 0 the velocity arguments give
    * each particle its motion toward the end point.
    */
   private static void flow(Vec3 from, Vec3 to, ServerLevel level) {
      Vec3 axis = to.m_82546_(from).m_82541_();
      Vec3 side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
      // When the axis is vertical its cross product with up is near zero, so a fixed x axis is
      // used instead.
      side = side.m_82556_() < 1.0E-10D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
      Vec3 up = side.m_82537_(axis);

      for (int i = 0; i < 6; i++) {
         double t = (double) i / 6.0D;
         // The phase grows by 0.16 per game tick and 1.8 per point, so the spiral turns over time.
         double angle = (double) level.m_46467_() * 0.16D + (double) i * 1.8D;
         double radius = Math.sin(t * Math.PI) * 0.1D;
         Vec3 point = from.m_165921_(to, t).m_82549_(side.m_82490_(Math.cos(angle) * radius))
               .m_82549_(up.m_82490_(Math.sin(angle) * radius));
         Vec3 velocity = to.m_82546_(point).m_82541_().m_82490_(0.35D);
         level.m_8767_(PURPLE, point.f_82479_, point.f_82480_, point.f_82481_, 0, velocity.f_82479_,
               velocity.f_82480_, velocity.f_82481_, 1.0D);
      }

   }

   /**
    * The identity checks skip records held by another entity with the same UUID and records the
    * entity owns itself. After a mark is removed, the owner's borrowable surplus is synced again.
    * Returns whether anything was removed.
    */
   static boolean clearEffectsOn(LivingEntity target) {
      UUID id = target.m_20148_();
      boolean changed = false;
      YachihokoJutsus.Mark mark = MARKS.get(id);
      if (mark != null && mark.target == target && mark.owner != target) {
         MARKS.remove(id);
         release(id);
         changed = true;
         EnergyBar reserve = NormalChakra.get(mark.owner);
         YachihokoNetwork.sync(mark.owner,
               Math.max(0, available(mark.owner) - (reserve == null ? 0 : reserve.get())));
      }

      YachihokoJutsus.Control control = CONTROLS.get(id);
      if (control != null && control.mob == target && control.owner != target) {
         release(id);
         changed = true;
      }

      YachihokoJutsus.Peace peace = PEACE.get(id);
      if (peace != null && peace.target == target && peace.owner != target) {
         PEACE.remove(id);
         changed = true;
      }

      return changed;
   }

   /**
    * Drops every mark, control and peace record in which the entity is owner or target, plus its
    * held moves; a player's synced budget is zeroed first.
    */
   static void clear(LivingEntity entity) {
      if (entity instanceof ServerPlayer player) {
         YachihokoNetwork.sync(player, 0);
      }

      for (YachihokoJutsus.Mark mark : List.copyOf(MARKS.values())) {
         if (mark.owner == entity || mark.target == entity) {
            MARKS.remove(mark.target.m_20148_());
            release(mark.target.m_20148_());
         }
      }

      for (YachihokoJutsus.Control control : List.copyOf(CONTROLS.values())) {
         if (control.owner == entity || control.mob == entity) {
            release(control.mob.m_20148_());
         }
      }

      PEACE.values()
            .removeIf((p) -> {
               return p.owner == entity || p.target == entity;
            });
      PRESSED.remove(entity.m_20148_());
   }

   /**
    * Server-side deaths only; the handlers below clear the same records on logout, dimension
    * change, respawn copy and leaving a level.
    */
   @SubscribeEvent
   public static void death(LivingDeathEvent event) {
      if (!event.getEntity().m_9236_().f_46443_) {
         clear(event.getEntity());
      }

   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      clear(event.getEntity());
   }

   @SubscribeEvent
   public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      clear(event.getEntity());
   }

   /**
    * The original player object is the one stored as owner, so it is cleared, not the clone.
    */
   @SubscribeEvent
   public static void clone(PlayerEvent.Clone event) {
      clear(event.getOriginal());
   }

   @SubscribeEvent
   public static void leave(EntityLeaveLevelEvent event) {
      if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity e) {
         clear(e);
      }

   }

   /**
    * Controls are released rather than dropped so their goals come off and each mob's state is
    * restored; RAW.remove only affects the calling thread.
    */
   @SubscribeEvent
   public static void stop(ServerStoppingEvent event) {
      for (UUID id : List.copyOf(CONTROLS.keySet())) {
         release(id);
      }

      MARKS.clear();
      PEACE.clear();
      PRESSED.clear();
      RAW.remove();
   }

   private record Peace(ServerPlayer owner, Mob target, long expires) {
   }

   /**
    * Goal that drives a dominated mob; it records the mob's target, attacker and anger at creation
    * for release(). Its flags keep other goals that use move, look or target from running
    * alongside it.
    */
   static final class Control extends Goal {
      final ServerPlayer owner;
      final Mob mob;
      final LivingEntity originalTarget;
      final LivingEntity originalAttacker;
      final UUID originalAngerTarget;
      final int originalAngerTime;
      final long expires;
      YachihokoJutsus.Order order;
      LivingEntity attack;
      int attackDelay;

      Control(ServerPlayer owner, Mob mob) {
         this.order = YachihokoJutsus.Order.DEFEND;
         this.owner = owner;
         this.mob = mob;
         this.originalTarget = mob.m_5448_();
         this.originalAttacker = mob.m_21188_();
         this.originalAngerTarget = mob instanceof NeutralMob neutral ? neutral.m_6120_() : null;
         this.originalAngerTime = mob instanceof NeutralMob neutralTime ? neutralTime.m_6784_() : 0;
         this.expires = owner.m_9236_().m_46467_()
               + YachihokoConfig.CONTROL_TICKS.get();
         this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
      }

      /**
       * Ends when the owner or mob stops being valid, they are in different levels, the power or
       * the ability lapses, time runs out, or the mark is lost.
       */
      boolean live() {
         return YachihokoJutsus.valid(this.owner) && YachihokoJutsus.valid(this.mob)
               && this.owner.m_9236_() == this.mob.m_9236_() && YachihokoJutsus.active(this.owner)
               && MangekyoEyes.allowed(this.owner, YachihokoJutsus.POWER,
                     YachihokoJutsus.Move.CONTROL.id)
               && this.owner.m_9236_().m_46467_() < this.expires
               && YachihokoJutsus.marked(this.owner, this.mob);
      }

      /**
       * Both the start and continue checks call live(), so the goal stops as soon as control
       * lapses.
       */
      public boolean m_8036_() {
         return this.live();
      }

      public boolean m_8045_() {
         return this.live();
      }

      public boolean m_183429_() {
         return true;
      }

      /**
       * FOLLOW has no target; ATTACK uses the commanded one; DEFEND uses the owner's last
       * attacker, dropped after 200 ticks. Any candidate must be an enemy, not an ally, not the
       * mob itself, and within 24 blocks (576 = 24²).
       */
      LivingEntity target() {
         if (this.order == YachihokoJutsus.Order.FOLLOW) {
            return null;
         } else {
            LivingEntity candidate = this.order == YachihokoJutsus.Order.ATTACK ? this.attack : this.owner.m_21188_();
            if (this.order == YachihokoJutsus.Order.DEFEND
                  && this.owner.f_19797_ - this.owner.m_21213_() > 200) {
               candidate = null;
            }

            return candidate != null && candidate != this.mob && YachihokoJutsus.enemy(this.owner, candidate)
                  && !YachihokoJutsus.ally(this.owner, candidate)
                  && this.mob.m_20280_(candidate) <= 576.0D ? candidate : null;
         }
      }

      /**
       * The mob's target is set every tick. With no target it follows once over 3 blocks away (9 =
       * 3²). Width 0.6 gives reach 1.2, so a hit needs squared distance at most 1.44 plus the
       * target's width; attacks are 20 ticks apart.
       */
      public void m_8037_() {
         LivingEntity target = this.target();
         this.mob.m_6710_(target);
         if (this.attackDelay > 0) {
            --this.attackDelay;
         }

         if (target == null) {
            if (this.mob.m_20280_(this.owner) > 9.0D) {
               this.mob.m_21573_().m_5624_(this.owner, 1.15D);
            } else {
               this.mob.m_21573_().m_26573_();
            }

         } else {
            this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            this.mob.m_21573_().m_5624_(target, 1.2D);
            double reach = (double) (this.mob.m_20205_() * 2.0F);
            if (this.attackDelay == 0
                  && this.mob.m_20280_(target) <= reach * reach + (double) target.m_20205_()
                  && this.mob.m_142582_(target)) {
               this.attackDelay = 20;
               this.mob.m_6674_(InteractionHand.MAIN_HAND);
               // The arm always swings; damage is dealt only when the mob has the
               // Attributes.f_22281_ attribute.
               if (this.mob.m_21051_(Attributes.f_22281_) != null) {
                  this.mob.m_7327_(target);
               }

            }
         }
      }

      public void m_8041_() {
         this.mob.m_21573_().m_26573_();
      }
   }
}
