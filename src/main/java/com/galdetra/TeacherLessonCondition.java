/*
 * Palladium condition registered as teacher_lesson that is active only while the current ability's
 * bought property is true. It declares that property with a false default on each ability using
 * it, and TailedBeastReleaseEvents.restore is one place that sets it.
 */
package com.galdetra;

import com.google.gson.JsonObject;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;
import net.threetag.palladium.util.property.PropertyManager;

/**
 * Active only once the ability has been marked as bought, e.g. after a teacher has granted it.
 */
final class TeacherLessonCondition extends Condition {
    private static final DeferredRegister<ConditionSerializer> CONDITIONS = DeferredRegister.create(ConditionSerializer.REGISTRY.getRegistryKey(), "galdetra");
    private static final RegistryObject<ConditionSerializer> TYPE = CONDITIONS.register("teacher_lesson", Serializer::new);

    /**
     * Must be called with the mod event bus during setup, or TYPE never resolves and getSerializer
     * fails.
     */
    static void register(IEventBus bus) { CONDITIONS.register(bus); }

    @Override public void registerAbilityProperties(AbilityInstance ability, PropertyManager properties) { properties.register(BuyableCondition.BOUGHT, false); }
    /**
     * False when the context carries no ability.
     */
    @Override public boolean active(DataContext context) { AbilityInstance ability = context.get(DataContextType.ABILITY); return ability != null && ability.getProperty(BuyableCondition.BOUGHT); }
    @Override public ConditionSerializer getSerializer() { return TYPE.get(); }

    private static final class Serializer extends ConditionSerializer {
        /**
         * Reads nothing from the JSON, so every instance behaves the same.
         */
        @Override public Condition make(JsonObject json) { return new TeacherLessonCondition(); }
        @Override public String getDocumentationDescription() { return "A teacher must grant this ability through training."; }
    }
}
