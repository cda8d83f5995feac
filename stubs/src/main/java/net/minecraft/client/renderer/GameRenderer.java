// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.GameRenderer, as the mod uses it. Not the real class.
// One frame (render): the level (camera, fog, entities, the render stages, the first-person hands), then the HUD and the open
// screen with Forge's events. Nothing reaches a window; what the HUD and the screen drew is kept (hud, screen) from the GuiGraphics.
// There is no OpenGL context or native library here: a draw that calls OpenGL is skipped and named once (notDrawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final LightTexture lightTexture = new LightTexture();
    /** What the last frame's HUD and open screen drew (GuiGraphics.drawn). */
    public List<String> hud = List.of(), screen = List.of();
    /** The screen the last frame drew. */
    public net.minecraft.client.gui.screens.Screen screenDrawn;
    /** The draws skipped because they call OpenGL, each named once, until the loader prints them. */
    public final List<String> notDrawn = new java.util.ArrayList<>();
    private final java.util.Set<String> skipped = new java.util.HashSet<>();
    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }
    public Camera m_109153_() { return mainCamera; }
    public Minecraft getMinecraft() { return minecraft; }

    /** render: the level, unless no level is loaded, then the HUD and the open screen over it. */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && minecraft.f_91073_ != null && minecraft.f_91074_ != null) m_109089_(partialTick, nanoTime, new PoseStack());
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        if (minecraft.f_91073_ != null) minecraft.f_91065_.m_280421_(graphics, partialTick);
        hud = List.copyOf(graphics.drawn);
        graphics.drawn.clear();
        if (minecraft.f_91080_ != null) { // Forge's drawScreen: the screen, then its Render.Post event
            int x = (int) minecraft.mouseX, y = (int) minecraft.mouseY;
            minecraft.f_91080_.m_88315_(graphics, x, y, partialTick);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.f_91080_, graphics, x, y, partialTick));
        }
        screen = List.copyOf(graphics.drawn);
        screenDrawn = minecraft.f_91080_;
    }

    /** Runs one draw of the frame (an entity's renderer with its layers, a hand); one that calls OpenGL is skipped, named once. */
    public void draw(String what, Runnable draw) {
        try {
            draw.run();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) { // LWJGL's native library, or GL's class whose start failed on it
            if (!(e instanceof UnsatisfiedLinkError) && !String.valueOf(e.getMessage()).contains("org.lwjgl")) throw e;
            if (skipped.add(what)) notDrawn.add(what + " (it calls OpenGL: " + e + ")");
        }
    }

    /** renderLevel: the camera at the viewer's eyes, the fog, the level's entities and stages, then the hands in first person. */
    public void m_109089_(float partialTick, long nanoTime, PoseStack pose) {
        boolean firstPerson = minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), !firstPerson, false, partialTick);
        float far = 16 * 12; // twelve chunks of view
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(this, mainCamera, partialTick, 0.75F, 0.85F, 1.0F));
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(this, mainCamera, partialTick, far, far - Math.min(far * 0.1F, 32F), com.mojang.blaze3d.shaders.FogShape.SPHERE));
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0), minecraft.guiWidth / (float) minecraft.guiHeight, 0.05F, far * 4);
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        minecraft.f_91060_.m_109599_(pose, partialTick, nanoTime, false, mainCamera, this, lightTexture, projection);
        if (firstPerson && !minecraft.f_91066_.f_92062_) // renderItemInHand
            draw("the first-person hands", () -> itemInHandRenderer.m_109314_(partialTick, new PoseStack(), minecraft.m_91269_().m_110104_(), minecraft.f_91074_,
                    minecraft.m_91290_().m_114394_(minecraft.f_91074_, partialTick)));
    }
}
