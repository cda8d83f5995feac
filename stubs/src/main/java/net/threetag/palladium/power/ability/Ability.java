// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.Ability, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.registry.PalladiumRegistry;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.TexturedIcon;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.PropertyManager;

/** An ability type (the "type" of an ability in a power's JSON): its configurable properties and what it does each tick. */
public class Ability {
    public static final PalladiumRegistry<Ability> REGISTRY = PalladiumRegistry.create("abilities");
    public static final PalladiumProperty<Component> TITLE = PalladiumProperty.of("title", json -> Component.m_237115_(json.getAsString()));
    public static final PalladiumProperty<IIcon> ICON = PalladiumProperty.of("icon", json -> new TexturedIcon(new ResourceLocation(json.getAsString()), null));
    public static final PalladiumProperty<AbilityDescription> DESCRIPTION = PalladiumProperty.of("description", AbilityDescription::fromJSON);
    public static final PalladiumProperty<Integer> LIST_INDEX = PalladiumProperty.of("list_index", JsonElement::getAsInt);
    public static final PalladiumProperty<Boolean> HIDDEN_IN_GUI = PalladiumProperty.of("hidden_in_gui", JsonElement::getAsBoolean);
    public static final PalladiumProperty<Boolean> HIDDEN_IN_BAR = PalladiumProperty.of("hidden_in_bar", JsonElement::getAsBoolean);

    static {
        REGISTRY.register(new ResourceLocation("palladium", "dummy"), new Ability());
        REGISTRY.register(new ResourceLocation("palladium", "flight"), new Ability());
        REGISTRY.register(new ResourceLocation("palladium", "energy_beam"), new EnergyBeamAbility());
        REGISTRY.register(new ResourceLocation("palladium", "particles"), new ParticleAbility());
        REGISTRY.register(new ResourceLocation("palladium", "projectile"), new ProjectileAbility());
        REGISTRY.register(new ResourceLocation("palladium", "render_layer"), new RenderLayerAbility());
    }

    /** The configurable properties with their defaults (an ability without an icon shows the game's missing texture); a power's JSON sets them by key. */
    private final PropertyManager propertyManager = new PropertyManager();

    public Ability() {
        withProperty(TITLE, null).withProperty(ICON, new TexturedIcon(new ResourceLocation("minecraft", "missingno"), null)).withProperty(DESCRIPTION, null).withProperty(LIST_INDEX, -1)
                .withProperty(HIDDEN_IN_GUI, false).withProperty(HIDDEN_IN_BAR, false);
    }

    public <T> Ability withProperty(PalladiumProperty<T> property, T defaultValue) {
        propertyManager.register(property, defaultValue);
        return this;
    }

    public PropertyManager getPropertyManager() { return propertyManager; }

    /** Adds the properties each instance keeps its own value of. */
    public void registerUniqueProperties(PropertyManager manager) {
    }

    public void firstTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    /** The holder's instances of the abilities this one depends on. */
    public static List<AbilityInstance> findParentsWithinHolder(AbilityConfiguration configuration, IPowerHolder holder) {
        List<AbilityInstance> parents = new ArrayList<>();
        for (String dependency : configuration.getDependencies()) {
            AbilityInstance parent = holder.getAbilities().get(dependency);
            if (parent != null) parents.add(parent);
        }
        return parents;
    }
}
