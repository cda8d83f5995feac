/*
 * Palladium condition that holds when the power being checked belongs to a tailed beast and, for
 * players, when they are bonded with that beast. The condition type lives in a deferred register.
 * register must attach it to the mod event bus before getSerializer can resolve it.
 */
package com.galdetra;

import com.google.gson.JsonObject;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;

final class TrustedTailedBeastCondition extends Condition {
    private static final DeferredRegister<ConditionSerializer> CONDITIONS =
            DeferredRegister.create(ConditionSerializer.REGISTRY.getRegistryKey(), "galdetra");
    private static final RegistryObject<ConditionSerializer> TYPE =
            CONDITIONS.register("trusted_tailed_beast", Serializer::new);

    static void register(IEventBus bus) {
        CONDITIONS.register(bus);
    }

    @Override
    public boolean active(DataContext context) {
        Power power = context.get(DataContextType.POWER);
        Entity entity = context.get(DataContextType.ENTITY);
        // Without both a power and an entity in the context, the condition is false.
        if (power == null || entity == null) {
            return false;
        }

        GedoBijuu beast = GedoBijuu.fromPower(power.getId());
        // Powers that map to no beast never pass. Non-player entities pass for any mapped beast
        // without a bond check.
        return beast != null
                && (!(entity instanceof Player player) || BeastBond.bonded(player, beast));
    }

    @Override
    public ConditionSerializer getSerializer() {
        return TYPE.get();
    }

    private static final class Serializer extends ConditionSerializer {
        @Override
        public Condition make(JsonObject json) {
            return new TrustedTailedBeastCondition();
        }

        @Override
        public String getDocumentationDescription() {
            return "The player must have earned this tailed beast's trust in the Inner World.";
        }
    }
}
