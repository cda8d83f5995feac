/*
 * Defines transformation effects that build their attribute modifiers through chains of m_19472_
 * calls and report to ChakraModeEvents whenever those attributes are added or removed. The public
 * constructors add a fixed ADDITION modifier of 40 under a caller-given UUID string, while the
 * factories start from the color-only constructor and attach their own modifier sets. m_7048_
 * returns each modifier's amount as it is, so the amplifier never scales attributes.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/** Chakra mode transformation that keeps the player's technique tags in sync while active. */
public final class ChakraModeEffect extends PlayerTransformationEffect {
    /**
     * Kept as a field, unlike the inline UUID strings, so the id of the baryon attack modifier can
     * be referred to outside the factory.
     */
    static final UUID BARYON_ATTACK_ID = UUID.fromString("98230e24-4e43-478a-9871-385c2848c385");

    public ChakraModeEffect() { this(0xFFAE32, "a3246816-5641-4d1b-a41b-e5dfcc2b8c91"); }

    /**
     * armorModifier is the UUID string for the fixed 40-point ADDITION modifier.
     */
    public ChakraModeEffect(int color, String armorModifier) {
        this(color);
        m_19472_(Attributes.f_22284_, armorModifier, 40, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Adds no modifier, so the factories add only the modifiers they list.
     */
    private ChakraModeEffect(int color) { super(MobEffectCategory.BENEFICIAL, color); }

    static MobEffect baryon() {
        // A MULTIPLY_TOTAL amount of 2 multiplies the total by 1 + 2, tripling it.
        return new ChakraModeEffect(0xCF3F29)
                .m_19472_(Attributes.f_22281_, BARYON_ATTACK_ID.toString(), 30, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22279_, "e6948350-c766-4081-aab5-56a038605353", 2, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    /**
     * The three demon and aura forms scale together: aura 10 / 5 / .075, bijuu demon twice that,
     * skeletal demon three times.
     */
    static MobEffect bijuuDemon() {
        return new ChakraModeEffect(0x871B12)
                .m_19472_(Attributes.f_22284_, "50ce4db4-9e2c-4e08-847d-6098844058b1", 20, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22276_, "afdf635e-e7ee-47d5-85bd-1f305805bb74", 10, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22279_, "23b656ef-d439-4fc0-a009-067b963d9f07", .15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    static MobEffect bijuuAura() {
        return new ChakraModeEffect(0xBE0000)
                .m_19472_(Attributes.f_22284_, "408233f8-f4c1-4f50-8387-93c7f1fbef26", 10, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22276_, "6a785b82-d33c-4eb2-9335-142a27fac319", 5, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22279_, "232e459f-4f58-466d-a446-36479ecfd2d0", .075, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    static MobEffect skeletalDemon() {
        return new ChakraModeEffect(0xCEBA98)
                .m_19472_(Attributes.f_22284_, "48fd265b-38f0-4eca-8fb6-ea24883511a3", 30, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22276_, "ac7f295e-62ed-4b4f-956f-38a019da57e2", 15, AttributeModifier.Operation.ADDITION)
                .m_19472_(Attributes.f_22279_, "21e44454-7ddc-4f41-8c15-882373b121aa", .225, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        // The parent applies the attribute modifiers first; the technique tags are then updated
        // with the effect's amplifier.
        super.m_6385_(entity, attributes, amplifier);
        if (entity instanceof Player player) ChakraModeEvents.updateTechniqueTags(player, this, amplifier);
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6386_(entity, attributes, amplifier);
        // Passes -1 instead of the amplifier once the attributes have been removed.
        if (entity instanceof Player player) ChakraModeEvents.updateTechniqueTags(player, this, -1);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) { return modifier.m_22218_(); }
}
