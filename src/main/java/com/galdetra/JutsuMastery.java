/*
 * Keeps a per-player use count for each galdetra jutsu on the server and turns it into a tier from
 * 0 to 3 that raises strength and lowers chakra price by 10% per tier. The counts live in one
 * compound inside the player's persistent data, keyed by key(), which folds certain power and
 * ability pairs into a shared entry. Casts arrive through performed() or activePerformed(), which
 * add at most one use per cast. Every change, plus login, respawn and dimension change, pushes the
 * whole compound to the client over a channel that register() must set up before anything is sent.
 */
package com.galdetra;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.galdetra.client.JutsuMasterySync;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.power.energybar.EnergyBarReference;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Server-authoritative per-jutsu mastery: every 50 successful uses earns one of three tiers. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class JutsuMastery {
  /**
   * Tiers come from integer division of the clamped count, so 0–49 uses is tier 0, 50–99 tier 1,
   * and 150 (MAX_USES) tier 3.
   */
  public static final int USES_PER_TIER = 50;
  public static final int MAX_TIER = 3;
  public static final int MAX_USES = USES_PER_TIER * MAX_TIER;
  /**
   * Name of the compound inside PlayerPersisted that holds every mastery key for one player.
   */
  private static final String DATA = "galdetra:jutsu_mastery";
  /**
   * Tag on a projectile's persistent data holding the strength multiplier it launched with.
   */
  private static final String PROJECTILE = "galdetra:jutsu_mastery_damage";
  /** Weak set of ability instances whose current cast has already been counted. */
  private static final Set<AbilityInstance> NATIVE_CASTS =
      Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Client and server must both report protocol "1" or the channel is refused.
   */
  private static final SimpleChannel NETWORK = NetworkRegistry.ChannelBuilder
      .named(new ResourceLocation("galdetra", "jutsu_mastery"))
      .networkProtocolVersion(() -> "1")
      .clientAcceptedVersions("1"::equals)
      .serverAcceptedVersions("1"::equals)
      .simpleChannel();

  /**
   * Carries the whole progress compound, not a single changed key, so each sync sends every entry.
   */
  private record Sync(CompoundTag data) {
  }

  /**
   * Registers the Sync message as id 0, server to client; the client handler is wrapped in
   * DistExecutor so JutsuMasterySync is only reached on the client.
   */
  public static void register() {
    NETWORK.messageBuilder(Sync.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((packet, buffer) -> buffer.m_130079_(packet.data))
        .decoder(buffer -> new Sync(buffer.m_130260_()))
        .consumerMainThread((packet, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JutsuMasterySync.accept(packet.data));
          context.get().setPacketHandled(true);
        })
        .add();
  }

  /**
   * Wipes the player's progress and copies in every entry from the packet; a null packet leaves
   * progress as it was.
   */
  public static void replaceProgress(Player player, CompoundTag packet) {
    if (packet == null) {
      return;
    }
    CompoundTag data = progress(player);
    // The keys are copied first so that removing entries does not change the key set while it is
    // being looped over.
    for (String key : Set.copyOf(data.m_128431_())) {
      data.m_128473_(key);
    }
    data.m_128391_(packet);
  }

  private static void sync(ServerPlayer player) {
    // Skips the send while that field is still null.
    if (player.f_8906_ != null) {
      NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new Sync(progress(player).m_6426_()));
    }
  }

  /**
   * Login, respawn and dimension change all resend the full progress so the client's copy matches
   * the server's.
   */
  @SubscribeEvent
  public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      sync(player);
    }
  }

  @SubscribeEvent
  public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      sync(player);
    }
  }

  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      sync(player);
    }
  }

  private JutsuMastery() {
  }

  /**
   * Builds the storage key as "namespace:power/id", e.g. power "chakra" and id "indras_arrow" give
   * "galdetra:chakra/indras_arrow".
   */
  private static String key(String power, String id) {
    // A bare power name gets the galdetra namespace, so "chakra" and "galdetra:chakra" share
    // one key.
    String fullPower = power.contains(":") ? power : "galdetra:" + power;
    // Sasuke's Rinnegan Indra's Arrow trains the same pool as the chakra grant of that id.
    if (id.equals("indras_arrow") && fullPower.equals("galdetra:sasuke_rinnegan")) {
      fullPower = "galdetra:chakra";
    }
    // Green Rinnegan abilities map onto shared mastery ids.
    if (fullPower.equals("galdetra:green_rinnegan")) {
      id = GreenRinneganEvents.masteryId(id);
    }
    return fullPower + "/" + id;
  }

  /**
   * Creates PlayerPersisted and then the DATA compound when they are absent, so callers always get
   * a writable compound and never null.
   */
  private static CompoundTag progress(Player player) {
    CompoundTag root = player.getPersistentData();
    if (!root.m_128441_("PlayerPersisted")) {
      root.m_128365_("PlayerPersisted", new CompoundTag());
    }
    CompoundTag persisted = root.m_128469_("PlayerPersisted");
    if (!persisted.m_128441_(DATA)) {
      persisted.m_128365_(DATA, new CompoundTag());
    }
    return persisted.m_128469_(DATA);
  }

  /**
   * Stored values are clamped to 0..150, so a hand-edited 400 reads as 150 and -5 reads as 0.
   * Non-players always read 0.
   */
  public static int uses(LivingEntity caster, String power, String id) {
    return caster instanceof Player player
        ? Math.max(0, Math.min(MAX_USES, progress(player).m_128451_(key(power, id))))
        : 0;
  }

  /** Preserve successful local imports by retaining the higher legacy/server count. */
  static void importProgress(Player player, String power, String id, int uses) {
    // The incoming count is clamped before it is compared, and the higher of the stored and
    // imported values wins. With 80 stored, importing 200 stores 150, while importing 30 keeps 80.
    int value = Math.max(uses(player, power, id), Math.max(0, Math.min(MAX_USES, uses)));
    progress(player).m_128405_(key(power, id), value);
    if (player instanceof ServerPlayer server) {
      sync(server);
    }
  }

  public static int tier(LivingEntity caster, String power, String id) {
    return uses(caster, power, id) / USES_PER_TIER;
  }

  /**
   * Returns base unchanged for a base of zero or less, for non-players, and for powers from other
   * namespaces.
   */
  public static int cost(LivingEntity caster, String power, String id, int base) {
    if (base <= 0 || !(caster instanceof Player player)) {
      return base;
    }
    // Powers from another namespace keep their base price. Unprefixed names count as galdetra,
    // matching how key() resolves them.
    if (power.contains(":") && !power.startsWith("galdetra:")) {
      return base;
    }
    // Player base price, then 10% off per mastery tier.
    base = JutsuChakraCosts.playerBase(id, base);
    // With a player base of 20 at tier 2, ceil(20 × 8 / 10) = 16. With 15 at tier 3, ceil(10.5) =
    // 11, so the ceiling rounds the discount in the caster's disfavour.
    return (int) Math.ceil(base * (10.0D - tier(player, power, id)) / 10D);
  }

  /** The mastery-trained chakra price of a live grant, or 0 for abilities outside the
      GaldeTra namespace. */
  public static int listedCastCost(AbilityInstance ability) {
    AbilityReference ref = ability.getReference();
    if (!ref.powerId().m_135827_().equals("galdetra")) {
      return 0;
    }
    // Uses 0 as the fallback base, so when no player base is found cost() returns that value
    // unchanged without a discount.
    int base = JutsuChakraCosts.playerBase(ref.abilityId(), 0);
    return cost(ability.getHolder().getEntity(), ref.powerId().toString(), ref.abilityId(), base);
  }

  public static float strength(LivingEntity caster, String power, String id, float base) {
    // An imitator fights with the original caster's mastery: Momoshiki's capture first, then
    // Full Counter.
    LivingEntity redOriginal = MomoshikiRedRinnegan.masteryCaster(caster);
    LivingEntity mastery = redOriginal != null
        ? redOriginal
        : FullCounter.masteryCaster(caster);
    // If the chosen caster is null or not a player, uses() gives 0 and base passes through.
    // Otherwise tier 2 multiplies base by 1.2.
    return base * (1F + 0.1F * tier(mastery, power, id));
  }

  public static int duration(LivingEntity caster, String power, String id, int base) {
    // The duration is rounded after scaling, so a base of 100 ticks at tier 3 becomes 130.
    return Math.round(strength(caster, power, id, base));
  }

  public static void performed(LivingEntity caster, ResourceLocation power, String id) {
    // Observers run before the training-eligibility gate below.
    UrashikiTechniques.observe(caster, power, id);
    AbilityPresentation.performed(caster, power, id);
    // Observers above see every caster. Only a ServerPlayer passing these checks with a
    // galdetra power gains uses.
    if (!(caster instanceof ServerPlayer player) || !player.m_6084_() || player.m_5833_()
        || !power.m_135827_().equals("galdetra")) {
      return;
    }

    // The key is rebuilt from the full power id, so it resolves to the same entry that cost() and
    // strength() read.
    int before = uses(player, power.toString(), id);
    // A maxed count stops here without syncing or messaging again.
    if (before >= MAX_USES) {
      return;
    }
    progress(player).m_128405_(key(power.toString(), id), before + 1);
    sync(player);
    // The message is sent only when the new count lands on a multiple of 50. For example, going
    // from 49 to 50 announces Mastery 1/3 with +10% strength and -10% chakra cost, and 150 adds "
    // (Peak)".
    if ((before + 1) % USES_PER_TIER == 0) {
      int tier = (before + 1) / USES_PER_TIER;
      player.m_5661_(Component.m_237113_(id.replace('_', ' ') + " - Mastery " + tier + "/" + MAX_TIER
          + (tier == MAX_TIER ? " (Peak)" : "") + ": +" + tier * 10 + "% strength, -"
          + tier * 10 + "% chakra cost"), false);
    }
  }

  /** An active ability's use was confirmed: counts one use for each enabled grant of the id
      whose current cast has not been counted yet. */
  public static void activePerformed(LivingEntity caster, String id) {
    // Each holder granting an enabled ability under this id is handled separately, so two powers
    // with the same id each gain a use, each under its own power's key.
    PowerManager.getPowerHandler(caster).ifPresent(handler -> handler.getPowerHolders().values().forEach(holder -> {
      if ((Object) holder.getAbilities().get(id) instanceof AbilityInstance ability
          && ability.isEnabled() && nativeCast(ability)) {
        performed(caster, holder.getPower().getId(), id);
      }
    }));
  }

  /**
   * Stops at the first enabled grant the holder map yields. The caster's base value is returned if
   * the caster has no power handler or no such grant.
   */
  public static float activeStrength(LivingEntity caster, String id, float base) {
    PowerHandler handler = PowerManager.getPowerHandler(caster).orElse(null);
    if (handler != null) {
      for (IPowerHolder holder : handler.getPowerHolders().values()) {
        if ((Object) holder.getAbilities().get(id) instanceof AbilityInstance ability && ability.isEnabled()) {
          return strength(caster, holder.getPower().getId().toString(), id, base);
        }
      }
    }
    return base;
  }

  /**
   * Set.add is true only when the instance is not already present, so one cast counts once until
   * nativeTick clears it. Because the set is weakly keyed, discarded instances drop out without a
   * call.
   */
  public static boolean nativeCast(AbilityInstance ability) {
    return NATIVE_CASTS.add(ability);
  }

  /**
   * Clearing the mark only once the ability is disabled lets the next activation count as a new
   * cast.
   */
  public static void nativeTick(AbilityInstance ability) {
    if (!ability.isEnabled()) {
      NATIVE_CASTS.remove(ability);
    }
  }

  /** A jutsu projectile carries its owner's mastery strength at launch as a damage multiplier. */
  public static void tagProjectile(Entity projectile, LivingEntity owner, String power, String id) {
    // The multiplier is fixed at launch, e.g. 1.3 at tier 3, and later tier changes do not affect
    // a projectile already in flight.
    projectile.getPersistentData().m_128350_(PROJECTILE, strength(owner, power, id, 1F));
  }

  static boolean isTaggedProjectile(Entity entity) {
    return entity != null && entity.getPersistentData().m_128441_(PROJECTILE);
  }

  @SubscribeEvent
  public static void projectileDamage(LivingHurtEvent event) {
    Entity direct = event.getSource().m_7640_();
    // Damage is scaled only when the direct entity carries the tag and is not the same object as
    // the source's other entity. With a stored 1.2, a 10-point hit becomes 12.
    if (direct != null && direct != event.getSource().m_7639_()
        && direct.getPersistentData().m_128441_(PROJECTILE)) {
      event.setAmount(event.getAmount() * direct.getPersistentData().m_128457_(PROJECTILE));
    }
  }

  public static void consume(AbilityInstance ability, EnergyBarUsage usage) {
    consumeNative(ability, usage);
  }

  /** Consumes one energy bar usage, applying the mastery price when it targets the normal chakra bar.
      The returned value is true only when an already-funded bar reaches exactly zero. */
  public static boolean consumeNative(AbilityInstance ability, EnergyBarUsage usage) {
    IPowerHolder holder = ability.getHolder();
    LivingEntity owner = holder.getEntity();
    JsonObject json = usage.toJson();
    EnergyBarReference reference = EnergyBarReference.fromString(json.get("energy_bar").getAsString());
    EnergyBar bar = reference.getEntry(owner, holder);
    // Usages on any other bar, or on a bar that cannot be resolved, go through the library's own
    // consume at full price.
    if (bar == null || bar != NormalChakra.get(owner)) {
      usage.consume(holder);
      return false;
    }
    int amount = cost(owner, holder.getPower().getId().toString(), ability.getConfiguration().getId(),
        json.get("amount").getAsInt());
    int before = bar.get();
    bar.add(-amount);
    // The result is true only when the bar held more than zero beforehand and now reads exactly 0.
    // For example, 10 minus a cost of 10 gives true, but a bar already at 0 gives false.
    return before > 0 && bar.get() == 0;
  }

  @SubscribeEvent
  public static void clone(PlayerEvent.Clone event) {
    // The original player's progress is written under the new entity's PlayerPersisted, creating
    // that compound first if it is absent.
    CompoundTag source = progress(event.getOriginal());
    CompoundTag root = event.getEntity().getPersistentData();
    if (!root.m_128441_("PlayerPersisted")) {
      root.m_128365_("PlayerPersisted", new CompoundTag());
    }
    root.m_128469_("PlayerPersisted").m_128365_(DATA, source.m_6426_());
  }

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    // Registers /jutsumastery to list every entry, with an optional single-word argument to filter
    // them.
    event.getDispatcher().register(Commands.m_82127_("jutsumastery")
        .executes(c -> show(c.getSource().m_81375_(), null))
        .then(Commands.m_82129_("jutsu", StringArgumentType.word())
            .executes(c -> show(c.getSource().m_81375_(),
                StringArgumentType.getString(c, "jutsu")))));
  }

  private static int show(ServerPlayer player, String filter) {
    CompoundTag data = progress(player);
    // The filter matches either the id part after "/" or an entire key, and the results are sorted
    // alphabetically.
    List<String> keys = data.m_128431_().stream()
        .filter(key -> filter == null || key.endsWith("/" + filter) || key.equals(filter))
        .sorted().toList();
    if (keys.isEmpty()) {
      player.m_213846_(Component.m_237113_("No mastery progress yet. Every "
          + USES_PER_TIER + " successful uses earns a tier, up to " + MAX_USES + " uses. Each tier: +10% strength, -10% chakra cost."));
    }
    // For example, 73 uses prints tier 1 with 27 uses to the next tier, and 150 prints Peak.
    for (String key : keys) {
      int uses = Math.max(0, Math.min(MAX_USES, data.m_128451_(key)));
      int tier = uses / USES_PER_TIER;
      player.m_213846_(Component.m_237113_(key + ": " + uses + "/" + MAX_USES + " uses, tier " + tier
          + "/" + MAX_TIER + (tier == MAX_TIER ? " - Peak" : " - next tier in "
          + (USES_PER_TIER - uses % USES_PER_TIER) + " uses")));
    }
    // The command's result is the number of lines shown, or 0 when only the hint is sent.
    return keys.size();
  }
}
