/*
 * After Palladium parses an ability configuration, galdetra powers get extra dependencies. The
 * abilities that their unlocking conditions depend on are added to the dependency list, including
 * conditions nested inside And and Or conditions. Collection starts from the existing dependencies
 * in a LinkedHashSet, walks each unlocking condition recursively, then writes the set back into
 * the configuration's own list.
 */
package com.galdetra.mixin;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

import net.threetag.palladium.condition.AndCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.OrCondition;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityReference;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For GaldeTra abilities, adds the abilities that nested And/Or unlocking
 * conditions depend on to the ability's dependency list.
 */
@Mixin(value = AbilityConfiguration.class, remap = false)
public abstract class PowerTreeDependenciesMixin {
    @Inject(method = "fromJSON", at = @At("RETURN"))
    private static void galdetra$nestedDependencies(AbilityReference reference,
                                                        JsonObject json,
                                                        CallbackInfoReturnable<AbilityConfiguration> ci) {
        // Configurations without a power id or outside galdetra are left untouched.
        if (reference.powerId() == null
            || !reference.powerId().m_135827_().equals("galdetra")) return;
        AbilityConfiguration config = ci.getReturnValue();
        // LinkedHashSet keeps the existing dependencies first and in order, and drops repeats;
        // existing [a] plus found a and b gives [a, b].
        Set<String> dependencies = new LinkedHashSet<>(config.getDependencies());
        for (Condition condition : config.getUnlockingConditions()) {
            galdetra$collect(condition, dependencies);
        }
        // Refilled in place, so the configuration keeps the same list object and ends with the
        // merged contents.
        config.getDependencies().clear();
        config.getDependencies().addAll(dependencies);
    }

    /**
     * Depth-first; And(Or(x, y), z) adds the And's own dependents, then the Or's, then x, y and z.
     */
    @Unique
    private static void galdetra$collect(Condition condition, Set<String> result) {
        result.addAll(condition.getDependentAbilities());
        if (condition instanceof AndCondition and) {
            for (Condition child : and.conditions) galdetra$collect(child, result);
        } else if (condition instanceof OrCondition or) {
            for (Condition child : or.conditions) galdetra$collect(child, result);
        }
    }
}
