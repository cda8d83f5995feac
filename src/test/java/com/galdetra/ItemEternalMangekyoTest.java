/*
 * Tests of the awakened eternal Mangekyo recipe, called both directly on a 2-by-2 grid and through
 * the "craft" command. eye builds a sided Mangekyo stack and, when awakened, marks it as naturally
 * awakened with a stored random-Mangekyo roll; grid wraps the given stacks in a crafting
 * container. The positive cases expect a specific eternal eye, and the negative case feeds
 * combinations that must not match.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemEternalMangekyoTest {
    /**
     * The container reports a 2-by-2 grid of 4 slots; slots past the given stacks read as empty,
     * and writes go straight into the passed array.
     */
    static CraftingContainer grid(ItemStack... stacks) {
        return new CraftingContainer() {
            public int m_39347_() { return 2; }
            public int m_39346_() { return 2; }
            public int m_6643_() { return 4; }
            public ItemStack m_8020_(int slot) { return slot < stacks.length ? stacks[slot] : ItemStack.f_41583_; }
            public void m_6836_(int slot, ItemStack stack) { stacks[slot] = stack; }
        };
    }

    /**
     * An awakened eye carries the naturally-awakened flag and a roll naming the first left power
     * on side 0.
     */
    static ItemStack eye(String id, boolean awakened) {
        ItemStack eye = new ItemStack(GaldeTra.SIDED_MANGEKYO.get(id).get());
        if (awakened) {
            eye.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
            CompoundTag roll = new CompoundTag();
            roll.m_128359_("power", RandomMangekyo.LEFT_POWERS.get(0).power().toString());
            roll.m_128405_("side", 0);
            eye.m_41784_().m_128365_("galdetra:random_mangekyo", roll);
        }
        return eye;
    }

    @Test
    void aNaturallyAwakenedSasukeEyeAndAnItachiEyeCraftAnAwakenedLeftEternal() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        AwakenedEternalRecipe recipe = new AwakenedEternalRecipe(new ResourceLocation("galdetra", "test"), CraftingBookCategory.MISC);
        CraftingContainer input = grid(eye("left_sasuke_mangekyo_sharingan", true), eye("right_itachi_mangekyo_sharingan", false));
        // The recipe must match and then assemble from the same grid with the level's registry
        // access.
        assertTrue(recipe.m_5818_(input, game.level()));
        ItemStack result = recipe.m_5874_(input, game.level().m_9598_());
        assertEquals(new ResourceLocation("galdetra", "left_eternal_mangekyo_sharingan"), ForgeRegistries.ITEMS.getKey(result.m_41720_()));
        // The result keeps the naturally-awakened mark of its input.
        assertTrue(EyeCurioItem.isNaturallyAwakened(result));
    }

    @Test
    void aLeftObitoAndARightRaiMangekyoCraftTheirCombinedEternalEye() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.act("give galdetra:left_obito_mangekyo_sharingan");
        game.act("give galdetra:right_rai_mangekyo_sharingan");
        // The command's answer names both the result item and the recipe that made it.
        assertTrue(game.act("craft galdetra:left_obito_mangekyo_sharingan galdetra:right_rai_mangekyo_sharingan")
                .contains("(crafted galdetra:left_obito_rai_eternal_mangekyo_sharingan by galdetra:awakened_eternal_mangekyo)"));
        // Clears the inventory so the two given eyes and the result do not stay with the player.
        game.player().m_150109_().m_6211_();
    }

    @Test
    void eyesNotAwakenedOrOfOneFamilyOrThreeCraftNothing() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        AwakenedEternalRecipe recipe = new AwakenedEternalRecipe(new ResourceLocation("galdetra", "test"), CraftingBookCategory.MISC);
        // Neither eye is awakened, so nothing matches.
        assertFalse(recipe.m_5818_(grid(eye("left_sasuke_mangekyo_sharingan", false), eye("right_itachi_mangekyo_sharingan", false)), game.level()));
        // An awakened eye with a second eye of the same Sasuke family does not match.
        assertFalse(recipe.m_5818_(grid(eye("left_sasuke_mangekyo_sharingan", true), eye("right_sasuke_mangekyo_sharingan", false)), game.level()));
        // A third eye in the grid stops an otherwise valid pair from matching.
        assertFalse(recipe.m_5818_(grid(eye("left_sasuke_mangekyo_sharingan", true), eye("right_itachi_mangekyo_sharingan", false),
                eye("left_itachi_mangekyo_sharingan", false)), game.level()));
    }
}
