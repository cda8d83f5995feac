// Stand-in for the Palladium mod: net.threetag.palladium.entity.BodyPart, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/** A part of the humanoid body, with its model part. */
public enum BodyPart {
    HEAD, HEAD_OVERLAY, CHEST, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

    public ModelPart getModelPart(HumanoidModel<?> model) {
        return switch (this) {
            case HEAD -> model.f_102808_;
            case HEAD_OVERLAY -> model.f_102809_;
            case CHEST -> model.f_102810_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_LEG -> model.f_102813_;
            case LEFT_LEG -> model.f_102814_;
        };
    }
}
