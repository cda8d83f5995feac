// Stand-in for the Palladium mod: net.threetag.palladium.power.Power, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBarConfiguration;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.TexturedIcon;

/**
 * A power definition. JSON: {"name": "text or translation key", "icon": "ns:textures/...png", "persistent_data": bool,
 * "hidden": bool, "energy_bars": {"NAME": {energy bar, see EnergyBarConfiguration}},
 * "abilities": {"ID": {ability, see AbilityConfiguration}}}.
 */
public class Power {
    private final ResourceLocation id;
    private final JsonObject json;
    private final Component name;
    private final IIcon icon;
    private final boolean persistentData;
    private final boolean hidden;
    private final List<AbilityConfiguration> abilities = new ArrayList<>();
    private final List<EnergyBarConfiguration> energyBars = new ArrayList<>();
    private boolean invalid;

    private Power(ResourceLocation id, JsonObject json) {
        this.id = id;
        this.json = json;
        String title = json.has("name") ? json.get("name").getAsString() : id.toString();
        this.name = Component.m_237115_(title);
        // without an icon the power shows the game's missing texture
        this.icon = new TexturedIcon(new ResourceLocation(json.has("icon") ? json.get("icon").getAsString() : "minecraft:missingno"), null);
        this.persistentData = !json.has("persistent_data") || json.get("persistent_data").getAsBoolean();
        this.hidden = json.has("hidden") && json.get("hidden").getAsBoolean();
        if (json.has("energy_bars"))
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("energy_bars").entrySet())
                energyBars.add(EnergyBarConfiguration.fromJSON(e.getKey(), e.getValue().getAsJsonObject()));
        if (json.has("abilities"))
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("abilities").entrySet())
                abilities.add(AbilityConfiguration.fromJSON(new AbilityReference(id, e.getKey()), e.getValue().getAsJsonObject()));
    }

    public static Power fromJSON(ResourceLocation id, JsonObject json) { return new Power(id, json); }

    public ResourceLocation getId() { return id; }

    public Component getName() { return name; }

    public IIcon getIcon() { return icon; }

    public Collection<AbilityConfiguration> getAbilities() { return abilities; }

    public Collection<EnergyBarConfiguration> getEnergyBars() { return energyBars; }

    public boolean hasPersistentData() { return persistentData; }

    public boolean isHidden() { return hidden; }

    /** True once a reload replaced this definition. */
    public boolean isInvalid() { return invalid; }

    public void invalidate() { invalid = true; }

    public void toBuffer(FriendlyByteBuf buf) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public static Power fromBuffer(ResourceLocation id, FriendlyByteBuf buf) {
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return new Power(id, JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    @Override public String toString() { return "Power[" + id + "]"; }
}
