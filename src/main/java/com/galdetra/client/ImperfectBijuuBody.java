/*
 * Holds a creature mesh split into a torso and up to nine jointed tails, and animates it from a
 * Motion sampled once per frame. read builds the body from a face array and an optional tail_rig
 * object; faces before first_face become the torso, and the rest are handed out in order to tail
 * joints. render applies the model part's transform, then draws the breathing torso and each tail.
 * Tail joints rotate in sequence, so each joint carries the rotations of those before it.
 * chomeiWingAnchor replays the same chain without drawing, to find tail tips in a seven-tail
 * layout.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ImperfectBijuuBody {
    /**
     * Per-form constants: tempo scales the animation clock, sway scales the idle tail swing, and
     * chestExpansion sets how far the torso swells with breath.
     */
    enum Form {
        AURA(0.112f, 0.92f, 0.035f),
        DEMON(0.145f, 1.28f, 0.052f),
        SKELETAL(0.080f, 0.86f, 0.064f),
        TITAN(0.072f, 0.99f, 0.044f);

        final float tempo;
        final float sway;
        final float chestExpansion;

        Form(float tempo, float sway, float chestExpansion) {
            this.tempo = tempo;
            this.sway = sway;
            this.chestExpansion = chestExpansion;
        }
    }

    /**
     * One frame's animation inputs, shared by the torso and every tail so all parts run off the
     * same clock.
     */
    record Motion(Form form, float phase, float breath, float gait,
                  float stride, float turn, float strike, float wingbeat) {
        static Motion sample(Form form, AbstractClientPlayer player, float partial,
                             float torsoYaw, float wingbeat) {
            // Ticks plus partial give a smooth clock. The low six bits of the id add an offset of
            // up to 63 × 0.51 ≈ 32, which puts different players out of phase.
            float phase = (player.f_19797_ + partial) * form.tempo
                    + (player.m_19879_() & 0x3f) * 0.510f;
            // breath stays between 0 and 1.
            float breath = 0.5f + 0.5f * Mth.m_14031_(phase * 0.83f);
            float gait = Mth.m_14036_(player.f_267362_.m_267711_(partial), 0f, 1f);
            // The body yaw change since the last tick is wrapped, then multiplied by 0.017453292
            // to turn degrees into radians. It is then mixed with 55% of the torso yaw and clamped
            // to ±0.55.
            float bodyTurn = Mth.m_14177_(player.f_20883_ - player.f_20884_) * 0.017453292f;
            float turn = Mth.m_14036_(bodyTurn + torsoYaw * 0.55f, -0.55f, 0.55f);
            // Multiplying by π makes the sine peak when the value from the player is 0.5.
            float strike = Mth.m_14031_(player.m_21324_(partial) * 3.1415927f);
            return new Motion(form, phase, breath, gait,
                    player.f_267362_.m_267590_(partial), turn, strike, wingbeat);
        }

        /**
         * The aura form pulses between alpha 96 and 128 with breath; every other form is opaque.
         */
        int alpha() {
            return form == Form.AURA ? 96 + Math.round(32f * breath) : 255;
        }
    }

    private record Joint(float x, float y, float z, float[][][] faces) {
    }

    /**
     * lift and lateral are the y and x parts of the root-to-tip direction, computed in read. They
     * set which way gait and strike push the tail.
     */
    private record Tail(Joint[] joints, float lift, float lateral) {
        void render(PoseStack pose, VertexConsumer out, Motion motion, int index, int light) {
            pose.m_85836_();
            var rotation = new Quaternionf();
            // Each joint rotates about its own pivot on top of all earlier joints, so later
            // segments follow the ones before them.
            for (int i = 0; i < joints.length; i++) {
                rotateJoint(pose, rotation, motion, index, i);
                SusanooRigRenderer.renderDemonSurface(pose, out, joints[i].faces,
                        motion.alpha(), light);
            }
            pose.m_85849_();
        }

        /**
         * Applies every joint's rotation except the last one to a fresh pose, then transforms the
         * tip pivot, giving the tip position without drawing. A one-joint tail skips the loop and
         * returns its pivot unchanged.
         */
        Vector3f distalAnchor(Motion motion, int index) {
            var pose = new PoseStack();
            var rotation = new Quaternionf();
            int last = joints.length - 1;
            for (int i = 0; i < last; i++) rotateJoint(pose, rotation, motion, index, i);
            Joint tip = joints[last];
            return pose.m_85850_().m_252922_().transformPosition(new Vector3f(tip.x, tip.y, tip.z));
        }

        private void rotateJoint(PoseStack pose, Quaternionf rotation, Motion motion,
                                 int index, int i) {
            Joint joint = joints[i];
            // Subtracting i × 0.57 delays each later joint, so a wave runs down the tail. Adding
            // index × 2.15 keeps neighbouring tails out of step.
            float wave = motion.phase + index * 2.15f - i * 0.570f;
            float stride = motion.stride * 0.710f + index * 1.210f - i * 0.380f;
            float gaitLift = motion.gait * (0.059f + 0.023f * Mth.m_14089_(stride))
                    + motion.strike * 0.065f;
            float pitch = motion.form.sway * 0.046f * Mth.m_14089_(wave) + lift * gaitLift;
            float yaw = motion.form.sway * 0.047f * Mth.m_14031_(wave * 0.78f)
                    - lateral * gaitLift - motion.turn * (i == 0 ? 0.340f : 0.110f);
            // Only the root joint of the first six tails takes wingbeat, signed by which side of x
            // its pivot is on, so the two sides mirror each other. A pivot at x = 0 gets none.
            if (i == 0 && index < 6) {
                yaw += Math.signum(joint.x) * motion.wingbeat;
            }
            float roll = motion.form.sway * 0.083f * Mth.m_14031_(wave)
                    + motion.gait * 0.031f * Mth.m_14031_(stride)
                    - lateral * motion.strike * 0.035f;
            // rotationXYZ overwrites the reused quaternion on each call, and the rotation turns
            // about the joint pivot rather than the origin.
            pose.m_272245_(rotation.rotationXYZ(pitch, yaw, roll), joint.x, joint.y, joint.z);
        }
    }

    private final float[][][] torso;
    private final Tail[] tails;

    private ImperfectBijuuBody(float[][][] torso, Tail[] tails) {
        this.torso = torso;
        this.tails = tails;
    }

    /**
     * Without tail_rig, every face is torso. read throws IllegalArgumentException if first is out
     * of range, if there are more than nine tails, if a tail is empty, if a count is not positive
     * or does not fit, or if faces are left over.
     */
    static ImperfectBijuuBody read(JsonObject mesh, float[][][] faces) {
        if (!mesh.has("tail_rig")) return new ImperfectBijuuBody(faces, new Tail[0]);
        JsonObject rig = mesh.getAsJsonObject("tail_rig");
        int first = rig.get("first_face").getAsInt();
        JsonArray chains = rig.getAsJsonArray("tails");
        if (first < 0 || first > faces.length || chains.size() > 9) {
            throw new IllegalArgumentException("Invalid tail rig");
        }
        Tail[] tails = new Tail[chains.size()];
        int at = first;
        for (int t = 0; t < tails.length; t++) {
            JsonArray chain = chains.get(t).getAsJsonArray();
            Joint[] joints = new Joint[chain.size()];
            if (joints.length == 0) throw new IllegalArgumentException("Empty tail");
            for (int i = 0; i < joints.length; i++) {
                JsonObject node = chain.get(i).getAsJsonObject();
                JsonArray pivot = node.getAsJsonArray("pivot");
                int count = node.get("face_count").getAsInt();
                // count must fit in what remains: with 40 faces and at = 36, a count of 5 is
                // rejected.
                if (count <= 0 || count > faces.length - at) {
                    throw new IllegalArgumentException("Invalid tail faces");
                }
                joints[i] = new Joint(pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(),
                        pivot.get(2).getAsFloat(), Arrays.copyOfRange(faces, at, at + count));
                at += count;
            }
            Joint root = joints[0];
            Joint end = joints[joints.length - 1];
            float dx = end.x - root.x;
            float dy = end.y - root.y;
            // span is the root-to-tip distance in x and y only. The 0.001 floor keeps a tail whose
            // tip sits on its root from dividing by zero; lift and lateral then come out as 0.
            float span = Math.max(0.001f, Mth.m_14116_(dx * dx + dy * dy));
            tails[t] = new Tail(joints, dy / span, dx / span);
        }
        if (at != faces.length) throw new IllegalArgumentException("Unassigned tail faces");
        // Only faces before first stay in the torso; tail faces live inside their joints.
        return new ImperfectBijuuBody(Arrays.copyOf(faces, first), tails);
    }

    void render(PoseStack pose, VertexConsumer out, ModelPart part, Motion motion, int light) {
        pose.m_85836_();
        part.m_104299_(pose);
        // expandAura is applied only for AURA, before both the torso and the tails are drawn.
        if (motion.form == Form.AURA) SusanooRigRenderer.expandAura(pose, 0, 6);
        renderTorso(pose, out, motion, light);
        renderTails(pose, out, motion, light);
        pose.m_85849_();
    }

    void renderTorso(PoseStack pose, VertexConsumer out, Motion motion, int light) {
        pose.m_85836_();
        float expansion = motion.breath * motion.form.chestExpansion;
        // Scaling between opposite 0.75 translations anchors the swell at y = 0.75 instead of the
        // origin. For DEMON at full breath, expansion 0.052 gives scales of about 1.034, 1.025 and
        // 1.052.
        pose.m_252880_(0f, 0.75f, 0f);
        pose.m_85841_(1f + expansion * 0.65f, 1f + expansion * 0.48f, 1f + expansion);
        pose.m_252880_(0f, -0.75f, 0f);
        SusanooRigRenderer.renderDemonSurface(pose, out, torso, motion.alpha(), light);
        pose.m_85849_();
    }

    boolean hasTails() {
        return tails.length > 0;
    }

    void renderTails(PoseStack pose, VertexConsumer out, Motion motion, int light) {
        for (int i = 0; i < tails.length; i++) {
            tails[i].render(pose, out, motion, i, light);
        }
    }

    Vector3f chomeiWingAnchor(int side, int point, Motion motion) {
        // Anchors exist only for exactly seven tails; any other tail count, side outside 0–1 or
        // point outside 0–2 returns null.
        if (tails.length != 7 || side < 0 || side > 1 || point < 0 || point > 2) {
            return null;
        }
        // Sides interleave: point 0 uses tails 0 and 1, point 1 uses 2 and 3, point 2 uses 4 and
        // 5, and tail 6 is never used.
        int index = point * 2 + side;
        return tails[index].distalAnchor(motion, index);
    }
}
