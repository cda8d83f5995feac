/*
 * Runs a summoned-weapon ability on the server: a player toggles it on, picks one of four forms,
 * and receives owner-tagged weapon stacks in the main hand, plus the offhand for dual forms.
 * Per-player State in STATES records the form, when it formed, the next upkeep drain and the last
 * tick a hit was charged. Input arrives by polling ability flags every player tick, with PRESSED
 * and WEAPON_PRESSED turning held flags into single presses. Each tick re-checks the weapons and
 * drains upkeep, while the attack and hurt handlers block hits until ready and charge per-hit
 * chakra. Logout, dimension change, clone and server stop drop the state.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class Kokujin {
  public static final ResourceLocation POWER =
      new ResourceLocation("galdetra", "geo_mangekyo_sharingan");
  public static final String ABILITY = "kokujin";
  /**
   * Settle time after any (re)form, for example formed at tick 100 means attacks and switches work
   * from tick 116.
   */
  public static final int FORM_TICKS = 16;

  /**
   * Columns: title, reach, damage, upkeep paid every 20 ticks, chakra per hit tick, and cooldown,
   * which the weapon item turns into attack speed.
   */
  public enum Form {
    DUAL_BLADES("Dual Blades", 9, 16, 4, 8, 8),
    HAMMER("Bo Staff", 12, 18, 6, 10, 8),
    SCYTHE("Scythe", 8.25, 20, 9, 14, 8),
    DUAL_AXES("Dual Axes", 6.75, 26, 12, 18, 8);

    public final String title;
    public final double reach;
    public final int damage;
    public final int upkeep;
    public final int cost;
    public final int cooldown;

    public boolean dual() {
      return this == DUAL_BLADES || this == DUAL_AXES;
    }

    public String ability() {
      // For example DUAL_AXES gives "kokujin_dual_axes", the per-form ability key that tick polls.
      return "kokujin_" + name().toLowerCase(Locale.ROOT);
    }

    Form(
        final String title,
        final double reach,
        final int damage,
        final int upkeep,
        final int cost,
        final int cooldown) {
      this.title = title;
      this.reach = reach;
      this.damage = damage;
      this.upkeep = upkeep;
      this.cost = cost;
      this.cooldown = cooldown;
    }
  }

  private static final class State {
    Form form;
    long formed;
    long nextDrain;
    /**
     * Starting at -1 means the first hit at any real game time is charged.
     */
    long paidHit = -1;

    State(final Form form, final long now) {
      this.form = form;
      this.formed = now;
      // The first upkeep falls 20 ticks after forming; the activation cost covers the opening
      // second.
      this.nextDrain = now + 20;
    }
  }

  private static final Map<UUID, State> STATES = new HashMap<>();
  /**
   * Holds a player's UUID while the toggle flag is held, so one hold fires activate once.
   */
  private static final Set<UUID> PRESSED = new HashSet<>();
  /**
   * Per player, the form ability keys currently held, giving the same one-shot behaviour for each
   * form.
   */
  private static final Map<UUID, Set<String>> WEAPON_PRESSED = new HashMap<>();

  private Kokujin() {}

  public static boolean active(final Player p) {
    return STATES.containsKey(p.m_20148_());
  }

  static boolean allowed(final ServerPlayer p) {
    return p.m_6084_()
        && !p.m_5833_()
        && MangekyoEyes.allowed(p, POWER, ABILITY);
  }

  static boolean pay(final ServerPlayer p, final int cost) {
    final EnergyBar chakra = NormalChakra.get(p);
    // Nothing is deducted on failure, and an exact balance is enough, for example 40 with cost 40
    // leaves 0.
    if (chakra == null || chakra.get() < cost) return false;
    chakra.set(chakra.get() - cost);
    return true;
  }

  public static Item item(final Form form) {
    return switch (form) {
      case DUAL_BLADES -> GaldeTra.KOKUJIN_SWORD.get();
      case HAMMER -> GaldeTra.KOKUJIN_HAMMER.get();
      case SCYTHE -> GaldeTra.KOKUJIN_SCYTHE.get();
      case DUAL_AXES -> GaldeTra.KOKUJIN_AXE.get();
    };
  }

  /**
   * Compares by identity (==), so the stack must be the very instance in the main hand, or, for
   * dual forms, offhand slot 0. It must also be the form's item and carry this player's UUID; a
   * lookalike copy elsewhere fails.
   */
  public static boolean valid(final ServerPlayer p, final ItemStack stack) {
    final State s = STATES.get(p.m_20148_());
    final CompoundTag tag = stack.m_41783_();
    return s != null
        && allowed(p)
        && (stack == p.m_21205_()
            || s.form.dual()
                && stack == p.m_150109_().f_35976_.get(0))
        && stack.m_150930_(item(s.form))
        && tag != null
        && tag.m_128403_("KokujinOwner")
        && tag.m_128342_("KokujinOwner").equals(p.m_20148_());
  }

  public static boolean ready(final ServerPlayer p) {
    final State s = STATES.get(p.m_20148_());
    return s != null
        && valid(p, p.m_21205_())
        && (!s.form.dual()
            || valid(p, p.m_150109_().f_35976_.get(0)))
        && p.m_9236_().m_46467_() - s.formed >= FORM_TICKS
        && !CombatGuard.preventsAttacks(p)
        && !p.m_6117_();
  }

  /**
   * Never overwrites an unrelated offhand item: a dual form needs the offhand empty or already
   * holding a valid Kokujin weapon.
   */
  private static boolean canEquip(final ServerPlayer p, final Form form) {
    return !form.dual()
        || p.m_150109_().f_35976_.get(0).m_41619_()
        || valid(p, p.m_150109_().f_35976_.get(0));
  }

  /**
   * Builds a fresh owned stack each time. A dual form gets a separate copy in the offhand so each
   * hand passes valid's identity test; a single form removes a leftover Kokujin offhand weapon.
   */
  private static void equip(final ServerPlayer p, final State state) {
    final ItemStack stack = new ItemStack(item(state.form));
    stack.m_41784_().m_128362_("KokujinOwner", p.m_20148_());
    stack.m_41784_().m_128356_("KokujinFormed", state.formed);
    stack.m_41784_().m_128379_("Unbreakable", true);
    p.m_21008_(InteractionHand.MAIN_HAND, stack);
    if (state.form.dual()) {
      p.m_21008_(InteractionHand.OFF_HAND, stack.m_41777_());
    } else if (p.m_150109_().f_35976_.get(0).m_41720_()
        instanceof KokujinWeaponItem) {
      p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
    }
  }

  /**
   * Sneaking cycles the remembered form with floorMod, so 3 wraps to 0. While active this re-forms
   * for 12 chakra; while inactive it only changes the selection, for free. Without sneaking, an
   * active state stops, otherwise the selected form is summoned for 40.
   */
  static boolean activate(final ServerPlayer p) {
    if (!allowed(p)) return false;
    final long now = p.m_9236_().m_46467_();
    State s = STATES.get(p.m_20148_());
    if (p.m_6144_()) {
      if (s != null
          && (!valid(p, p.m_21205_()) || now - s.formed < FORM_TICKS)) return false;
      final int choice =
          Math.floorMod(p.getPersistentData().m_128451_("galdetra:kokujin_form") + 1, 4);
      if (s != null && !canEquip(p, Form.values()[choice])) {
        p.m_5661_(Component.m_237113_("Kokujin: empty your offhand for dual weapons."), true);
        return false;
      }
      // Payment comes after the offhand check, so a refused switch costs nothing. The selection is
      // saved only once paid.
      if (s != null && !pay(p, 12)) return false;
      p.getPersistentData().m_128405_("galdetra:kokujin_form", choice);
      if (s != null) {
        s.form = Form.values()[choice];
        s.formed = now;
        equip(p, s);
      }
      p.m_5661_(Component.m_237113_("Kokujin: " + Form.values()[choice].title), true);
      return true;
    }
    if (s != null) {
      stop(p);
      return true;
    }
    final Form selected =
        Form.values()[Math.floorMod(p.getPersistentData().m_128451_("galdetra:kokujin_form"), 4)];
    if (!canEquip(p, selected)) {
      p.m_5661_(Component.m_237113_("Kokujin: empty your offhand for dual weapons."), true);
      return false;
    }
    // Thanks to short-circuiting, chakra is only taken when the main hand is empty; one message
    // covers both failures.
    if (!p.m_21205_().m_41619_() || !pay(p, 40)) {
      p.m_5661_(Component.m_237113_("Kokujin requires 40 chakra and an empty main hand."), true);
      return false;
    }
    // Same stored index as selected, read again.
    s =
        new State(
            Form.values()[Math.floorMod(p.getPersistentData().m_128451_("galdetra:kokujin_form"), 4)],
            now);
    STATES.put(p.m_20148_(), s);
    equip(p, s);
    return true;
  }

  @SubscribeEvent
  public static void tick(final TickEvent.PlayerTickEvent e) {
    // Only the END phase for server players is handled, so each player runs once per tick.
    if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
    final Set<String> pressed = WEAPON_PRESSED.computeIfAbsent(p.m_20148_(), id -> new HashSet<>());
    for (Form form : Form.values()) {
      boolean enabled =
          allowed(p) && SharinganEvents.isAbilityEnabled(p, POWER, form.ability());
      // add returns true only on the first enabled tick, so a held key fires once. Losing the
      // ability counts as releasing it and re-arms the key.
      if (enabled && pressed.add(form.ability())) activate(p, form);
      if (!enabled) pressed.remove(form.ability());
    }
    boolean down = SharinganEvents.isAbilityEnabled(p, POWER, ABILITY);
    if (down && PRESSED.add(p.m_20148_())) activate(p);
    if (!down) PRESSED.remove(p.m_20148_());
    final State s = STATES.get(p.m_20148_());
    if (s == null) return;
    // If either weapon is swapped, moved or dropped, the identity test fails and stop wipes every
    // remaining Kokujin weapon.
    if (!valid(p, p.m_21205_())
        || s.form.dual()
            && !valid(p, p.m_150109_().f_35976_.get(0))) {
      stop(p);
      return;
    }
    final long now = p.m_9236_().m_46467_();
    // For example SCYTHE drains 9 chakra every 20 ticks, and failing to pay ends the ability.
    if (now >= s.nextDrain) {
      s.nextDrain = now + 20;
      if (!pay(p, s.form.upkeep)) {
        stop(p);
        return;
      }
    }
    // Every 5 ticks, particles appear at about chest height.
    if (p.f_19797_ % 5 == 0) {
      p.m_284548_()
          .m_8767_(
              ParticleTypes.f_123765_,
              p.m_20185_(),
              p.m_20186_() + 1,
              p.m_20189_(),
              2,
              0.3,
              0.25,
              0.3,
              0.01);
    }
  }

  /**
   * Direct form selection: picking the current form turns it off. A different form switches for 12
   * once settled, and from inactive it costs 40 and needs an empty main hand. The new State also
   * resets upkeep timing and paidHit, and the persistent selection is left untouched.
   */
  static boolean activate(final ServerPlayer p, final Form selected) {
    if (!allowed(p)) return false;
    final State current = STATES.get(p.m_20148_());
    final long now = p.m_9236_().m_46467_();
    if (current != null && current.form == selected) {
      stop(p);
      return true;
    }
    if (current != null && (!valid(p, p.m_21205_()) || now - current.formed < FORM_TICKS)) {
      return false;
    }
    if (!canEquip(p, selected)) {
      p.m_5661_(Component.m_237113_("Kokujin: empty your offhand for dual weapons."), true);
      return false;
    }
    if (current == null && !p.m_21205_().m_41619_()) {
      p.m_5661_(Component.m_237113_("Kokujin: empty your main hand to summon a weapon."), true);
      return false;
    }
    if (!pay(p, current == null ? 40 : 12)) {
      return false;
    }
    final State next = new State(selected, now);
    STATES.put(p.m_20148_(), next);
    equip(p, next);
    return true;
  }

  static void stop(final ServerPlayer p) {
    // Removing the state first makes valid fail for any stack still around. The loop then blanks
    // every KokujinWeaponItem in the inventory, whatever its form or owner.
    STATES.remove(p.m_20148_());
    for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
      if (p.m_150109_().m_8020_(i).m_41720_() instanceof KokujinWeaponItem)
        p.m_150109_().m_6836_(i, ItemStack.f_41583_);
    }
  }

  /**
   * At HIGH priority, a swing with a Kokujin weapon that is not ready is cancelled before
   * normal-priority handlers see it.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void attack(final AttackEntityEvent e) {
    if (e.getEntity() instanceof ServerPlayer p
        && p.m_21205_().m_41720_() instanceof KokujinWeaponItem
        && !ready(p)) e.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void damage(final LivingHurtEvent e) {
    if (e.getSource().m_7640_() instanceof ServerPlayer p
        && p.m_21205_().m_41720_() instanceof KokujinWeaponItem) {
      // Hits on players or mobs that CanonJutsuEvents.enemy rejects are cancelled, as are hits
      // made before the weapon is ready.
      if (!ready(p) || !CanonJutsuEvents.enemy(p, e.getEntity())) {
        e.setCanceled(true);
        return;
      }
      // Never null here, since ready already found the state.
      final State s = STATES.get(p.m_20148_());
      final long now = p.m_9236_().m_46467_();
      // Cost is charged once per game tick, so several entities struck in the same tick, for
      // example by a sweep, pay once. If payment fails, the hit is cancelled and the ability ends.
      if (s.paidHit != now) {
        if (!pay(p, s.form.cost)) {
          e.setCanceled(true);
          stop(p);
          return;
        }
        s.paidHit = now;
      }
    }
  }

  @SubscribeEvent
  public static void logout(final PlayerEvent.PlayerLoggedOutEvent e) {
    clear(e.getEntity());
  }

  @SubscribeEvent
  public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent e) {
    clear(e.getEntity());
  }

  @SubscribeEvent
  public static void clone(final PlayerEvent.Clone e) {
    // The old player entity is cleared, and the new one starts without a state.
    clear(e.getOriginal());
  }

  private static void clear(final Player p) {
    if (p instanceof ServerPlayer sp) stop(sp);
    PRESSED.remove(p.m_20148_());
    WEAPON_PRESSED.remove(p.m_20148_());
  }

  @SubscribeEvent
  public static void shutdown(final ServerStoppedEvent e) {
    // These static maps are not tied to any world, so they are emptied when the server stops,
    // leaving nothing behind for the next one.
    STATES.clear();
    PRESSED.clear();
    WEAPON_PRESSED.clear();
  }
}
