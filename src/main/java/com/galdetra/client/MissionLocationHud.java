/*
 * Keeps the latest list of mission locations given to receive, clears it on logout, and draws a
 * pin and a distance label for each location in the player's current dimension. capture runs
 * during level rendering and stores the camera position and the combined projection and view
 * matrix. During the GUI pass, render uses these to project each location to screen space, and
 * targets that are off screen are clamped to an edge arrow pointing toward them. Labels are placed
 * one at a time and shifted to free rows so they don't overlap.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.MissionLocation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Pins and labels for mission locations, clamped to the screen edges when the target is out of view. */
@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class MissionLocationHud {
    private static final int PAPER = 0xFFF5E6C8;
    private static final int INK = 0xFF302329;
    private static final int GOLD = 0xFFFFBA64;

    /**
     * This immutable snapshot is replaced as a whole by receive, and capture and render both skip
     * work while it is empty.
     */
    private static List<MissionLocation> locations = List.of();
    /**
     * capture writes this in the level pass, and project reads it during the GUI pass.
     */
    private static final Matrix4f viewProjection = new Matrix4f();
    private static Vec3 cameraPosition = Vec3.f_82478_;
    /**
     * Holds the level the matrix was captured in. render draws only while this matches the current
     * level, so a matrix from an earlier world is never reused.
     */
    private static ClientLevel projectedLevel;

    private MissionLocationHud() {
    }

    /**
     * The list is copied, so later changes to the caller's list don't show. An empty snapshot also
     * clears projectedLevel, so nothing draws until a new capture.
     */
    public static void receive(List<MissionLocation> snapshot) {
        locations = List.copyOf(snapshot);
        if (locations.isEmpty()) {
            projectedLevel = null;
        }
    }

    @SubscribeEvent
    public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps one server's locations from showing on the next.
        receive(List.of());
    }

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        // Captures once per frame, at the AFTER_PARTICLES stage. The combined matrix maps
        // camera-relative positions, which is why project subtracts cameraPosition first.
        if (locations.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        projectedLevel = Minecraft.m_91087_().f_91073_;
        cameraPosition = event.getCamera().m_90583_();
        viewProjection.set(event.getProjectionMatrix())
                .mul(event.getPoseStack().m_85850_().m_252922_());
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn unless capture has run in the current level and the client checks that
        // follow all pass.
        if (locations.isEmpty() || minecraft.f_91073_ == null || minecraft.f_91073_ != projectedLevel
                || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // This list is shared across the loop, so earlier locations claim their preferred spots
        // and later labels move around them.
        List<LabelBounds> placedLabels = new ArrayList<>();
        for (MissionLocation location : locations) {
            if (!minecraft.f_91073_.m_46472_().m_135782_().equals(location.dimension())) {
                continue;
            }
            Vec3 centre = Vec3.m_82539_(location.pos());
            // The pin aims 2.3 blocks above the block centre.
            Pin pin = project(graphics.m_280182_(), graphics.m_280206_(), centre.m_82520_(0, 2.3, 0));
            // Distance is measured to the block centre, not the pin point, and rounded by flooring
            // after adding 0.5, so 12.5 becomes 13.
            int distance = Mth.m_14107_(minecraft.f_91074_.m_20182_().m_82554_(centre) + 0.5);
            drawLabel(graphics, minecraft.f_91062_, pin, location.label().getString(), distance,
                    placedLabels);
            // The pin is drawn after its label, so it sits on top.
            drawPin(graphics, pin);
        }
    }

    /**
     * x and y are GUI pixels. angle, the atan2 of the offset from screen centre, is used only by
     * the off-screen arrow.
     */
    private record Pin(int x, int y, boolean onScreen, float angle) {
    }

    /**
     * A point in front of the camera and inside the margins gets an on-screen pin at its projected
     * spot. Any other point is pushed onto the margin rectangle along its direction from screen
     * centre.
     */
    private static Pin project(int width, int height, Vec3 world) {
        Vec3 relative = world.m_82546_(cameraPosition);
        Vector4f clip = viewProjection.transform(new Vector4f(
                (float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, 1.0F));
        float half_width = width * 0.5F;
        float half_height = height * 0.5F;
        float dx = clip.x * half_width;
        // Clip-space y points up while GUI y points down, hence the negation.
        float dy = -clip.y * half_height;
        // The margins keep edge pins 12 px from the sides and 23 px from the top and bottom. They
        // never fall below 1, so the later scale division stays finite.
        float margin_x = Math.max(1.0F, half_width - 12.0F);
        float margin_y = Math.max(1.0F, half_height - 23.0F);

        // Dividing by w completes the perspective projection. Points with w at or below 0.001 are
        // at or behind the camera and skip the divide, which would flip or blow up their
        // direction.
        if (clip.w > 0.001F) {
            dx /= clip.w;
            dy /= clip.w;
            if (Math.abs(dx) <= margin_x && Math.abs(dy) <= margin_y) {
                return new Pin(Math.round(half_width + dx), Math.round(half_height + dy),
                        true, 0.0F);
            }
        } else {
            // A point behind the camera goes to the left or right edge at mid height, chosen by
            // its undivided x: −0.01 or less goes left, anything else right.
            dx = dx < -0.01F ? -margin_x : margin_x;
            dy = 0.0F;
        }
        // Dividing by the larger margin ratio puts the point on the margin rectangle and keeps its
        // direction. For example, a 400×240 screen gives margins 188 and 97; with dx 376 and dy 48
        // the scale is 2, so the pin lands at (388, 144).
        float scale = Math.max(Math.abs(dx) / margin_x, Math.abs(dy) / margin_y);
        return new Pin(Math.round(half_width + dx / scale), Math.round(half_height + dy / scale),
                false, (float) Math.atan2(dy, dx));
    }

    private static void drawPin(GuiGraphics graphics, Pin pin) {
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(pin.x, pin.y, 0.0F);
        // Later fills paint over earlier ones: the ink fills form the outline, gold goes over
        // them, and a final ink fill marks the centre.
        if (pin.onScreen) {
            graphics.m_280509_(-2, -7, 3, -6, INK);
            graphics.m_280509_(-4, -6, 5, -1, INK);
            graphics.m_280509_(-3, -1, 4, 1, INK);
            graphics.m_280509_(-2, 1, 3, 2, INK);
            graphics.m_280509_(-1, 2, 2, 3, INK);
            graphics.m_280509_(-2, -6, 3, -5, GOLD);
            graphics.m_280509_(-3, -5, 4, -2, GOLD);
            graphics.m_280509_(-2, -2, 3, 0, GOLD);
            graphics.m_280509_(-1, 0, 2, 1, GOLD);
            graphics.m_280509_(-1, -5, 2, -2, INK);
        } else {
            // Row lengths shrink away from the middle row, making a triangle with its tip on +x,
            // and the rotation turns that tip toward the target. Gold skips the end rows to leave
            // an ink border.
            pose.m_252781_(Axis.f_252403_.m_252961_(pin.angle));
            for (int row = -4; row <= 4; row++) {
                int length = 5 - Math.abs(row);
                graphics.m_280509_(-3, row, length, row + 1, INK);
                if (Math.abs(row) < 4) {
                    graphics.m_280509_(-2, row, length - 1, row + 1, GOLD);
                }
            }
        }
        pose.m_85849_();
    }

    private record LabelBounds(int x, int y, int width, int height) {
        boolean overlaps(LabelBounds other) {
            // The test also counts labels as overlapping when they are within a 2 px horizontal or
            // 1 px vertical gap.
            return x < other.x + other.width + 2 && x + width + 2 > other.x
                    && y < other.y + other.height + 1 && y + height + 1 > other.y;
        }
    }

    private static void drawLabel(GuiGraphics graphics, Font font, Pin pin, String label,
                                  int distance, List<LabelBounds> placedLabels) {
        String distanceText = Component.m_237110_("gui.galdetra.mission_distance", distance)
                .getString();
        int distance_width = font.m_92895_(distanceText);
        // Leaves room for the distance text plus 20 px and caps the label at 155 px. The lower
        // bound of 1 keeps the width positive on tiny screens.
        int maximum_width = Math.max(1, Math.min(155, graphics.m_280182_() - distance_width - 20));
        if (font.m_92895_(label) > maximum_width) {
            // The ellipsis is counted inside the allowed width.
            label = font.m_92834_(label, Math.max(1, maximum_width - font.m_92895_("…"))) + "…";
        }
        int label_width = font.m_92895_(label);
        // The extra 13 px cover a 4 px left inset, a 5 px gap before the distance and 4 px of
        // right padding.
        int width = label_width + distance_width + 13;
        int height = font.f_92710_ + 4;
        // The label is centred on the pin but clamped 2 px inside the screen sides.
        int x = Mth.m_14045_(pin.x - width / 2, 2, Math.max(2, graphics.m_280182_() - width - 2));
        // The label goes above the pin by default, or below it when the pin is too close to the
        // top.
        int preferred_y = pin.y < height + 12 ? pin.y + 6 : pin.y - height - 9;
        LabelBounds best = null;

        // Alternate rows below and above the preferred spot, stepping outward, until a free one is found.
        for (int step = 0; step <= placedLabels.size() * 2 + 2; step++) {
            // Steps map to row offsets 0, −1, +1, −2, +2, and so on, so the first retry is one row
            // up.
            int ring = (step + 1) / 2;
            int offset = ring * (step % 2 == 0 ? 1 : -1);
            // Clamping to the screen can make several offsets land on the same row.
            int y = Mth.m_14045_(preferred_y + offset * (height + 2), 2,
                    Math.max(2, graphics.m_280206_() - height - 2));
            LabelBounds candidate = new LabelBounds(x, y, width, height);
            if (placedLabels.stream().noneMatch(candidate::overlaps)) {
                best = candidate;
                break;
            }
        }
        // When no free row is found, the label is dropped but its pin is still drawn.
        if (best == null) {
            return;
        }
        placedLabels.add(best);
        // Draws the background box first, then a 1 px gold bar on its left edge, inset 2 px at the
        // top and bottom.
        graphics.m_280509_(best.x, best.y, best.x + best.width, best.y + best.height, 0xCB231E22);
        graphics.m_280509_(best.x, best.y + 2, best.x + 1, best.y + best.height - 2, GOLD);
        graphics.m_280056_(font, label, best.x + 4, best.y + 2, PAPER, false);
        graphics.m_280056_(font, distanceText, best.x + label_width + 9, best.y + 2, GOLD, false);
    }
}
