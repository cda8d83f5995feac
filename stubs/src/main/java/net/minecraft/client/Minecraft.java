// Stand-in for Minecraft 1.20.1: net.minecraft.client.Minecraft, as the mod uses it. Not the real class.
// The client: one instance holding the player, level, options, open screen and the render-side services.
// No window is opened; the stand-in loader fills player, level and connection.
package net.minecraft.client;

import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements net.bettercombat.api.MinecraftClient_BetterCombat {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public final Font f_91062_ = new Font();
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public HitResult f_91077_;
    public Entity cameraEntity;
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public ResourceManager resourceManager = ResourceManager.classpath(net.minecraft.server.packs.PackType.CLIENT_RESOURCES);
    public ClientPacketListener connection;
    public boolean paused;
    public float frameTime;
    public int guiWidth = 427, guiHeight = 240;
    /** The HUD (Forge's, with the mods' overlays). */
    public final net.minecraft.client.gui.Gui f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
    /** Where the pointer is, in GUI pixels (the window's centre at start, as GLFW puts it). */
    public double mouseX = guiWidth / 2.0, mouseY = guiHeight / 2.0;
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);

    private Minecraft() { entityRenderDispatcher.m_6213_(resourceManager); }

    /** startAttack: the left click; a held Better Combat weapon begins its swing, else the entity under the crosshair is attacked (false when none was). */
    private boolean m_91277_() {
        if (f_91074_ == null) return false;
        net.bettercombat.api.AttackHand hand = net.bettercombat.logic.PlayerAttackHelper.getCurrentAttack(f_91074_, 0);
        if (hand != null) { startUpswing(hand.attributes()); return false; }
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, net.minecraft.world.InteractionHand.MAIN_HAND))) return false;
        if (!(f_91077_ instanceof net.minecraft.world.phys.EntityHitResult hit)) return false;
        f_91074_.m_5706_(hit.m_82443_());
        return true;
    }

    /** handleKeybinds, for the inventory, attack and use keys: the inventory key opens the inventory screen; while the player uses
     *  an item, the use key let go releases it (clicks wait); else each waiting click starts an attack, or a use. */
    public void m_91279_() {
        while (f_91066_.f_92092_.m_90859_()) if (f_91074_ != null) m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(f_91074_));
        if (f_91074_ != null && f_91074_.m_6117_()) { if (!f_91066_.f_92095_.m_90857_()) releaseItem.run(); return; }
        while (f_91066_.f_92096_.m_90859_()) m_91277_(); while (f_91066_.f_92095_.m_90859_()) m_91280_();
    }
    /** startUseItem: Forge's click event for the main hand; unless a handler cancels it, the held item is used as the client asks the server. */
    private void m_91280_() {
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, net.minecraft.world.InteractionHand.MAIN_HAND))) useItem.run();
    }
    /** Where the client's use of the held item goes (the stand-in loader sets it: the client's copy, then the server). */
    public static volatile Runnable useItem = () -> {};
    /** Where the client's release of the used item goes (the game's releaseUsingItem: the client's player, then the server; the loader sets it). */
    public static volatile Runnable releaseItem = () -> {};

    // Better Combat's additions to the client (its own mixin merges them in the game): a weapon's swing begins with an upswing;
    // once it has passed, the swing hits the targets within its reach.
    private net.bettercombat.api.WeaponAttributes bettercombat$attributes;
    private int bettercombat$upswingTicks;
    private java.util.List<Entity> bettercombat$targets = java.util.List.of();
    @Override public void cancelUpswing() { bettercombat$attributes = null; bettercombat$upswingTicks = 0; }
    private void startUpswing(net.bettercombat.api.WeaponAttributes attributes) {
        net.bettercombat.api.WeaponAttributes.Attack attack = attributes.attacks()[0];
        bettercombat$attributes = attributes;
        bettercombat$upswingTicks = Math.round((float) attack.upswing() * 20F);
        f_91074_.playAttackAnimation(attack.animation(), false, 20F, (float) attack.upswing());
    }
    private void attackFromUpswingIfNeeded() { if (bettercombat$attributes != null && bettercombat$upswingTicks-- <= 0) performAttack(); }
    private void performAttack() {
        updateTargetsIfNeeded();
        for (Entity target : bettercombat$targets) f_91074_.m_5706_(target);
        cancelUpswing();
    }
    private void updateTargetsIfNeeded() {
        bettercombat$targets = net.bettercombat.client.collision.TargetFinder.findAttackTargets(f_91074_, f_91077_ instanceof net.minecraft.world.phys.EntityHitResult hit ? hit.m_82443_() : null,
                bettercombat$attributes.attacks()[0], bettercombat$attributes.attackRange());
    }

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Opens a screen (null closes the current one): the old one is removed, the new one initialised. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, guiWidth, guiHeight);
    }

    /** shouldEntityAppearGlowing: whether the frame draws the entity's outline (here, when it is glowing: no spectator's outline key). */
    public boolean m_91314_(Entity entity) { return entity.m_142038_(); }
    public ResourceManager m_91098_() { return resourceManager; }
    public TextureManager m_91097_() { return textureManager; }
    public float m_91296_() { return frameTime; }
    public boolean m_91104_() { return paused; }
    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public EntityModelSet m_167973_() { return entityModels; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public ClientPacketListener m_91403_() { return connection; }
    public boolean m_91302_() { return true; }
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return textureManager.atlas(atlas)::m_118316_; }
}
