package com.galdetra;

import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Test helper for the System*Test classes: the running game and a power with the abilities a job reads. */
final class Systems {
    private Systems() {}

    private static boolean ticked;
    /** The state of the game's own holders that grant replaced, put back by revoke. */
    private static final java.util.Map<String, net.minecraft.nbt.CompoundTag> REPLACED = new java.util.HashMap<>();

    /** The loader's key number of an ability: its place among the player's key-bound abilities, counted from 1. */
    static int key(ServerPlayer player, String reference) {
        return StandinLoader.keyed(player).stream().map(a -> a.getReference().toString()).toList().indexOf(reference) + 1;
    }

    /** The running game, ticked once so the player's powers are collected and his chakra is initialized. */
    static StandinLoader game() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        if (!ticked || NormalChakra.get(game.player()) == null) {
            ticked = true;
            net.threetag.palladium.power.SuperpowerUtil.addSuperpower(game.player(), NormalChakra.POWER);
            game.act("tick 1");
        }
        return game;
    }

    /**
     * Gives the player the power `id` (e.g. "chakra") with a chakra bar of `max` (full) and the abilities named, each a
     * key-bound "palladium:dummy" of the given press type ("action", "hold", "toggle"), as a power JSON would.
     */
    static IPowerHolder grant(String id, int max, String keyType, String... abilities) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String ability : abilities)
            json.append(json.length() > 0 ? "," : "").append('"').append(ability).append("\":{\"type\":\"palladium:dummy\",\"key\":\"").append(keyType).append("\"}");
        return grantJson(id, "chakra", max, json.toString());
    }

    /** Gives the player the power `id` with a full energy bar `bar` of `max` and the abilities in `abilities` (the inside of its JSON object). */
    static IPowerHolder grantJson(String id, String bar, int max, String abilities) throws Exception {
        ServerPlayer player = game().player();
        String json = "{\"energy_bars\":{\"" + bar + "\":{\"max\":" + max + ",\"start\":" + max + "}},\"abilities\":{" + abilities + "}}";
        Power power = Power.fromJSON(new ResourceLocation("galdetra", id), JsonParser.parseString(json).getAsJsonObject());
        PowerHandler handler = PowerManager.getPowerHandler(player).orElseThrow();
        IPowerHolder own = handler.getPowerHolders().get(power.getId());
        if (own != null) REPLACED.put(id, own.toNBT(true));
        DefaultPowerHolder granted = new DefaultPowerHolder(player, power, IPowerValidator.ALWAYS_ACTIVE);
        net.minecraft.nbt.CompoundTag fresh = granted.toNBT(true);
        handler.setPowerHolder(power, granted);
        granted.fromNBT(fresh); // nothing carries over from the holder it replaced
        game().act("tick 1");
        handler.getPowerHolders().get(power.getId()).getEnergyBars().get(bar).set(max);
        return handler.getPowerHolders().get(power.getId());
    }

    /**
     * Presses (and, for an action, releases) the ability's key, as the key action of the loader does. Hand signs that the
     * press starts are waited out but for their last tick, so the caller's next tick fires the jutsu.
     */
    static AbilityInstance press(IPowerHolder holder, String ability) throws Exception {
        AbilityInstance instance = holder.getAbilities().get(ability);
        instance.keyPressed(game().player(), true);
        if (instance.getConfiguration().getKeyPressType() != net.threetag.palladium.power.ability.AbilityConfiguration.KeyPressType.HOLD)
            instance.keyPressed(game().player(), false);
        if (HandSignCasting.pending(game().player())) game().act("tick " + (HandSignCasting.mode(game().player()).duration - 1));
        return instance;
    }

    /** Summons the entity `dz` blocks in front of the player (who looks south), as the summon action does, and returns it. */
    static net.minecraft.world.entity.LivingEntity summon(String id, double dz) throws Exception {
        ServerPlayer player = game().player();
        game().act("summon " + id + " " + player.m_20185_() + " " + player.m_20186_() + " " + (player.m_20189_() + dz));
        return game().level().m_6443_(net.minecraft.world.entity.LivingEntity.class, player.m_20191_().m_82400_(Math.abs(dz) + 2),
                e -> e != player && net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString().equals(id)).get(0);
    }

    /** Takes the granted power away again; the game gives its own power back on the next tick, as it was. */
    static void revoke(String id) throws Exception {
        PowerHandler handler = PowerManager.getPowerHandler(game().player()).orElseThrow();
        handler.removePowerHolder(new ResourceLocation("galdetra", id));
        game().act("tick 1");
        IPowerHolder own = handler.getPowerHolders().get(new ResourceLocation("galdetra", id));
        net.minecraft.nbt.CompoundTag saved = REPLACED.remove(id);
        if (own != null && saved != null) own.fromNBT(saved);
    }
}
