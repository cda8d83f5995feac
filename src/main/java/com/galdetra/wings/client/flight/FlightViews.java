package com.galdetra.wings.client.flight;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import com.galdetra.ChakraModeEvents;
import com.galdetra.SixPathsFlight;
import com.galdetra.client.PlayerTransformationSkinLayer;
import com.galdetra.wings.client.model.ModelWingsAvian;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side wing state per player: how far the player is flying (Palladium or creative flight,
 * or an elytra glide), eased over a few ticks, and the avian animator that follows it. A player shows a wing
 * form while a Susanoo transformation is on with no chakra mode.
 */
public final class FlightViews {
    private static final Map<Player, View> VIEWS = new WeakHashMap<>();
    private static ModelWingsAvian model;

    private FlightViews() {}

    public static Optional<View> get(Player player) { return Optional.of(view(player)); }

    /** 0 on the ground, 1 in full flight, interpolated between the last two ticks. */
    public static float flyingAmount(Player player, float partialTick) {
        View view = view(player);
        return view.prevAmount + (view.amount - view.prevAmount) * partialTick;
    }

    private static View view(Player player) {
        View view = VIEWS.computeIfAbsent(player, key -> new View());
        view.catchUp(player);
        return view;
    }

    public static final class View {
        private final Form form = new Form(new AnimatorAvian());
        private int tick = -1;
        private float amount, prevAmount;
        private boolean winged;

        /** Steps once per player tick that passed since the last look, at most 20 steps. */
        private void catchUp(Player player) {
            int steps = tick < 0 || player.f_19797_ < tick ? 1 : Math.min(20, player.f_19797_ - tick);
            tick = player.f_19797_;
            winged = ChakraModeEvents.mode(player) < 0 && PlayerTransformationSkinLayer.isActive(player);
            boolean flying = SixPathsFlight.palladiumFlying(player) || player.m_150110_().f_35935_ || player.m_21255_();
            for (int i = 0; i < steps; i++) {
                prevAmount = amount;
                amount += ((flying ? 1F : 0F) - amount) * 0.25F;
                if (flying) form.animator.beginFlight(); else form.animator.beginIdle();
                form.animator.update();
            }
        }

        public void ifFormPresent(Consumer<Form> action) {
            if (winged) action.accept(form);
        }
    }

    public static final class Form {
        private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/purple_evil_wings.png");
        private final AnimatorAvian animator;

        private Form(AnimatorAvian animator) { this.animator = animator; }

        public Animator getAnimator() { return animator; }

        public ResourceLocation getTexture() { return TEXTURE; }

        public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha, float partialTick) {
            if (model == null) model = new ModelWingsAvian(ModelWingsAvian.createBodyLayer().m_171564_());
            model.render(animator, partialTick, pose, buffer, light, overlay, red, green, blue, alpha);
        }
    }
}
