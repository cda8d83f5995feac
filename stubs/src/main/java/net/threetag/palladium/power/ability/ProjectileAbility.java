// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.ProjectileAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.PalladiumProperty;

/** On each enabled tick, shoots an entity of "entity_type" from the eyes along the look, at "velocity" with "inaccuracy". */
public class ProjectileAbility extends Ability {
    public ProjectileAbility() {
        withProperty(ENTITY_TYPE, new ResourceLocation("minecraft", "snowball")).withProperty(VELOCITY, 1.5F).withProperty(INACCURACY, 0F);
    }

    @Override public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (!enabled || !(entity.m_9236_() instanceof ServerLevel level)) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entry.getProperty(ENTITY_TYPE));
        Optional.ofNullable(type == null ? null : (Entity) type.m_20615_(level)).map(projectile -> {
            projectile.m_6034_(entity.m_20185_(), entity.m_20188_() - 0.1D, entity.m_20189_());
            if (projectile instanceof Projectile p) {
                p.m_5602_(entity);
                p.m_37251_(entity, entity.m_146909_(), entity.m_146908_(), 0F, entry.getProperty(VELOCITY), entry.getProperty(INACCURACY));
            }
            return level.m_7967_(projectile) ? projectile : null;
        });
    }

    // after tick, so the projectile lambda of tick is lambda$tick$0 as in the game
    public static final PalladiumProperty<ResourceLocation> ENTITY_TYPE = PalladiumProperty.of("entity_type", json -> new ResourceLocation(json.getAsString()));
    public static final PalladiumProperty<Float> VELOCITY = PalladiumProperty.of("velocity", JsonElement::getAsFloat);
    public static final PalladiumProperty<Float> INACCURACY = PalladiumProperty.of("inaccuracy", JsonElement::getAsFloat);
}
