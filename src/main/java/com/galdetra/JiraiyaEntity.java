/*
 * Sets up an NPC on top of RasenganNpcEntity by returning fixed values for its power id, the
 * ability name "odama_rasengan", a damage of 32 and a size of 0.62. It also raises one attribute's
 * base value to 125 on top of the parent's attribute set.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Jiraiya as an NPC, casting the Odama Rasengan.
 */
public final class JiraiyaEntity extends RasenganNpcEntity {
    /** Render scale of the model. */
    public static final float MODEL_SCALE = 1.4f;

    private static final ResourceLocation POWER =
            new ResourceLocation("galdetra", "jiraiya_chakra");

    public JiraiyaEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the parent's builder so every shared attribute is kept, then sets one
     * attribute's base value to 125 for this NPC only.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return RasenganNpcEntity.createAttributes()
                .m_22268_(Attributes.f_22276_, 125.0);
    }

    @Override protected ResourceLocation rasenganPower() { return POWER; }
    @Override protected String rasenganAbility() { return "odama_rasengan"; }
    @Override protected float rasenganDamage() { return 32.0F; }
    @Override public float rasenganSize() { return 0.62F; }
}
