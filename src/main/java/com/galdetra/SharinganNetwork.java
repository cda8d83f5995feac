/*
 * Keeps dojutsu eye state in step between clients and the server over one SimpleChannel, and
 * switches the server-side eye effects. Clients send cycle, customization and progress-request
 * packets, and the server handlers hand them to cycle, DojutsuSockets, SusanooPalette or
 * SusanooUnlocks. On each server player tick the effects are brought back in line with the
 * equipped eye. An Eyes snapshot then goes to tracking clients only when it differs from the one
 * cached in LAST_EYES. Messages are added to CHANNEL only inside register, so every send relies on
 * register having run first.
 */
package com.galdetra;

import com.galdetra.client.MadaraMangekyoClient;
import com.galdetra.client.PlayerEyeAppearances;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SharinganNetwork {
    private static final ResourceLocation BASE = new ResourceLocation("galdetra", "sharingan");
    /**
     * Both sides accept only the exact protocol string "31", so a peer with any other string is
     * refused. Message ids 0 to 6 are assigned in register.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra", "sharingan_cycle")).networkProtocolVersion(() -> "31")
            .clientAcceptedVersions(version -> "31".equals(version)).serverAcceptedVersions(version -> "31".equals(version)).simpleChannel();
    public static final String SUSANOO_PROGRESS = "galdetra:menu_susanoo_stages";
    private record Cycle(int slot) {}
    /**
     * slot is written as a single byte, so values outside -128..127 wrap; weapon is limited to 64
     * characters both when encoding and when decoding.
     */
    private record CustomizeSusanoo(int slot, int style, int eyes, String weapon) {}
    private record ProgressRequest() {}
    /**
     * stages carries the unlock mask from SusanooUnlocks.mask unchanged.
     */
    private record Progress(int stages) {}
    /**
     * Record equality covers every field, and tick uses it to detect changes, so any field added
     * here takes part in the resend check.
     */
    private record Eyes(UUID player, PlayerEyeAppearance left, PlayerEyeAppearance right,
                        ResourceLocation leftPower, ResourceLocation rightPower, int leftStyle,
                        int rightStyle, int leftColor, int rightColor) {}
    /**
     * Index 0 gives the left eye and index 1 the right for appearance, stage power and colour. The
     * left and right styles both come from the palette returned by SusanooPalette.equipped.
     */
    private static Eyes eyes(Player player) {
        return new Eyes(player.m_20148_(), PlayerEyeAppearance.resolve(player, 0), PlayerEyeAppearance.resolve(player, 1),
                DojutsuSockets.stagePower(player, 0), DojutsuSockets.stagePower(player, 1),
                SusanooPalette.equipped(player).left(), SusanooPalette.equipped(player).right(),
                SusanooPalette.eyeColor(player, 0), SusanooPalette.eyeColor(player, 1));
    }
    /**
     * The two vectors travel as six raw doubles, velocity first.
     */
    private record ReflectedProjectile(int entityId, int ownerId, Vec3 velocity, Vec3 acceleration) {}
    /**
     * Weak keys let an entry drop once its Player is no longer referenced elsewhere. Removing an
     * entry makes the next tick treat that player's snapshot as new and send it again.
     */
    private static final Map<Player, Eyes> LAST_EYES = new WeakHashMap<>();
    /**
     * The uuid goes with the numeric id so the client can check that the id still refers to the
     * same entity.
     */
    private record CounterTint(int entityId, UUID uuid) {}

    public static void register() {
        // The reply text depends only on whether SusanooPalette.customize returns true. A packet
        // with no sender is still marked handled.
        CHANNEL.messageBuilder(CustomizeSusanoo.class, 6, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> { buffer.writeByte(packet.slot); buffer.writeInt(packet.style); buffer.writeInt(packet.eyes); buffer.m_130072_(packet.weapon, 64); })
                .decoder(buffer -> new CustomizeSusanoo(buffer.readByte(), buffer.readInt(), buffer.readInt(), buffer.m_130136_(64)))
                .consumerMainThread((packet, context) -> {
                    var player = context.get().getSender();
                    if (player != null) player.m_5661_(Component.m_237113_(SusanooPalette.customize(player, packet.slot, packet.style, packet.eyes, packet.weapon)
                            ? "Susanoo customization applied." : "Equip eligible Susanoo eyes to customize this half."), true);
                    context.get().setPacketHandled(true);
                }).add();
        // If no client level is loaded, or the id now belongs to an entity with another uuid, the
        // packet is dropped without setting the flag.
        CHANNEL.messageBuilder(CounterTint.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> { buffer.m_130130_(packet.entityId); buffer.m_130077_(packet.uuid); })
                .decoder(buffer -> new CounterTint(buffer.m_130242_(), buffer.m_130259_()))
                .consumerMainThread((packet, context) -> {
                    var level = Minecraft.m_91087_().f_91073_;
                    var entity = level == null ? null : level.m_6815_(packet.entityId);
                    if (entity != null && entity.m_20148_().equals(packet.uuid))
                        entity.getPersistentData().m_128379_("galdetra:full_counter_tint", true);
                    context.get().setPacketHandled(true);
                }).add();
        // Request and reply form a round trip. requestSusanooProgress sends this empty packet, and
        // the server answers only the sender with a Progress mask, which id 4 passes to
        // PlayerEyeAppearances.
        CHANNEL.messageBuilder(ProgressRequest.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {}).decoder(buffer -> new ProgressRequest())
                .consumerMainThread((packet, context) -> { ServerPlayer p = context.get().getSender();
                        if (p!=null) CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Progress(SusanooUnlocks.mask(p))); context.get().setPacketHandled(true);}).add();
        CHANNEL.messageBuilder(Progress.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> buffer.m_130130_(packet.stages)).decoder(buffer -> new Progress(buffer.m_130242_()))
                .consumerMainThread((packet, context) -> { PlayerEyeAppearances.susanooProgress(packet.stages); context.get().setPacketHandled(true);}).add();
        CHANNEL.messageBuilder(Cycle.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> buffer.writeInt(packet.slot))
                .decoder(buffer -> new Cycle(buffer.readInt()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // slot -1 cycles both eyes together, 0 and 1 cycle a single socket
                    if (player != null && !ChakraModeEvents.demonActive(player) && packet.slot >= -1 && packet.slot <= 1)
                        if (packet.slot == -1) cycle(player); else DojutsuSockets.cycle(player, packet.slot);
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(Eyes.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130077_(packet.player);
                    buffer.m_130068_(packet.left); buffer.m_130068_(packet.right);
                    buffer.m_236821_(packet.leftPower, (b, location) -> b.m_130085_(location));
                    buffer.m_236821_(packet.rightPower, (b, location) -> b.m_130085_(location));
                    buffer.writeInt(packet.leftStyle); buffer.writeInt(packet.rightStyle); buffer.writeInt(packet.leftColor); buffer.writeInt(packet.rightColor);
                })
                .decoder(buffer -> new Eyes(buffer.m_130259_(), buffer.m_130066_(PlayerEyeAppearance.class), buffer.m_130066_(PlayerEyeAppearance.class),
                        buffer.m_236868_(b -> b.m_130281_()), buffer.m_236868_(b -> b.m_130281_()), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()))
                .consumerMainThread((packet, context) -> {
                    // The two style ints are rebuilt into a SusanooPalette on the client before
                    // being stored.
                    PlayerEyeAppearances.update(packet.player, packet.left, packet.right, packet.leftPower, packet.rightPower, new SusanooPalette(packet.leftStyle, packet.rightStyle), packet.leftColor, packet.rightColor);
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(ReflectedProjectile.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130130_(packet.entityId); buffer.m_130130_(packet.ownerId);
                    buffer.writeDouble(packet.velocity.f_82479_); buffer.writeDouble(packet.velocity.f_82480_); buffer.writeDouble(packet.velocity.f_82481_);
                    buffer.writeDouble(packet.acceleration.f_82479_); buffer.writeDouble(packet.acceleration.f_82480_); buffer.writeDouble(packet.acceleration.f_82481_);
                })
                .decoder(buffer -> new ReflectedProjectile(buffer.m_130242_(), buffer.m_130242_(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())))
                .consumerMainThread((packet, context) -> {
                    // The owner id and both vectors are passed through as decoded.
                    MadaraMangekyoClient.reflect(packet.entityId, packet.ownerId, packet.velocity, packet.acceleration);
                    context.get().setPacketHandled(true);
                }).add();
    }

    /**
     * For an AbstractHurtingProjectile the acceleration is built from its three f_3681x fields;
     * any other projectile sends the zero vector. The packet goes to every client tracking the
     * projectile and carries the owner's numeric id.
     */
    static void syncReflection(Projectile projectile) {
        Vec3 acceleration = projectile instanceof AbstractHurtingProjectile fireball ? new Vec3(fireball.f_36813_, fireball.f_36814_, fireball.f_36815_) : Vec3.f_82478_;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> projectile), new ReflectedProjectile(projectile.m_19879_(), projectile.m_19749_().m_19879_(), projectile.m_20184_(), acceleration));
    }

    public static void requestSusanooCustomization(int slot, int style, int eyes, String weapon) { CHANNEL.sendToServer(new CustomizeSusanoo(slot, style, eyes, weapon)); }
    /**
     * Slot -1 asks the server to cycle both eyes together through cycle.
     */
    public static void requestCycle() { CHANNEL.sendToServer(new Cycle(-1)); }
    public static void requestCycle(int slot) { CHANNEL.sendToServer(new Cycle(slot)); }
    public static void requestSusanooProgress() { CHANNEL.sendToServer(new ProgressRequest()); }
    /**
     * True only when an eye is equipped and it is none of these: a Byakugan stack, the BASE or
     * BYAKUGAN ids, or any Rinnegan, coloured or not. Any other equipped eye counts as
     * Mangekyo-capable.
     */
    static boolean hasMangekyo(Player player) {
        ResourceLocation eye = SharinganPowerProvider.equipped(player);
        return eye != null && !EyeCurioItem.isByakugan(SharinganPowerProvider.equippedStack(player))
                && !eye.equals(SharinganPowerProvider.BASE) && !eye.equals(SharinganPowerProvider.BYAKUGAN)
                && !SharinganPowerProvider.isColoredRinnegan(eye) && !SharinganPowerProvider.isRinnegan(eye);
    }
    /**
     * Counts any equipped eye, including Byakugan and Rinnegan.
     */
    static boolean hasSharingan(Player player) { return SharinganPowerProvider.equipped(player) != null; }
    /**
     * Either the MANGEKYO_ACTIVE effect or a Palladium power holder for SasukePowerAccess.POWER is
     * enough; a player without a power handler falls back to false.
     */
    public static boolean mangekyoActive(Player player) {
        return player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())
                || PowerManager.getPowerHandler(player).map(handler ->
                handler.getPowerHolders().containsKey(SasukePowerAccess.POWER)).orElse(false);
    }

    /**
     * The steps run in priority order and each branch returns. Dead or spectating players are left
     * alone, independent sockets are cycled as a pair, and depleted chakra stops here. A Byakugan
     * simply toggles its effect.
     */
    static void cycle(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return;
        if (DojutsuSockets.independent(player)) { DojutsuSockets.cycle(player, -1); return; }
        if (DojutsuChakraUpkeep.deactivateIfDepleted(player)) return;
        if (SharinganPowerProvider.BYAKUGAN.equals(SharinganPowerProvider.equipped(player))) {
            boolean active = player.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get()); clear(player);
            if (!active) player.m_7292_(new MobEffectInstance(GaldeTra.BYAKUGAN_ACTIVE.get(), -1, 0, false, false, false));
            return;
        }
        player.m_21195_(GaldeTra.BYAKUGAN_ACTIVE.get());
        boolean rinnegan = SharinganPowerProvider.isRinnegan(SharinganPowerProvider.equipped(player));
        // Eyes that did not awaken naturally cannot be switched off. A Mangekyo-capable one
        // alternates between Mangekyo and three-tomoe Sharingan, and any other is forced on, with
        // a message to the player.
        if (hasSharingan(player) && !SharinganPowerProvider.naturallyAwakened(player)) {
            if (hasMangekyo(player)) {
                if (player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())) activateTomoe(player, 3);
                else { clear(player); player.m_7292_(new MobEffectInstance(GaldeTra.MANGEKYO_ACTIVE.get(), -1, 0, false, false, false)); }
                return;
            }
            activateDroppedEyes(player); player.m_5661_(Component.m_237115_("message.galdetra.dropped_dojutsu_cannot_deactivate"), true); return;
        }
        if (!hasSharingan(player)) { clear(player); return; }
        ItemStack eye = SharinganPowerProvider.equippedStack(player);
        // A three-tomoe item tagged with galdetra:awakened_tomoe toggles between off and its
        // awakened stage, so a stage-1 eye goes off, then one tomoe, then off.
        if (eye.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get()) && eye.m_41782_() && eye.m_41783_().m_128441_("galdetra:awakened_tomoe")) {
            if (player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())) clear(player);
            else activateTomoe(player, EyeCurioItem.awakenedTomoe(eye));
            return;
        }
        // Otherwise the chain is off to Sharingan, then Mangekyo (only for a Rinnegan or
        // Mangekyo-capable eye), then Rinnegan (only for a Rinnegan eye), then off. A natural
        // Rinnegan therefore takes four presses to come back to off, and a BASE eye only two.
        if (player.m_21023_(GaldeTra.RINNEGAN_ACTIVE.get())) clear(player);
        else if (player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())) { clear(player); if (rinnegan) player.m_7292_(new MobEffectInstance(GaldeTra.RINNEGAN_ACTIVE.get(), -1, 0, false, false, false)); }
        else if (player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())) { clear(player); if (rinnegan || hasMangekyo(player)) player.m_7292_(new MobEffectInstance(GaldeTra.MANGEKYO_ACTIVE.get(), -1, 0, false, false, false)); }
        else activateTomoe(player, 3);
    }
    /**
     * Keeps exactly one of SHARINGAN_ACTIVE or MANGEKYO_ACTIVE on a dropped eye. Mangekyo is kept
     * only when the eye qualifies and Mangekyo is already active. A dropped Rinnegan is cleared
     * instead.
     */
    private static void activateDroppedEyes(Player player) {
        ResourceLocation eye = SharinganPowerProvider.equipped(player);
        if (SharinganPowerProvider.isRinnegan(eye)) { clear(player); return; }
        var effect = hasMangekyo(player) && player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())
                ? GaldeTra.MANGEKYO_ACTIVE.get() : GaldeTra.SHARINGAN_ACTIVE.get();
        // clear runs only when the chosen effect is missing, so sockets are not reset on every
        // tick while the eye stays active.
        if (!player.m_21023_(effect)) { clear(player); player.m_7292_(new MobEffectInstance(effect, -1, 0, false, false, false)); }
        player.m_21195_(GaldeTra.ONE_TOMOE_ACTIVE.get());
        player.m_21195_(GaldeTra.TWO_TOMOE_ACTIVE.get());
        player.m_21195_(GaldeTra.RINNEGAN_ACTIVE.get());
        // Strips whichever of Sharingan and Mangekyo was not chosen.
        player.m_21195_(effect == GaldeTra.SHARINGAN_ACTIVE.get() ? GaldeTra.MANGEKYO_ACTIVE.get() : GaldeTra.SHARINGAN_ACTIVE.get());
    }

    /**
     * Stage 1 adds ONE_TOMOE_ACTIVE; any other stage below 3 adds TWO_TOMOE_ACTIVE; stage 3 or
     * above leaves Sharingan alone.
     */
    static void activateTomoe(Player player, int stage) {
        clear(player);
        player.m_7292_(new MobEffectInstance(GaldeTra.SHARINGAN_ACTIVE.get(), -1, 0, false, false, false));
        if (stage < 3) player.m_7292_(new MobEffectInstance(stage == 1 ? GaldeTra.ONE_TOMOE_ACTIVE.get() : GaldeTra.TWO_TOMOE_ACTIVE.get(), -1, 0, false, false, false));
    }

    /**
     * Sockets are reset before the effects are stripped, so callers get a fully inactive eye
     * state.
     */
    static void clear(Player player) { DojutsuSockets.reset(player); clearEffects(player); }
    static void clearEffects(Player player) {
        player.m_21195_(GaldeTra.GOLDEN_RINNEGAN_ACTIVE.get()); player.m_21195_(GaldeTra.KOKUGAN_ACTIVE.get());
        player.m_21195_(GaldeTra.RED_RINNEGAN_ACTIVE.get()); player.m_21195_(GaldeTra.BLUE_RINNEGAN_ACTIVE.get());
        player.m_21195_(GaldeTra.GREEN_RINNEGAN_ACTIVE.get()); player.m_21195_(GaldeTra.URASHIKI_RINNEGAN_ACTIVE.get());
        player.m_21195_(GaldeTra.TENSEIGAN_ACTIVE.get());
        player.m_21195_(GaldeTra.ONE_TOMOE_ACTIVE.get()); player.m_21195_(GaldeTra.TWO_TOMOE_ACTIVE.get());
        player.m_21195_(GaldeTra.BYAKUGAN_ACTIVE.get()); player.m_21195_(GaldeTra.RINNEGAN_ACTIVE.get());
        player.m_21195_(GaldeTra.SHARINGAN_ACTIVE.get()); player.m_21195_(GaldeTra.MANGEKYO_ACTIVE.get());
    }

    /**
     * Returns early unless it is the END phase and the level's f_46443_ flag is false. With
     * independent sockets only DojutsuSockets.sync runs; otherwise the effects are brought back in
     * line with the equipped eye.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        Player player = event.player;
        if (DojutsuSockets.independent(player)) DojutsuSockets.sync(player);
        else {
        if (!SharinganPowerProvider.BYAKUGAN.equals(SharinganPowerProvider.equipped(player))) player.m_21195_(GaldeTra.BYAKUGAN_ACTIVE.get());
        // deactivateIfDepleted comes last in the condition, so it runs only for living,
        // non-spectating players who have an eye.
        if (!player.m_6084_() || player.m_5833_() || !(hasSharingan(player) || hasMangekyo(player)) || DojutsuChakraUpkeep.deactivateIfDepleted(player)) clear(player);
        else if (SharinganPowerProvider.BYAKUGAN.equals(SharinganPowerProvider.equipped(player))) {
            player.m_21195_(GaldeTra.SHARINGAN_ACTIVE.get()); player.m_21195_(GaldeTra.MANGEKYO_ACTIVE.get());
            player.m_21195_(GaldeTra.RINNEGAN_ACTIVE.get());
        } else if (!SharinganPowerProvider.naturallyAwakened(player)) {
            activateDroppedEyes(player);
        } else if (SharinganPowerProvider.isRinnegan(SharinganPowerProvider.equipped(player))) {
            if (!SharinganPowerProvider.canToggleRinnegan(player)) clear(player);
        } else {
            player.m_21195_(GaldeTra.RINNEGAN_ACTIVE.get());
            if (!hasMangekyo(player)) player.m_21195_(GaldeTra.MANGEKYO_ACTIVE.get());
        }
        // For a naturally awakened active Sharingan, only the tomoe effect for the current stage
        // is kept. A three-tomoe item with stage 2 keeps TWO_TOMOE and loses ONE_TOMOE; any other
        // eye counts as stage 3 and loses both.
        if (SharinganPowerProvider.naturallyAwakened(player) && player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())) {
            ItemStack eye = SharinganPowerProvider.equippedStack(player);
            int stage = eye.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get()) ? EyeCurioItem.awakenedTomoe(eye) : 3;
            if (stage != 1) player.m_21195_(GaldeTra.ONE_TOMOE_ACTIVE.get());
            if (stage != 2) player.m_21195_(GaldeTra.TWO_TOMOE_ACTIVE.get());
        }
        // Tomoe effects never outlive SHARINGAN_ACTIVE.
        if (!player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())) { player.m_21195_(GaldeTra.ONE_TOMOE_ACTIVE.get()); player.m_21195_(GaldeTra.TWO_TOMOE_ACTIVE.get()); }
        ResourceLocation stage = SharinganPowerProvider.legacyStagePower(player);
        // If a command has removed the legacy stage power, the sockets are resynced.
        if (stage != null && CommandPowerRemoval.isRemoved(player, stage)) DojutsuSockets.sync(player);
        }
        // only resend the appearance when it differs from the last one sent
        if (player instanceof ServerPlayer serverPlayer) { Eyes current = eyes(player); if (!current.equals(LAST_EYES.put(player, current))) CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> serverPlayer), current); }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A new observer gets the counter tint whenever the target's multiplier is above zero.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget().getPersistentData().m_128457_("galdetra:full_counter_multiplier") > 0F)
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), new CounterTint(event.getTarget().m_19879_(), event.getTarget().m_20148_()));
        // Player targets get their current snapshot sent straight to the observer, because the
        // tick broadcast fires only on change and would otherwise skip a late observer.
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target)
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), eyes(target));
    }
    /**
     * Dropping the cache entry forces a fresh broadcast on the player's next tick in the new
     * dimension.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { LAST_EYES.remove(event.getEntity()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { LAST_EYES.clear(); }
    /**
     * Players join with every eye effect and socket reset, and their snapshot is sent again on the
     * first tick.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { clear(event.getEntity()); LAST_EYES.remove(event.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); LAST_EYES.remove(event.getEntity()); }
    /**
     * The entity the clone event reports starts with sockets and every eye effect cleared; its
     * cache entry is not touched here.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { clear(event.getEntity()); }
}
