/*
 * Keeps per-entity cast expiries on the client and turns them into raised arms and a cannon mesh.
 * play writes an expiry ten ticks past the level time for one arm, and active, casting and
 * castingArm read those expiries. The map is wiped whenever the client level changes. The player
 * animation layer, applyNpc for mobs and renderCannon all read this one map.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ForwardHandCasting {
    /**
     * Absolute expiries per arm for the cast and for the cannon, plus the arm of the latest play;
     * 0 means unset or, for a cannon, a cast without one.
     */
    private record Cast(long leftUntil, long rightUntil, long leftCannonUntil, long rightCannonUntil, HumanoidArm arm) {
        long until() { return Math.max(leftUntil, rightUntil); }
        long until(HumanoidArm side) { return side == HumanoidArm.LEFT ? leftUntil : rightUntil; }
        long cannonUntil(HumanoidArm side) { return side == HumanoidArm.LEFT ? leftCannonUntil : rightCannonUntil; }
    }
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static ClientLevel world;

    private ForwardHandCasting() {}

    public static void play(int entity, boolean cannon) {
        play(entity, cannon, HumanoidArm.RIGHT);
    }
    public static void play(int entity, boolean cannon, HumanoidArm hand) {
        var current = Minecraft.m_91087_().f_91073_;
        // Clears before the null check, so leaving a level drops every entry.
        if (world != current) { CASTS.clear(); world = current; }
        if (current == null) return;
        long now = current.m_46467_();
        // Prunes entries with both arms expired; one expiring exactly at now survives here, though
        // active already treats it as over.
        CASTS.entrySet().removeIf(entry -> entry.getValue().until() < now);
        var previous = CASTS.getOrDefault(entity, new Cast(0, 0, 0, 0, hand));
        boolean left = hand == HumanoidArm.LEFT;
        // Only the chosen arm's fields change: at now 100 a right cannon cast gives (0, 110, 0,
        // 110, RIGHT), and a plain left cast at 105 then gives (115, 110, 0, 110, LEFT).
        CASTS.put(entity, new Cast(left ? now + 10 : previous.leftUntil(), left ? previous.rightUntil() : now + 10, left ? cannon ? now + 10 : 0 : previous.leftCannonUntil(), left ? previous.rightCannonUntil() : cannon ? now + 10 : 0, hand));
    }
    /**
     * Needs the tracked level, any arm still before its expiry, m_6084_ true, and m_5803_ and
     * m_5833_ false; ids from another level never match.
     */
    public static boolean active(LivingEntity entity) { var cast = CASTS.get(entity.m_19879_()); return entity.m_9236_() == world && cast != null && cast.until() > world.m_46467_() && entity.m_6084_() && !entity.m_5803_() && !entity.m_5833_(); }
    public static HumanoidArm castingArm(LivingEntity entity) { var cast = CASTS.get(entity.m_19879_()); return active(entity) && cast != null ? cast.arm() : HumanoidArm.RIGHT; }
    /**
     * active has proven the entry exists, so the lookup is non-null.
     */
    public static boolean casting(LivingEntity entity, HumanoidArm side) { return active(entity) && CASTS.get(entity.m_19879_()).until(side) > world.m_46467_(); }

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // Deferred with enqueueWork; each player the factory receives gets a CastAnimation at
        // priority 2000.
        event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(new ResourceLocation("galdetra", "forward_hand_cast"), 2000, CastAnimation::new));
    }

    private record CastAnimation(AbstractClientPlayer player) implements IAnimation {
        @Override public boolean isActive() { return active(player); }
        @Override public void setupAnim(float tick) {}
        @Override public FirstPersonMode getFirstPersonMode(float tick) { return FirstPersonMode.THIRD_PERSON_MODEL; }
        /**
         * First person draws only the casting arms and hides both held items.
         */
        @Override public FirstPersonConfiguration getFirstPersonConfiguration(float tick) { return new FirstPersonConfiguration().setShowRightArm(casting(player, HumanoidArm.RIGHT)).setShowLeftArm(casting(player, HumanoidArm.LEFT)).setShowRightItem(false).setShowLeftItem(false); }
        @Override public Vec3f get3DTransform(String part, TransformType type, float tick, Vec3f old) {
            boolean casting = part.equals("leftArm") && casting(player, HumanoidArm.LEFT) || part.equals("rightArm") && casting(player, HumanoidArm.RIGHT);
            // Casting arms move to y 5, z -2 in the first-person pass and rotate to pitch -90 plus
            // m_5686_, with yaw from m_5675_ minus f_20883_, all in degrees converted to radians.
            if (casting && type == TransformType.POSITION && FirstPersonMode.isFirstPersonPass()) return new Vec3f(old.getX(), 5f, -2f);
            if (casting && type == TransformType.ROTATION) return new Vec3f((float) Math.toRadians(-90 + player.m_5686_(tick)), (float) Math.toRadians(Mth.m_14177_(player.m_5675_(tick) - player.f_20883_)), 0f);
            return old;
        }
    }

    public static void applyNpc(LivingEntity entity, HumanoidModel<?> model) {
        if (!(entity instanceof Mob) || !active(entity)) return;
        for (var side : HumanoidArm.values()) if (casting(entity, side)) {
            boolean left = side == HumanoidArm.LEFT; var arm = left ? model.f_102812_ : model.f_102811_;
            // x is -π/2 plus the f_102808_ part's x, and y copies its y, so the arm points forward
            // and follows that part.
            arm.f_104203_ = -1.5707964F + model.f_102808_.f_104203_; arm.f_104204_ = model.f_102808_.f_104204_; arm.f_104205_ = 0;
            if (model instanceof PlayerModel<?> player) (left ? player.f_103374_ : player.f_103375_).m_104315_(arm);
        }
    }
    public static void renderCannon(PoseStack stack, MultiBufferSource source, LivingEntity entity, HumanoidModel<?> model) {
        if (!active(entity)) return;
        // Drawn per side only while the cannon expiry is ahead; a later cast without cannon on
        // that arm resets it to 0.
        for (var side : HumanoidArm.values()) if (CASTS.get(entity.m_19879_()).cannonUntil(side) > world.m_46467_()) renderCannonArm(stack, source, model, side);
    }

    private static void renderCannonArm(PoseStack stack, MultiBufferSource source, HumanoidModel<?> model, HumanoidArm side) {
        stack.m_85836_();
        boolean left = side == HumanoidArm.LEFT;
        var hand = left ? model.f_102812_ : model.f_102811_;
        hand.m_104299_(stack);
        PalBendRendering.transformHand(stack, hand);
        // The sideways offset is mirrored, ±0.0625, per side.
        stack.m_85837_(left ? 0.0625 : -0.0625, 0.625, 0.0);
        stack.m_252781_(Axis.f_252529_.m_252977_(-90));
        var vertex = source.m_6299_(JutsuSurfaceRenderType.SURFACE);
        int light = 7633285, dark = 4343376, body = 10791087, opening = 1776933;
        // 12 segments of 30 degrees build an outer wall of radius 0.16 and length 0.44, a rim in
        // to radius 0.115, and a bore whose degenerate quads meet at centre z 0.18 as a shallow
        // cone.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6, b = (i + 1) * Math.PI / 6;
            var p0 = new Vec3(Math.cos(a) * .16, Math.sin(a) * .16, -.22);
            var p1 = new Vec3(Math.cos(b) * .16, Math.sin(b) * .16, -.22);
            // Segments 0 to 5 cover half the wall in the light colour, the rest dark.
            JutsuEffectRenderer.quad(vertex, stack.m_85850_().m_252922_(), p0, p1, p1.m_82520_(0, 0, .44), p0.m_82520_(0, 0, .44), i < 6 ? light : dark, 255);
            Vec3 i0 = new Vec3(Math.cos(a) * .115, Math.sin(a) * .115, .22), i1 = new Vec3(Math.cos(b) * .115, Math.sin(b) * .115, .22);
            JutsuEffectRenderer.quad(vertex, stack.m_85850_().m_252922_(), p0.m_82520_(0, 0, .44), p1.m_82520_(0, 0, .44), i1, i0, body, 255);
            JutsuEffectRenderer.quad(vertex, stack.m_85850_().m_252922_(), i0, i1, new Vec3(0, 0, .18), new Vec3(0, 0, .18), opening, 255);
        } stack.m_85849_();
    }
}
