/*
 * Builds a segmented tail model and poses it each frame from the entity's motion and a time-based
 * sway. The constructor chains base, tail1, tail2 and a tip as parent and child, so each segment's
 * rotation adds to its parent's. render first calls setRotationAngles, then draws only the base,
 * which carries the whole chain. Players whose m_20159_ is false bend the tail from
 * getMotionAngles. When m_20159_ is true, the tail gets a fixed 20° pitch and a damped sway.
 */
package com.galdetra.client.tail;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ModelRaccoonTail extends ModelPartBase {
    /**
     * Each segment's two integers are its texture offsets, so changing them moves which part of
     * the texture the box samples.
     */
    private final LegacyModelRenderer tailBase = new LegacyModelRenderer(this, 12, 16);
    private final LegacyModelRenderer tail1;
    private final LegacyModelRenderer tail2;

    public ModelRaccoonTail() {
        this.tailBase.addBox(-1.0F, -1.0F, 0.0F, 2, 2, 2);
        this.tailBase.setRotationPoint(0.0F, 0.0F, 0.0F);

        this.tail1 = new LegacyModelRenderer(this, 0, 16);
        this.tail1.addBox(-1.5F, -1.5F, 0.0F, 3, 3, 3);
        // tail1 starts at z=1 on the base, tail2 at z=2 on tail1, and the tip at z=12 on tail2,
        // matching tail2's 12-unit depth so the tip caps its far end.
        this.tail1.setRotationPoint(0.0F, 0.0F, 1.0F);
        // These rest pitches are overwritten each frame, and setRotationAngles repeats the same
        // -40° and -30° as its base values.
        setRotationDegrees(this.tail1, -40.0F, 0.0F, 0.0F);

        this.tail2 = new LegacyModelRenderer(this, 0, 0);
        this.tail2.addBox(-2.0F, -2.0F, 0.0F, 4, 4, 12);
        this.tail2.setRotationPoint(0.0F, 0.0F, 2.0F);
        setRotationDegrees(this.tail2, -30.0F, 0.0F, 0.0F);

        LegacyModelRenderer tailTip = new LegacyModelRenderer(this, 0, 22);
        tailTip.addBox(-1.5F, -1.5F, 0.0F, 3, 3, 1);
        tailTip.setRotationPoint(0.0F, 0.0F, 12.0F);
        this.tail2.addChild(tailTip);

        // The children are added in this order to form the chain base→tail1→tail2→tip. Because
        // rotations compound down the chain, the same offset given to all three segments bends the
        // tail roughly three times as far at the tip.
        this.tail1.addChild(this.tail2);
        this.tailBase.addChild(this.tail1);
    }


    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float partialTicks, Entity entity) {
        // cos(timestep - 1) / 15 below keeps the idle sway within ±1/15 rad, about ±3.8°.
        float timestep = this.getAnimationTime(8000.0D, entity);
        double xAngleOffset = 0.0D;
        double yAngleOffset = 0.0D;
        double zAngleOffset = 0.0D;
        double yAngleMultiplier = 1.0D;
        if (!entity.m_20159_()) {
            if (entity instanceof Player) {
                double[] angles = getMotionAngles((Player)entity, partialTicks);
                xAngleOffset = angles[0];
                yAngleOffset = angles[1];
                zAngleOffset = angles[2];
                // The multiplier is taken from the raw x offset, before scaling. For example,
                // x=0.25 gives 0.5, x=0.5 gives 0, and anything above 0.5 turns negative, which
                // reverses the sway and yaw.
                yAngleMultiplier = 1.0D - 2.0D * xAngleOffset;
                // The pitch is scaled by 0.6 and the roll by 0.5, each passed through m_14008_
                // with the bounds shown.
                xAngleOffset = Mth.m_14008_(xAngleOffset * 0.6D, -1.0D, 0.45D);
                zAngleOffset = Mth.m_14008_(zAngleOffset * 0.5D, -0.5D, 0.5D);
            }
        } else {
            // When m_20159_ is true, the tail lifts by a fixed 20° and sways at a fifth of its
            // width. Motion input is ignored in this case.
            xAngleOffset = Math.toRadians(20.0D);
            yAngleMultiplier = 0.2F;
        }

        // All three segments get the same yaw, and roll is a quarter of the negated z offset. Only
        // the base lacks a fixed rest pitch.
        setRotationRadians(this.tailBase, xAngleOffset, (-zAngleOffset + Math.cos((timestep - 1.0F)) / 15.0D + yAngleOffset) * yAngleMultiplier, -zAngleOffset / 4.0D);
        setRotationRadians(this.tail1, Math.toRadians(-40.0D) + xAngleOffset, (-zAngleOffset + Math.cos((timestep - 1.0F)) / 15.0D + yAngleOffset) * yAngleMultiplier, -zAngleOffset / 4.0D);
        setRotationRadians(this.tail2, Math.toRadians(-30.0D) + xAngleOffset, (-zAngleOffset + Math.cos((timestep - 1.0F)) / 15.0D + yAngleOffset) * yAngleMultiplier, -zAngleOffset / 4.0D);
    }


    @Override
    public void render(LivingEntity theEntity, int subtype, float partialTicks) {
        // setRotationAngles ignores the limb, age and head arguments, so zeros are safe here. Only
        // partialTicks and the entity matter.
        setRotationAngles(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, partialTicks, theEntity);
        // 0.0625 is 1/16, so each model unit is drawn as one sixteenth of a block.
        this.tailBase.render(0.0625F);
    }
}
