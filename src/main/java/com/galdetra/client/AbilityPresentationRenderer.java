/*
 * Turns ability presentation cues into short-lived visual records and draws them around their
 * casters every frame. accept creates or updates one Active per entity, power and ability in an
 * insertion-ordered map capped at 192 entries. The client tick drops records whose caster is gone
 * or whose refresh or release has timed out. The render hook sorts the rest, applies quality,
 * per-caster, distance and frustum limits, and meshes each one into a single chakra buffer. All
 * three share ACTIVE and world, and a change of client level empties the map.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.AbilityPresentation;
import com.galdetra.AbilityVisualProfile;
import com.galdetra.ChakraChargingDisruption;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class AbilityPresentationRenderer {
    /**
     * Insertion order makes the first key the oldest entry, which is the one evicted when the cap
     * is hit.
     */
    private static final Map<Key, Active> ACTIVE = new LinkedHashMap<>();
    private static ClientLevel world;

    private AbilityPresentationRenderer() {
    }

    public static void accept(AbilityPresentation.Cue cue) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Records belong to one level, so switching levels discards them.
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        // Only cues that TechniqueCastRenderer marks as additional are tracked. When
        // DojutsuCastRenderer already covers the ability, only CAST is kept, and it is never held.
        if (level == null || !TechniqueCastRenderer.additional(cue.power(), cue.ability())) return;
        boolean dojutsuCovered = DojutsuCastRenderer.covered(cue.power(), cue.ability());
        if (dojutsuCovered && cue.phase() != AbilityPresentation.Phase.CAST) return;
        var key = new Key(cue.entityId(), cue.power(), cue.ability());
        var active = ACTIVE.get(key);
        long now = level.m_46467_();
        // END starts a release fade on an existing record; an END for an unknown key is ignored.
        if (cue.phase() == AbilityPresentation.Phase.END) {
            if (active != null) { active.held = false; active.ending = now; }
            return;
        }
        if (active == null) {
            // Evict the oldest entry once the cap is reached.
            if (ACTIVE.size() >= 192) ACTIVE.remove(ACTIVE.keySet().iterator().next());
            active = new Active(cue.entityId(), cue.power(), cue.ability(), AbilityVisualProfile.forAbility(cue.power(), cue.ability()), now);
            ACTIVE.put(key, active);
        }
        // CAST restarts the age clock, and the record stays held only for persistent profiles; any
        // other phase keeps it held without restarting its age.
        if (cue.phase() == AbilityPresentation.Phase.CAST) {
            active.born = now;
            active.held = !dojutsuCovered && active.profile.persistent();
        } else {
            active.held = true;
        }
        active.refreshed = now;
        // A fresh cue cancels a fade already in progress.
        active.ending = -1L;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || level != world) {
            ACTIVE.clear();
            world = level;
            return;
        }
        long now = level.m_46467_();
        // A record is dropped if its entity is no longer a living, alive entity, more than six
        // ticks after END, or after 32 ticks without a cue if held and 22 if not.
        ACTIVE.values().removeIf(active ->
                !(level.m_6815_(active.entityId) instanceof LivingEntity living) || !living.m_6084_()
                        || (active.ending >= 0L && now - active.ending > 6L)
                        || now - active.refreshed > (active.held ? 32L : 22L));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != world) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        PoseStack pose = event.getPoseStack();
        var visibleCounts = new HashMap<Integer, Integer>();
        int visible = 0;
        // Animation time wraps every 24000 game ticks and adds the partial tick for smooth motion.
        float time = (mc.f_91073_.m_46467_() % 24000L) + event.getPartialTick();
        var renderOrder = new ArrayList<>(ACTIVE.values());
        // Fresh casts first, then held effects, then fading ones; newest first within each group.
        renderOrder.sort(Comparator.comparingInt((Active active) -> active.ending >= 0L ? 2
                        : active.held && mc.f_91073_.m_46467_() - active.born > 22L ? 1 : 0)
                .thenComparing(Comparator.comparingLong((Active active) -> active.born).reversed()));
        ParticleStatus particleLevel = mc.f_91066_.m_231929_().m_231551_();
        // The total per frame is capped at 12, 28 or 48 depending on the particle setting.
        int maxVisible = particleLevel == ParticleStatus.MINIMAL ? 12 : particleLevel == ParticleStatus.DECREASED ? 28 : 48;
        for (Active active : renderOrder) {
            if (visible >= maxVisible) break;
            if (!(mc.f_91073_.m_6815_(active.entityId) instanceof LivingEntity caster) || !caster.m_6084_() || caster.m_20145_())
                continue;
            if (active.ability.equals("charge_chakra") && ChakraChargingDisruption.isBlocked(caster)) continue;
            Vec3 position = caster.m_20318_(event.getPartialTick());
            double distance = position.m_82557_(camera);
            // Squared distance is compared, so the limit is 48 blocks; casters outside the view
            // frustum are skipped too.
            if (distance > 48.0D * 48.0D
                    || !mc.m_91290_().m_114397_(caster, event.getFrustum(), camera.f_82479_, camera.f_82480_, camera.f_82481_))
                continue;
            int emittedForCaster = visibleCounts.getOrDefault(active.entityId, 0);
            // At most three effects draw per caster each frame.
            if (emittedForCaster >= 3) continue;
            float age = mc.f_91073_.m_46467_() - active.born + event.getPartialTick();
            boolean localEye = caster == mc.f_91074_ && mc.m_91288_() == caster && mc.f_91066_.m_92176_().m_90612_();
            // E.g. three ticks after END gives 1 - 3/6 = 0.5. An unheld cast fades over 22 ticks
            // of age, and a held one stays at 1.
            float releaseFade = active.ending >= 0L ? Math.max(0.0F, 1.0F - (mc.f_91073_.m_46467_() - active.ending + event.getPartialTick()) / 6.0F)
                    : active.held ? 1.0F : Math.max(0.0F, 1.0F - age / 22.0F);
            // The local player's own effect in first person is dimmed to 0.32, and casters beyond
            // 24 blocks to 0.48.
            float alpha = releaseFade * (localEye ? 0.32F : distance > 24.0D * 24.0D ? 0.48F : 1.0F);
            if (alpha < 0.02F) continue;
            pose.m_85836_();
            // The mesh is lifted slightly off the feet and turned to the caster's interpolated
            // body yaw.
            pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_ + 0.025D, position.f_82481_ - camera.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(event.getPartialTick(), caster.f_20884_, caster.f_20883_)));
            // Size is clamped so tiny or huge entities still get a usable shape.
            float width = Math.max(0.4F, Math.min(1.3F, caster.m_20205_()));
            float height = Math.max(0.7F, Math.min(2.8F, caster.m_20206_()));
            TechniqueCastRenderer.mesh(pose, out, active.power, active.ability, age, time, width, height, alpha, localEye, caster.m_5737_() == HumanoidArm.LEFT);
            pose.m_85849_();
            visibleCounts.put(active.entityId, emittedForCaster + 1);
            visible++;
        }
        // The shared chakra batch is flushed once, after every mesh has been added.
        buffers.m_109912_(JutsuSurfaceRenderType.CHAKRA);
    }

    private record Key(int entityId, String power, String ability) {
    }

    private static final class Active {
        final int entityId;
        final String power;
        final String ability;
        final AbilityVisualProfile profile;
        long born;
        long refreshed;
        long ending = -1L;
        boolean held;

        Active(int entityId, String power, String ability, AbilityVisualProfile profile, long now) {
            this.entityId = entityId;
            this.power = power;
            this.ability = ability;
            this.profile = profile;
            this.refreshed = now;
            this.born = now;
            this.held = profile.persistent();
        }
    }
}
