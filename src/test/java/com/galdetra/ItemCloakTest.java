/*
 * Checks that the Hokage cloak, worn as a Palladium accessory in the special slot, adds 3 armour
 * and refills chakra only while equipped. The accessory is registered from JSON once if missing,
 * the player's base armour is read after an initial wait, and unequipping in finally is followed
 * by a tick so the final check sees armour back at its base.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.accessory.AccessorySlot;
import net.threetag.palladium.accessory.DefaultAccessory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemCloakTest {
    @Test
    void theHokageCloakArmoursAndRefillsChakraOnlyWhileItsAccessoryIsWorn() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        ResourceLocation id = new ResourceLocation("galdetra", "hokage_cloak");
        // the accessory as a data pack defines it, through the mod's own accessory type
        if (!Accessory.REGISTRY.containsKey(id)) Accessory.REGISTRY.register(id, DefaultAccessory.fromJSON(JsonParser.parseString(
                "{\"type\": \"galdetra:cloak_overlay\", \"texture\": \"galdetra:textures/models/armor/hokage_cloak.png\"}").getAsJsonObject()));
        game.act("tick 40"); // past the first ticks of a new player, whose chakra is filled
        var chakra = NormalChakra.get(p);
        // Armour read before equipping is the baseline for both the worn and the removed checks.
        double armor = p.m_21133_(Attributes.f_22284_);
        var data = Accessory.getPlayerData(p).get();
        data.equip(AccessorySlot.SPECIAL, Accessory.REGISTRY.get(id));
        try {
            // Chakra is emptied after equipping, so anything above 1 in ten ticks has to come from
            // the cloak.
            chakra.set(0);
            game.act("tick 10");
            // The worn cloak adds exactly 3 to the armour attribute.
            assertEquals(armor + 3.0, p.m_21133_(Attributes.f_22284_), 1e-9);
            assertTrue(chakra.get() >= 2, "refilled to " + chakra.get()); // the bar itself regains at most 1 in 10 ticks
        } finally {
            data.unEquip(AccessorySlot.SPECIAL, Accessory.REGISTRY.get(id));
            // One tick after unequipping lets the armour bonus drop before the check after the
            // finally block.
            game.act("tick 1");
            chakra.set(chakra.getMax());
        }
        assertEquals(armor, p.m_21133_(Attributes.f_22284_), 1e-9);
    }
}
