// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerPlayer, as the mod uses it: the members ServerPlayer declares
// (what it inherits is Player's). What the server sends the player (system messages, action bar, command feedback)
// is kept in receivedMessages() and printed to System.out as "[to NAME] text" ("[actionbar to NAME] text"). Not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity.RemovalReason;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource,
        net.threetag.palladium.entity.PalladiumPlayerExtension { // Palladium's mixin adds that interface to Player in the game; on Player here, the mod's `instanceof` tests on a Player would not compile
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    private final GameProfile profile;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Component> received = new ArrayList<>();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile.getName());
        this.f_8924_ = server;
        this.profile = profile;
        this.f_8941_ = new ServerPlayerGameMode(this, null);
        m_20084_(profile.getId());
        new ServerGamePacketListenerImpl(this);
    }
    public GameProfile m_36316_() { return profile; }
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    public ServerStatsCounter m_8951_() { return stats; }
    public void m_6278_(Stat<?> stat, int amount) { stats.m_13023_(this, stat, amount); }
    public void m_36246_(Stat<?> stat) { m_6278_(stat, 1); }
    public boolean m_9232_() { return disconnected; }
    /** Marks the player gone (the stand-in loader calls this on logout). */
    public void m_9230_() { disconnected = true; }
    public int m_8088_() { return f_8924_.m_129944_(profile); }
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), m_8088_(), m_7755_().getString(), m_5446_(), f_8924_, this);
    }

    public List<Component> receivedMessages() { return Collections.unmodifiableList(received); }
    public void m_213846_(Component message) { m_240418_(message, false); }
    public void m_240418_(Component message, boolean overlay) {
        received.add(message);
        System.out.println((overlay ? "[actionbar to " : "[to ") + m_7755_().getString() + "] " + message.getString());
    }
    @Override public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    /** Sounds reach no one here. */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    private int containerCounter;
    /** Opens a menu: the provider makes it under the next container id and it becomes the player's open menu. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        menuListener.accept(this, provider.m_5446_());
        return java.util.OptionalInt.of(containerCounter);
    }
    /** Where the open and close of a menu go to the player's client (the stand-in loader sets it): the title on open, null on close. */
    public static volatile java.util.function.BiConsumer<ServerPlayer, Component> menuListener = (player, title) -> {};
    @Override public void m_6915_() {
        boolean open = f_36096_ != f_36095_;
        doCloseContainer();
        if (open) menuListener.accept(this, null);
    }
    /** doCloseContainer: the open menu closes on the server alone (the client's close asks this). */
    public void doCloseContainer() { super.m_6915_(); }
    // Each effect the player gains, changes or loses goes to his client (onEffectAdded, onEffectUpdated, onEffectRemoved).
    @Override protected void m_147190_(net.minecraft.world.effect.MobEffectInstance e, net.minecraft.world.entity.Entity source) {
        super.m_147190_(e, source);
        f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(m_19879_(), e));
    }
    @Override protected void m_141973_(net.minecraft.world.effect.MobEffectInstance e, boolean reapply, net.minecraft.world.entity.Entity source) {
        super.m_141973_(e, reapply, source);
        f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(m_19879_(), e));
    }
    @Override protected void m_7285_(net.minecraft.world.effect.MobEffectInstance e) {
        super.m_7285_(e);
        f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(m_19879_(), e.m_19544_()));
    }
    public boolean m_6999_() { return true; }
    public boolean m_7028_() { return true; }
    public boolean m_6102_() { return true; }

    /** restoreFrom: a respawned player takes over the old one's inventory and experience (all of them, health too, when keepEverything),
     *  the data under PlayerPersisted, then Forge's clone event tells the mods (wasDeath unless keepEverything). */
    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        if (keepEverything || m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            m_150109_().m_36006_(that.m_150109_());
            f_36078_ = that.f_36078_; f_36079_ = that.f_36079_; f_36080_ = that.f_36080_;
        }
        if (keepEverything) m_21153_(that.m_21223_());
        if (that.getPersistentData().m_128441_(PERSISTED_NBT_TAG)) getPersistentData().m_128365_(PERSISTED_NBT_TAG, that.getPersistentData().m_128423_(PERSISTED_NBT_TAG));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }
    /** addAdditionalSaveData: what Player saves, and the level he is in (his data file says where he logs back in). */
    @Override protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
    }
    /** The level the player is in, as his login puts him there (no travel events). */
    public void setServerLevel(ServerLevel level) { m_284535_(level); }
    /** Forge's changeDimension for a player: the player himself moves to where the teleporter says. */
    @Override public net.minecraft.world.entity.Entity changeDimension(ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination, this::m_7937_);
        if (info == null) return null;
        m_8999_(destination, info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
        return this;
    }
    /** setPlayerInput: the movement keys the client sends while riding. */
    public void m_8980_(float sideways, float forward, boolean jump, boolean sneak) { f_20900_ = sideways; f_20902_ = forward; m_6862_(jump); m_20260_(sneak); }
    /** doCheckFallDamage: the fall distance and damage for a move the client made. */
    public void m_207715_(double dx, double dy, double dz, boolean onGround) {
        if (onGround) { if (f_19789_ > 0.0F) { m_142535_(f_19789_, 1.0F, m_269291_().m_269318_()); m_183634_(); } }
        else if (dy < 0.0) f_19789_ -= (float) dy;
    }
    /** Moves the player to a position, in another level if need be (with Forge's travel and changed-dimension events). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (level != from && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
        if (level != from) { from.m_143261_(this, RemovalReason.CHANGED_DIMENSION); m_284535_(level); }
        f_8906_.m_9774_(x, y, z, yRot, xRot);
        if (level != from) {
            level.m_8834_(this);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        }
    }
}
