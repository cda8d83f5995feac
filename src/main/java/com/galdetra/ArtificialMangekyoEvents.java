/*
 * Lets a player with the artificial Mangekyo power, or an UchihaBossEntity, stamp weapons with
 * their UUID and then throw, recall, disarm or rain down those weapons as dropped item entities.
 * tickAbilities turns toggle switches into one-shot calls to activate, which sends each ability to
 * its handler. Every launched item is tracked in the shared FLIGHTS map, which tickWeapons steps
 * once per server level tick, sweeping for hits and ending flights on impact, timeout or distance.
 * The logout, dimension-change, level-unload and server-stopping handlers end flights so nothing
 * is left behind in FLIGHTS.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ArtificialMangekyoEvents {
    /**
     * Must appear among the player's active powers, and is the power whose ability toggles are
     * read, for a player to use any of these abilities.
     */
    static final ResourceLocation POWER =
            new ResourceLocation("galdetra", "artificial_mangekyo_sharingan");
    /**
     * NBT key on the weapon stack whose UUID value names the one owner allowed to use it.
     */
    static final String MARK = "galdetra:shin_weapon_owner";
    /**
     * Prefix joined with an ability id, for example "galdetra:shin_pressed_weapon_recall", to
     * store that toggle's state from the previous tick in the player's persistent data.
     */
    private static final String PRESSED = "galdetra:shin_pressed_";
    /**
     * RANGE (24) bounds aiming rays and the disarm miss point, while RECALL_RANGE (32) is recall's
     * search radius. FLIGHTS is keyed by item entity UUID, so launching an item already in flight
     * replaces its old Flight and resets its tick budget and hit list.
     */
    private static final List<String> ABILITIES = List.of("weapon_mark", "telekinetic_throw", "weapon_recall", "weapon_disarm", "weapon_storm"); private static final double RANGE = 24; private static final double RECALL_RANGE = 32; private static final Map<UUID, Flight> FLIGHTS = new HashMap<>(); private ArtificialMangekyoEvents() {} private static boolean available(LivingEntity entity) {
        // Bosses skip the power and toggle checks and are gated only by their own two state
        // checks.
        if (entity instanceof UchihaBossEntity boss) {
            return boss.m_6084_() && !boss.m_21525_();
        }
        // Any other kind of living entity is never available, so tickWeapons ends a flight owned
        // by one on its next pass.
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }
        // A player needs all four conditions: the two state checks, POWER among the active powers,
        // and the mangekyo_sharingan toggle on.
        return player.m_6084_() && !player.m_5833_() && SharinganPowerProvider.activePowers(player).contains(POWER) && SharinganEvents.isAbilityEnabled(player, POWER, "mangekyo_sharingan");
    }

    // Fires an ability once on the tick its toggle switches from off to on.
    static void tickAbilities(ServerPlayer player) { boolean active = available(player); for (String id : ABILITIES) { boolean enabled = active && SharinganEvents.isAbilityEnabled(player, POWER, id); boolean previous = player.getPersistentData().m_128471_(PRESSED + id); player.getPersistentData().m_128379_(PRESSED + id, enabled); if (enabled && !previous) activate(player, id); } if (!active) stopOwned(player); }

    /**
     * Only swords, axes, tridents, projectile weapons and the two shuriken item classes qualify;
     * the first check rejects a stack before its item is even read.
     */
    static boolean isWeapon(ItemStack stack) { if (stack.m_41619_()) return false; Item item = stack.m_41720_(); return item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem || item instanceof ProjectileWeaponItem || item instanceof ShurikenItem || item instanceof SusanooShurikenItem; }

    /**
     * The checks run in order, so the owner UUID is read only once the stack has a tag and that
     * tag holds MARK.
     */
    static boolean markedBy(ItemStack stack, UUID owner) { return isWeapon(stack) && stack.m_41782_() && stack.m_41783_().m_128403_(MARK) && owner.equals(stack.m_41783_().m_128342_(MARK)); }

    /**
     * Because && binds tighter than ||, a weapon is refused only when a different UUID is already
     * stored in it. Re-marking one's own weapon succeeds and writes the same UUID again.
     */
    static boolean mark(ItemStack stack, UUID owner) { if (!isWeapon(stack) || stack.m_41782_() && stack.m_41783_().m_128403_(MARK) && !markedBy(stack, owner)) return false; stack.m_41784_().m_128362_(MARK, owner); return true; }

    /**
     * Checks availability again so direct callers are gated too; an id not in the switch does
     * nothing.
     */
    static void activate(ServerPlayer player, String id) { if (!available(player)) return; switch (id) { case "weapon_mark" -> markWeapon(player); case "telekinetic_throw" -> throwWeapon(player); case "weapon_recall" -> recall(player); case "weapon_disarm" -> disarm(player); case "weapon_storm" -> storm(player); } }

    /**
     * Unless the first player check holds, the hands come first: the first weapon found ends the
     * method even when someone else owns it. After that the looked-at target is tried, a dropped
     * item or a living entity's first held weapon. A marked copy is written back only when marking
     * succeeds.
     */
    private static void markWeapon(ServerPlayer player) { if (!player.m_6144_()) for (InteractionHand hand : InteractionHand.values()) if (isWeapon(player.m_21120_(hand))) { boolean marked = mark(player.m_21120_(hand), player.m_20148_()); if (marked) JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_MARK, player.m_146892_().m_82549_(player.m_20154_().m_82490_(.7)), player.m_146892_().m_82549_(player.m_20154_().m_82490_(.7)), 0xce455a, .45, 12); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); tell(player, marked ? "Weapon marked." : "This weapon belongs to another Mangekyo user."); return; } Entity target = lookedAt(player, true); if (target instanceof ItemEntity item) { ItemStack stack = item.m_32055_().m_41777_(); if (!isWeapon(stack)) { tell(player, "Only weapons can be marked."); return; } boolean marked = mark(stack, player.m_20148_()); if (marked) item.m_32045_(stack); if (marked) JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_MARK, item.m_20182_().m_82520_(0, .35, 0), item.m_20182_().m_82520_(0, .35, 0), 0xce455a, .45, 12); tell(player, marked ? "Weapon marked." : "This weapon belongs to another Mangekyo user."); return; } if (target instanceof LivingEntity living) for (InteractionHand hand : InteractionHand.values()) if (isWeapon(living.m_21120_(hand))) { ItemStack stack = living.m_21120_(hand).m_41777_(); boolean marked = mark(stack, player.m_20148_()); if (marked) living.m_21008_(hand, stack); if (marked) JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_MARK, living.m_146892_(), living.m_146892_(), 0xce455a, .45, 12); tell(player, marked ? "Target's weapon marked." : "This weapon belongs to another Mangekyo user."); return; } tell(player, "Only weapons can be marked. Hold a weapon or aim at one within 24 blocks."); }

    /**
     * The aim point is taken before anything leaves the hand. A one-count stack is spawned first
     * and the held stack is reduced only if the spawn succeeds, so a throw from a marked stack of
     * 16 leaves 15 still marked.
     */
    private static void throwWeapon(ServerPlayer player) { Vec3 aim = aim(player); for (InteractionHand hand : InteractionHand.values()) { ItemStack held = player.m_21120_(hand); if (!markedBy(held, player.m_20148_())) continue; ItemStack single = held.m_41777_(); single.m_41764_(1); ItemEntity item = spawn(player.m_284548_(), player.m_146892_().m_82520_(0, -.2, 0), single); if (item == null) return; held.m_41774_(1); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); launch(player, item, aim, false, 6); return; } Entity target = lookedAt(player, true); if (target instanceof ItemEntity item && markedBy(item.m_32055_(), player.m_20148_())) launch(player, item, aim, false, 6); else tell(player, "Hold or aim at one of your marked weapons."); }

    /**
     * Every marked item within 32 blocks flies back toward half a block above the player's feet,
     * dealing 4 to anything it passes.
     */
    private static void recall(ServerPlayer player) { var items = nearby(player, RECALL_RANGE); for (ItemEntity item : items) launch(player, item, player.m_20182_().m_82520_(0, .5, 0), true, 4); if (items.isEmpty()) tell(player, "No marked weapons within 32 blocks."); }

    /**
     * Only the first hand holding a weapon marked by this player is taken. If FullCounter claims
     * the disarm, nothing is spawned. With no living target or no such weapon, the miss effect
     * plays at the 24-block aim point.
     */
    private static void disarm(ServerPlayer player) { Entity target = lookedAt(player, false); if (target instanceof LivingEntity living) for (InteractionHand hand : InteractionHand.values()) { ItemStack held = living.m_21120_(hand); if (!markedBy(held, player.m_20148_())) continue; if (FullCounter.captureDisarm(player, living)) return; ItemEntity item = spawn(player.m_284548_(), living.m_146892_(), held.m_41777_()); if (item == null) return; living.m_21008_(hand, ItemStack.f_41583_); if (living instanceof ServerPlayer other) { other.m_150109_().m_6596_(); other.f_36096_.m_38946_(); } launch(player, item, player.m_20182_().m_82520_(0, .5, 0), true, 4); return; } JutsuAim.miss(player, JutsuAim.point(player, RANGE), 0xa8b7d8); }

    /**
     * Every marked item within 24 blocks flies at the same aim point with damage 8 and stops at
     * its first hit.
     */
    private static void storm(ServerPlayer player) { Vec3 aim = aim(player); var items = nearby(player, 24); for (ItemEntity item : items) launch(player, item, aim, false, 8); if (items.isEmpty()) tell(player, "No marked weapons within 24 blocks."); }

    /**
     * The bounding box is inflated by the range and then cut down to a sphere by squared distance;
     * for a range of 32 the limit is 1024.
     */
    private static List<ItemEntity> nearby(ServerPlayer player, double range) { return player.m_9236_().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(range), item -> item.m_6084_() && markedBy(item.m_32055_(), player.m_20148_()) && player.m_20280_(item) <= range * range); }
    /**
     * Returns null when the level refuses the entity, and callers then leave their inventories
     * untouched.
     */
    private static ItemEntity spawn(ServerLevel level, Vec3 position, ItemStack stack) { ItemEntity item = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, stack); return level.m_7967_(item) ? item : null; }
    /**
     * The last clause adds a player-versus-player check only when both the user and the target are
     * players; every other case rests on the earlier checks.
     */
    private static boolean validTarget(LivingEntity player, Entity entity) { return entity instanceof LivingEntity living && living != player && living.m_6084_() && !living.m_5833_() && !living.m_20147_() && !player.m_7307_(living) && WaterReleaseJutsus.enemy(player, living) && (!(living instanceof Player other) || !(player instanceof Player user) || user.m_7099_(other)); }
    /**
     * The search segment ends at the first block collider, and its box is padded by 1. With items
     * true, any live dropped item can be hit, not just marked ones. Returns null when nothing lies
     * on the segment.
     */
    private static Entity lookedAt(ServerPlayer player, boolean items) { Vec3 start = player.m_146892_(); Vec3 end = rayEnd(player); EntityHitResult hit = ProjectileUtil.m_37287_(player, start, end, new AABB(start, end).m_82400_(1), entity -> items && entity instanceof ItemEntity item && item.m_6084_() || validTarget(player, entity), start.m_82557_(end)); return hit == null ? null : hit.m_82443_(); }
    /**
     * Fluids are ignored, so a ray through water runs on to the next solid collider or the full 24
     * blocks.
     */
    private static Vec3 rayEnd(ServerPlayer player) { Vec3 start = player.m_146892_(); return player.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(player.m_20154_().m_82490_(RANGE)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_(); }
    /**
     * Aims at the center of the looked-at entity's box, or at the ray's end when no valid target
     * is found.
     */
    private static Vec3 aim(ServerPlayer player) { Entity target = lookedAt(player, false); return target == null ? rayEnd(player) : target.m_20191_().m_82399_(); }

    /**
     * Returning flights start at speed 1.1 and outgoing ones at 1.6. The value 10 set here is set
     * again every tick while the item flies.
     */
    static void launch(LivingEntity player, ItemEntity item, Vec3 target, boolean returning, float damage) { FLIGHTS.put(item.m_20148_(), new Flight(item, player, returning, damage)); item.m_32010_(10); moveToward(item, target, returning ? 1.1 : 1.6); JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_WEAPON_TRACE, item.m_20182_(), item.m_20182_().m_82549_(item.m_20184_()), 0xd45b70, .8, 8); }
    /**
     * The speed is capped at the remaining distance so the item does not overshoot: 0.5 blocks
     * away with speed 1.6 gives a step of 0.5.
     */
    private static void moveToward(ItemEntity item, Vec3 target, double speed) { Vec3 delta = target.m_82546_(item.m_20182_()); item.m_20256_(delta.m_82541_().m_82490_(Math.min(speed, delta.m_82553_()))); item.f_19812_ = true; item.f_19864_ = true; }

    /**
     * Runs only in the START phase on server levels and skips flights in other levels. A flight
     * ends when its item is gone or replaced, when the owner leaves the level or loses
     * availability or the mark, when its 100-tick budget runs out, or when it is more than 64
     * blocks (4096 squared) from the owner. Returning items are steered every tick and finish
     * within 1 block of the owner. The sweep uses next-tick movement with 0.04 gravity and skips
     * entities already hit. An outgoing item stops at its first entity hit, but any flight stops
     * at a block.
     */
    @SubscribeEvent
    public static void tickWeapons(TickEvent.LevelTickEvent event) { if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) return; Iterator<Flight> iterator = FLIGHTS.values().iterator(); while (iterator.hasNext()) { Flight flight = iterator.next(); ItemEntity item = flight.item; if (item.m_9236_() != level) continue; LivingEntity owner = flight.owner; if (!item.m_6084_() || level.m_8791_(item.m_20148_()) != item || owner.m_9236_() != level || !available(owner) || !markedBy(item.m_32055_(), owner.m_20148_()) || --flight.ticks <= 0 || item.m_20280_(owner) > 64 * 64) { stop(flight); iterator.remove(); continue; } if (flight.returning) { Vec3 destination = owner.m_20182_().m_82520_(0, .5, 0); if (item.m_20182_().m_82557_(destination) < 1) { stop(flight); item.m_32061_(); iterator.remove(); continue; } moveToward(item, destination, 1.1); } item.m_32010_(10); Vec3 previous = item.m_20182_(); Vec3 movement = item.m_20184_(); if (item.f_19797_ % 3 == 0) JutsuVisuals.projectile(owner, JutsuVisuals.Shape.MANGEKYO_WEAPON_TRACE, previous.m_82546_(movement.m_82490_(.5)), previous, flight.returning ? 0xc29ab2 : 0xd45b70, .8, item.m_19879_()); if (!item.m_20068_()) movement = movement.m_82520_(0, -.04, 0); var mesh = RaiWeaponHitboxes.droppedWeapon(item); Vec3 center = mesh.m_82399_(); HitResult hit = AbilityCollision.sweep(level, item, center, center.m_82549_(movement), new Vec3(mesh.m_82362_()*.5, mesh.m_82376_()*.5, mesh.m_82385_()*.5), entity -> validTarget(owner, entity) && !flight.hit.contains(entity.m_20148_())); if (hit instanceof EntityHitResult entityHit) { flight.hit.add(entityHit.m_82443_().m_20148_()); entityHit.m_82443_().m_6469_(level.m_269111_().m_269390_(item, owner), flight.damage); if (!flight.returning) { item.m_146884_(hit.m_82450_().m_82546_(center.m_82546_(previous))); stop(flight); iterator.remove(); continue; } } if (hit.m_6662_() == HitResult.Type.BLOCK) { item.m_146884_(hit.m_82450_().m_82546_(center.m_82546_(previous))); stop(flight); iterator.remove(); } } }
    /**
     * An item that is already gone is left alone; otherwise its velocity is zeroed before the
     * final item call.
     */
    private static void stop(Flight flight) { if (!flight.item.m_6084_()) return; flight.item.m_20256_(Vec3.f_82478_); flight.item.f_19864_ = true; flight.item.m_32060_(); }
    /**
     * Flights are matched to the player by owner UUID rather than by object identity.
     */
    private static void stopOwned(Player player) { FLIGHTS.values().removeIf(flight -> { if (!flight.owner.m_20148_().equals(player.m_20148_())) return false; stop(flight); return true; }); }
    /**
     * Ends the player's flights when they log out, so no flight in FLIGHTS keeps that player as
     * its owner.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { stopOwned(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { stopOwned(event.getEntity()); }
    /**
     * Client levels are ignored; each flight whose item lives in the unloading level is stopped
     * and removed.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { if (!(event.getLevel() instanceof ServerLevel)) return; FLIGHTS.values().removeIf(flight -> { if (flight.item.m_9236_() != event.getLevel()) return false; stop(flight); return true; }); }
    /**
     * Stops every flight before clearing the map. The tell helper sends the literal message text
     * to the player.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { FLIGHTS.values().forEach(ArtificialMangekyoEvents::stop); FLIGHTS.clear(); } private static void tell(ServerPlayer player, String message) { player.m_5661_(Component.m_237113_(message), true); }

    /**
     * ticks is the per-flight budget counted down in tickWeapons, and hit holds the UUIDs of
     * entities already damaged so a returning weapon strikes each entity at most once.
     */
    private static final class Flight { final ItemEntity item; final LivingEntity owner; final boolean returning; final float damage; final Set<UUID> hit = new HashSet<>(); int ticks = 100; Flight(ItemEntity item, LivingEntity owner, boolean returning, float damage) { this.item = item; this.owner = owner; this.returning = returning; this.damage = damage; } }
}
