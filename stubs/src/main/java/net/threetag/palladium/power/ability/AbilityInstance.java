// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.AbilityInstance, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.PropertyManager;
import net.threetag.palladium.util.property.SyncType;

/**
 * An entity's instance of one ability of a held power. Each tick the unlocking conditions decide whether it is
 * unlocked and, if so, the enabling conditions whether it is enabled; key presses go to the key conditions.
 */
public class AbilityInstance {
    public final String id;
    public int cooldown;
    public int maxCooldown;
    public boolean keyPressed;
    /** Ticks left of an ACTIVATION key press, and its full length. */
    public int activationTimer;
    public int maxActivationTimer;
    private final AbilityConfiguration abilityConfiguration;
    private final IPowerHolder holder;
    private final PropertyManager propertyManager = new PropertyManager();
    private boolean unlocked;
    private boolean enabled;
    private boolean prevEnabled;
    private int enabledTicks;

    public AbilityInstance(AbilityConfiguration abilityConfiguration, IPowerHolder holder) {
        this.id = abilityConfiguration.getId();
        this.abilityConfiguration = abilityConfiguration;
        this.holder = holder;
        abilityConfiguration.getAbility().registerUniqueProperties(propertyManager);
        for (Condition c : abilityConfiguration.getUnlockingConditions()) c.registerAbilityProperties(this, propertyManager);
        for (Condition c : abilityConfiguration.getEnablingConditions()) c.registerAbilityProperties(this, propertyManager);
    }

    public AbilityConfiguration getConfiguration() { return abilityConfiguration; }

    public IPowerHolder getHolder() { return holder; }

    public AbilityReference getReference() { return abilityConfiguration.getReference(); }

    public PropertyManager getPropertyManager() { return propertyManager; }

    /** The instance's own value of a unique property, else the configured value. */
    public <T> T getProperty(PalladiumProperty<T> property) {
        return propertyManager.isRegistered(property) ? propertyManager.get(property) : abilityConfiguration.get(property);
    }

    public <T> AbilityInstance setUniqueProperty(PalladiumProperty<T> property, T value) {
        propertyManager.set(property, value);
        return this;
    }

    /** Server and client share this instance in the one process, so there is nothing to send. */
    public <T> void syncProperty(PalladiumProperty<T> property, Player player, SyncType syncType) {
    }

    public void syncState(Player player) {
    }

    public boolean isUnlocked() { return unlocked; }

    public boolean isEnabled() { return enabled; }

    public boolean isPrevEnabled() { return prevEnabled; }

    public int getEnabledTicks() { return enabledTicks; }

    public boolean isOnCooldown() { return cooldown > 0; }

    public void startCooldown(LivingEntity entity, int cooldown) { this.cooldown = this.maxCooldown = cooldown; }

    public void keyPressed(LivingEntity entity, boolean pressed) {
        if (pressed && !unlocked) return;
        keyPressed = pressed;
        for (Condition c : abilityConfiguration.getEnablingConditions()) {
            if (pressed) c.onKeyPressed(entity, this);
            else c.onKeyReleased(entity, this);
        }
    }

    /** Every condition is evaluated (none skipped), so each sees the tick; true when all are active. */
    public boolean evaluateConditions(List<Condition> conditions, LivingEntity entity) {
        DataContext context = DataContext.forAbility(entity, this);
        boolean all = true;
        for (Condition c : conditions) all &= c.active(context);
        return all;
    }

    public void tick(LivingEntity entity, IPowerHolder holder) {
        if (cooldown > 0) cooldown--;
        unlocked = evaluateConditions(abilityConfiguration.getUnlockingConditions(), entity);
        prevEnabled = enabled;
        enabled = unlocked && evaluateConditions(abilityConfiguration.getEnablingConditions(), entity);
        if (activationTimer > 0) activationTimer--;
        if (!unlocked) keyPressed = false;
        Ability ability = abilityConfiguration.getAbility();
        if (enabled) {
            enabledTicks++;
            for (EnergyBarUsage usage : abilityConfiguration.getEnergyBarUsages()) usage.consume(holder);
            if (!prevEnabled) ability.firstTick(entity, this, holder, true);
        } else enabledTicks = 0;
        ability.tick(entity, this, holder, enabled);
        if (prevEnabled && !enabled) ability.lastTick(entity, this, holder, false);
    }

    /** The power is taken away: an enabled ability ends. */
    public void lastTick(LivingEntity entity, IPowerHolder holder) {
        if (enabled) abilityConfiguration.getAbility().lastTick(entity, this, holder, false);
        enabled = false;
    }

    public CompoundTag toNBT(boolean toDisk) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Cooldown", cooldown);
        tag.m_128405_("MaxCooldown", maxCooldown);
        tag.m_128365_("Properties", propertyManager.toNBT());
        return tag;
    }

    public void fromNBT(CompoundTag tag) {
        cooldown = tag.m_128451_("Cooldown");
        maxCooldown = tag.m_128451_("MaxCooldown");
        propertyManager.fromNBT(tag.m_128469_("Properties"));
    }
}
