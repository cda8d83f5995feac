/*
 * Splits one Palladium power's abilities across tree tabs, one tab per Group. Each tab is built on
 * a View, which forwards every call to the real holder but returns only the abilities its group
 * includes. Before filtering, the view grows the misunderstood set from ability dependencies, and
 * Group.includes uses that set to send each id to at most one tab. create picks the tab type from
 * a running index, and drawIcon shows the group's own icon.
 */
package com.galdetra.client;

import com.galdetra.ShinobiExpansionJutsu;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.client.screen.power.PowerTabType;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.client.screen.power.TreePowerTab;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.icon.IIcon;

/** Palladium power tree tab showing one group of chakra techniques. */
public final class ChakraTechniqueTab extends TreePowerTab {
  /**
   * RELEASES has no list and takes whatever the other groups leave; the other three name an icon
   * ability and a fixed set of ids.
   */
  public enum Group {
    RELEASES("Chakra Releases"),
    /**
     * This set is only the seed; View adds every ability that depends on one of these, directly or
     * through a chain.
     */
    MISUNDERSTOOD("Misunderstood Releases", "dark_release", Set.of(
        "crystal_release", "dark_release", "steel_release", "swift_release", "typhoon_release",
        "dragon_blaze_release", "mud_release")),
    RASENGAN("Rasengan", "rasengan", Set.of(
        "rasengan", "odama_rasengan", "canon_uzuhiko", "water_release_rasengan",
        "lightning_release_rasengan", "wind_release_rasengan", "earth_release_rasengan",
        "fire_release_rasengan", "magnet_rasengan", "rasengan_barrage", "rasenshuriken",
        "melee_rasenshuriken", "lava_rasenshuriken", "big_ball_rasenshuriken")),
    CHIDORI("Chidori", "chidori", Set.of(
        "chidori", "onyx_chidori", "chidori_sharp_spear", "chidori_stream", "chidori_senbon",
        "chidori_katana"));

    private final String title;
    private final String iconAbility;
    private final Set<String> abilities;

    Group(String title) { this(title, null, Set.of()); }

    Group(String title, String iconAbility, Set<String> abilities) {
      this.title = title;
      this.iconAbility = iconAbility;
      this.abilities = abilities;
    }

    /**
     * The checks run in order, so earlier rules win. lava_rasenshuriken goes to RASENGAN even if
     * it is misunderstood, and an id known to ShinobiExpansionJutsu goes to no group.
     */
    boolean includes(String id, Set<String> misunderstood) {
      if (id.equals("charge_chakra") || id.equals("boss_chakra_sensing")) return false;
      if (ShinobiExpansionJutsu.fromId(id) != null) return false;
      if (id.contains("rasenshuriken")) return this == RASENGAN;
      if (this == MISUNDERSTOOD) return misunderstood.contains(id);
      // RELEASES catches every id outside the Rasengan and Chidori lists. Those two groups keep
      // their listed ids unless a dependency has made them misunderstood.
      return this == RELEASES
          ? (!RASENGAN.abilities.contains(id) && !CHIDORI.abilities.contains(id)
              && !misunderstood.contains(id))
          : abilities.contains(id) && !misunderstood.contains(id);
    }
  }

  private final Group group;
  private final IIcon groupIcon;

  private ChakraTechniqueTab(Minecraft minecraft, PowersScreen screen, PowerTabType type,
                             int index, IPowerHolder holder, Group group) {
    super(minecraft, screen, type, index, new View(holder, group));
    this.group = group;
    var ability = group.iconAbility;
    // RELEASES uses the power's own icon; the other groups use the ICON property of their named
    // ability, looked up in the unfiltered holder.
    this.groupIcon = ability == null ? holder.getPower().getIcon()
        : holder.getAbilities().get(ability).getProperty(Ability.ICON);
  }

  /**
   * Maps a flat tab index onto a PowerTabType by subtracting each type's capacity in enum order.
   * An index equal to the first type's max becomes slot 0 of the second type, and null is returned
   * once every type is full.
   */
  public static ChakraTechniqueTab create(Minecraft minecraft, PowersScreen screen,
                                          int index, IPowerHolder holder, Group group) {
    for (var type : PowerTabType.values()) {
      if (index < type.getMax()) return new ChakraTechniqueTab(
          minecraft, screen, type, index, holder, group);
      index -= type.getMax();
    }
    return null;
  }

  @Override
  public Component getTitle() { return Component.m_237113_(group.title); }

  boolean isRasengan() { return group == Group.RASENGAN; }

  Group group() { return group; }

  @Override
  public void drawIcon(GuiGraphics graphics, int x, int y) {
    // Draws the group icon instead of the power icon, in this tab's slot, using a power data
    // context for the local player.
    this.type.drawIcon(graphics, DataContext.forPower(this.minecraft.f_91074_, this.powerHolder),
        x, y, this.index, groupIcon);
  }

  /**
   * Only getAbilities differs from the wrapped holder. Every other call goes straight to source,
   * so ticking or saving through the view acts on the real holder.
   */
  private record View(IPowerHolder source, Group group) implements IPowerHolder {
    @Override
    public Map<String, AbilityInstance> getAbilities() {
      var result = new LinkedHashMap<String, AbilityInstance>();
      // Copies the seed so the shared Group set is never changed; the set is rebuilt on each call.
      var misunderstood = new HashSet<>(Group.MISUNDERSTOOD.abilities);
      boolean changed;
      // Repeats full passes until one adds nothing, so chains are caught in any map order: if A
      // depends on dark_release and B depends on A, B joins on the same pass or the next. The loop
      // ends because the set only grows, and it is bounded by the ability count.
      do {
        changed = false;
        for (var entry : source.getAbilities().entrySet()) {
          if (!misunderstood.contains(entry.getKey())
              && entry.getValue().getConfiguration().getDependencies().stream()
                  .anyMatch(misunderstood::contains)) {
            // add is evaluated first, so it still runs when changed is already true.
            changed = misunderstood.add(entry.getKey()) || changed;
          }
        }
      } while (changed);
      // The LinkedHashMap keeps the kept abilities in source order.
      source.getAbilities().forEach((id, ability) -> {
        if (group.includes(id, misunderstood)) result.put(id, ability);
      });
      return result;
    }
    @Override public Power getPower() { return source.getPower(); }
    @Override public Map<String, EnergyBar> getEnergyBars() { return source.getEnergyBars(); }
    @Override public LivingEntity getEntity() { return source.getEntity(); }
    @Override public boolean isInvalid() { return source.isInvalid(); }
    @Override public void switchValidator(IPowerValidator validator) { source.switchValidator(validator); }
    @Override public void tick() { source.tick(); }
    @Override public void firstTick() { source.firstTick(); }
    @Override public void lastTick() { source.lastTick(); }
    @Override public void fromNBT(CompoundTag tag) { source.fromNBT(tag); }
    @Override public CompoundTag toNBT(boolean toDisk) { return source.toNBT(toDisk); }
  }
}
