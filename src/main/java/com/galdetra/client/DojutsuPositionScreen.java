/*
 * Lets the local player adjust per-eye position offsets, per-eye rotation and the eye type (2x1 or
 * 2x2) against a live face preview. All edits replace one immutable EyePositionSettings held by
 * the screen and set a dirty flag. The offset and rotation sliders write into that object through
 * the enclosing instance. The render method draws the skin's face and the player's sage, eye and
 * healing overlays with those settings. On removal, pending edits are stored locally and sent
 * through EyePositionNetwork; closing only returns to the parent screen.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.EyePositionNetwork;
import com.galdetra.EyePositionSettings;
import com.galdetra.PlayerEyeAppearance;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

public final class DojutsuPositionScreen extends Screen {
    private final Screen parent;
    /**
     * Replaced wholesale on every change; dirty marks edits not yet saved.
     */
    private EyePositionSettings settings;
    private boolean dirty;
    private int left;
    private int top;
    private int panelWidth;

    public DojutsuPositionScreen(Screen parent) {
        super(Component.m_237115_("gui.galdetra.eye_position"));
        this.parent = parent;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player the screen starts from the default settings.
        this.settings = player == null ? EyePositionSettings.DEFAULT
                : PlayerEyePositions.get(player.m_20148_());
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 360 wide and leaves 8 pixels on each side of narrow screens; e.g.
        // width 400 gives panelWidth 360 and left 20. top stays at least 26, below the button row
        // at y 3.
        panelWidth = Math.min(360, this.f_96543_ - 16);
        left = (this.f_96543_ - panelWidth) / 2;
        top = Math.max(26, (this.f_96544_ - 218) / 2);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> this.m_7379_())
                .m_252987_(left, 3, panelWidth / 2 - 2, 20).m_253136_());
        // Inactive tab showing this screen's title.
        Button tab = m_142416_(Button.m_253074_(this.f_96539_, b -> {})
                .m_252987_(left + panelWidth / 2 + 2, 3, panelWidth / 2 - 2, 20).m_253136_());
        tab.f_93623_ = false;
        int controls = left + panelWidth / 2;
        int sliderWidth = panelWidth / 2;
        // Axis indices 0 to 3 select leftX, leftY, rightX and rightY.
        m_142416_(new OffsetSlider(controls, top + 20, sliderWidth, 0, settings.leftX()));
        m_142416_(new OffsetSlider(controls, top + 44, sliderWidth, 1, settings.leftY()));
        m_142416_(new OffsetSlider(controls, top + 84, sliderWidth, 2, settings.rightX()));
        m_142416_(new OffsetSlider(controls, top + 108, sliderWidth, 3, settings.rightY()));
        m_142416_(Button.m_253074_(eyeTypeLabel(), b -> {
            // Only compactEyes is flipped; the button label is then refreshed to match.
            settings = new EyePositionSettings(settings.leftX(), settings.leftY(), settings.rightX(),
                    settings.rightY(), !settings.compactEyes(), settings.leftRotation(), settings.rightRotation());
            dirty = true;
            b.m_93666_(eyeTypeLabel());
        }).m_252987_(left, top + 158, panelWidth / 2 - 2, 20).m_253136_());
        m_142416_(new RotationSlider(left, top + 134, sliderWidth - 2, true));
        m_142416_(new RotationSlider(controls + 2, top + 134, sliderWidth - 2, false));
        m_142416_(Button.m_253074_(Component.m_237115_("gui.galdetra.reset_eyes"), b -> {
            settings = new EyePositionSettings(0F, 0F, 0F, 0F, settings.compactEyes());
            dirty = true;
            // Rebuilding the widgets recreates the sliders from the reset settings, so they stop
            // showing the old values.
            this.m_232761_();
        }).m_252987_(left, this.f_96544_ - 28, panelWidth / 2 - 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
                .m_252987_(left + panelWidth / 2 + 2, this.f_96544_ - 28, panelWidth / 2 - 2, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int controls = left + panelWidth / 2;
        graphics.m_280430_(this.f_96547_, Component.m_237115_("gui.galdetra.left_eye"), controls, top + 7, 0xFFFFFF);
        graphics.m_280430_(this.f_96547_, Component.m_237115_("gui.galdetra.right_eye"), controls, top + 71, 0xFFFFFF);

        // The preview square is at most 112 pixels, centred in the left half of the panel.
        int size = Math.min(112, panelWidth / 2 - 24);
        int x = left + (panelWidth / 2 - size) / 2;
        int y = top + 18;
        graphics.m_280509_(x - 4, y - 4, x + size + 4, y + size + 4, 0xFF20242C);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.galdetra.face_preview"),
                x + size / 2, top + 3, 0xFFFFFF);
        if (f_96541_.f_91074_ != null) {
            LocalPlayer player = f_96541_.f_91074_;
            ResourceLocation sageTexture = ToadSageModeLayer.textureFor(PlayerSageAppearances.get(player.m_20148_()),
                    settings.compactEyes());
            ResourceLocation healingTexture = CreationRebirthLayer.textureFor(player, false, settings.compactEyes());
            // The preview falls back to sample eyes only when the player has no eye appearance and
            // no sage or healing texture.
            boolean preview = PlayerEyeAppearances.get(player.m_20148_()) == PlayerEyeAppearance.NONE
                    && sageTexture == null && healingTexture == null;
            RenderSystem.enableBlend();
            // Draws the 8×8 face region at (8,8) of the 64×64 skin scaled into the square.
            graphics.m_280411_(player.m_108560_(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
            // Flush the face before drawing the overlays on top of it.
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            // Overlay coordinates start at the bottom centre of the square at depth 100 and are
            // scaled by size * 2 with Z mirrored.
            graphics.m_280168_().m_252880_(x + size / 2F, y + size, 100.0F);
            graphics.m_280168_().m_85841_(size * 2F, size * 2F, -1.0F);
            PoseStack.Pose pose = graphics.m_280168_().m_85850_();
            boolean covered = HeadbandFaceMask.covered(player);
            if (sageTexture != null) {
                ToadSageModeLayer.drawFace(graphics.m_280091_().m_6299_(
                        RenderType.m_110458_(sageTexture)), pose, 0x00F000F0, covered, settings);
                graphics.m_280262_();
            }
            // Slot 0 is the left eye and slot 1 the right; each uses its own anchor (45 or 41),
            // offsets and rotation.
            for (int slot = 0; slot < 2; slot++) {
                // Without any eye, sage or healing appearance, preview three-tomoe eyes.
                PlayerEyeAppearance appearance = preview ? PlayerEyeAppearance.THREE_TOMOE
                        : PlayerEyeAppearances.get(player.m_20148_(), slot);
                ResourceLocation texture = appearance.texture(settings.compactEyes());
                if (texture != null) {
                    boolean leftEye = slot == 0;
                    VertexConsumer out = graphics.m_280091_().m_6299_(RenderType.m_110458_(texture));
                    // 0x00F000F0 is full packed light, so the preview ignores world lighting.
                    HeadbandFaceMask.eye(covered, out, pose.m_252922_(), pose.m_252943_(), leftEye ? 45F : 41F, 0x00F000F0,
                            leftEye ? settings.leftX() : settings.rightX(), leftEye ? settings.leftY() : settings.rightY(),
                            settings.compactEyes(), appearance.compactTexture != null,
                            leftEye ? settings.leftRotation() : settings.rightRotation());
                    // Flushing after each eye keeps the draw order: sage face, eyes, then healing
                    // overlay.
                    graphics.m_280262_();
                }
            }
            if (healingTexture != null) {
                CreationRebirthLayer.drawFace(graphics.m_280091_().m_6299_(
                        RenderType.m_110473_(healingTexture)), pose, 0x00F000F0, covered, settings);
            }
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
            // The hat layer comes from the skin's (40,8) region and is drawn at depth 200.
            if (player.m_36170_(PlayerModelPart.HAT)) {
                // Draw the hat layer in front of the face overlays.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0, 0, 200);
                graphics.m_280411_(player.m_108560_(), x, y, size, size,
                        40F, 8F, 8, 8, 64, 64);
                graphics.m_280168_().m_85849_();
            }
            RenderSystem.disableBlend();
        }
        graphics.m_280554_(this.f_96547_, Component.m_237115_("gui.galdetra.eye_position_help"),
                controls + 2, top + 158, panelWidth / 2 - 2, 0xB8BEC8);
        // Widgets are drawn last, so they sit above the preview.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private Component eyeTypeLabel() {
        return Component.m_237110_("gui.galdetra.eye_type",
                settings.compactEyes() ? "2x1" : "2x2");
    }

    @Override
    public void m_7379_() {
        // Saving is left to m_7861_.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // Saves only when there are unsaved edits and both a player and a connection exist;
        // otherwise the edits are dropped.
        if (!dirty || f_96541_.f_91074_ == null || f_96541_.m_91403_() == null) return;
        PlayerEyePositions.update(f_96541_.f_91074_.m_20148_(), settings);
        EyePositionNetwork.save(settings);
        // Clearing dirty stops a later removal from sending the same settings again.
        dirty = false;
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running while the screen is open.
        return false;
    }

    private final class OffsetSlider extends AbstractSliderButton {
        private final int axis;

        OffsetSlider(int x, int y, int width, int axis, float value) {
            // Maps an offset in -3..3 onto the slider's 0..1; e.g. 0.5 becomes 0.5833.
            super(x, y, width, 20, Component.m_237119_(), (value + 3F) / 6D);
            this.axis = axis;
            m_5695_();
        }

        private float offset() {
            // Rounds to quarter steps. Example: slider 0.6 gives 0.6, times 4 is 2.4, rounded to
            // 2, so 0.5.
            return Math.round((this.f_93577_ * 6D - 3D) * 4D) / 4F;
        }

        @Override
        protected void m_5695_() {
            // Even axes are horizontal and odd ones vertical; the value shows with a sign and two
            // decimals, e.g. "+0.50".
            this.m_93666_(Component.m_237110_(
                    axis % 2 == 0 ? "gui.galdetra.eye_horizontal" : "gui.galdetra.eye_vertical",
                    String.format(Locale.ROOT, "%+.2f", offset())));
        }

        @Override
        protected void m_5697_() {
            float v = offset();
            // Only the field picked by axis changes; every other value is copied over.
            settings = new EyePositionSettings(
                    axis == 0 ? v : settings.leftX(),
                    axis == 1 ? v : settings.leftY(),
                    axis == 2 ? v : settings.rightX(),
                    axis == 3 ? v : settings.rightY(),
                    settings.compactEyes(), settings.leftRotation(), settings.rightRotation());
            dirty = true;
        }
    }

    private final class RotationSlider extends AbstractSliderButton {
        private final boolean leftEye;

        RotationSlider(int x, int y, int width, boolean leftEye) {
            super(x, y, width, 20, Component.m_237119_(),
                    ((leftEye ? settings.leftRotation() : settings.rightRotation()) + 180F) / 360D);
            this.leftEye = leftEye;
            m_5695_();
        }

        private float angle() {
            // Whole degrees only; e.g. slider 0.25 gives -90.
            return Math.round(this.f_93577_ * 360D - 180D);
        }

        @Override
        protected void m_5695_() {
            this.m_93666_(Component.m_237110_(
                    leftEye ? "gui.galdetra.left_eye_rotation" : "gui.galdetra.right_eye_rotation",
                    (int) angle()));
        }

        @Override
        protected void m_5697_() {
            // Only this slider's eye rotation changes; the other eye keeps its angle.
            settings = new EyePositionSettings(settings.leftX(), settings.leftY(), settings.rightX(),
                    settings.rightY(), settings.compactEyes(),
                    leftEye ? angle() : settings.leftRotation(), leftEye ? settings.rightRotation() : angle());
            dirty = true;
        }
    }
}
