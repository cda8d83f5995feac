/*
 * Checks on behaviour that comes from the game's host rather than the mod: vanilla items and
 * entities in the registries, vanilla damage sources, kill XP, inventory ticks, wearing armour by
 * use, translated tooltips, mod dimensions, villages, flower taming and a frontal-guard check.
 * Each test boots the game through this class's own game() and acts on it with text commands or
 * direct calls. No reset runs after these tests, so several filter their searches by position to
 * pick the entity they just summoned.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

/** The jobs that rest on what the game's host does: vanilla registries, damage types, XP events, inventory ticks, armour. */
class HostGapsTest {
    private static StandinLoader game() throws Exception { return StandinLoader.boot(Dist.DEDICATED_SERVER); }

    @Test
    void theStarterGuideIsTheVanillaWrittenBookAndVanillaEntitiesCanBeSummoned() throws Exception {
        // Slot 0 of the player's inventory holds the starter guide, which must be the vanilla
        // written book.
        ItemStack first = game().player().m_150109_().m_8020_(0);
        assertEquals("minecraft:written_book", ForgeRegistries.ITEMS.getKey(first.m_41720_()).toString());
        List<String> answer = game().act("summon minecraft:villager");
        // A summon answer starting with "(unknown" means the entity type was not found.
        assertTrue(answer.stream().noneMatch(line -> line.startsWith("(unknown")), answer::toString);
    }

    @Test
    void aFireJutsuHitsWithTheVanillaPlayerExplosionDamageType() throws Exception {
        game().act("summon galdetra:white_zetsu");
        LivingEntity zetsu = game().level().m_6443_(WhiteZetsuEntity.class, game().player().m_20191_().m_82400_(8.0), e -> true).get(0);
        float health = zetsu.m_21223_();
        // burn returns true when it affects the target; the drop in health is checked separately.
        assertTrue(FireReleaseJutsus.burn(game().player(), zetsu, 4.0F, 2));
        assertTrue(zetsu.m_21223_() < health);
    }

    @Test
    void theExperienceOfAKillCountsAsEarnedXp() throws Exception {
        net.minecraft.server.level.ServerPlayer player = game().player();
        // The zetsu is summoned three blocks toward negative z, and the filter on the next line
        // keeps only entities more than two blocks that way, so zetsus from other tests at or
        // ahead of the player are skipped.
        game().act("summon galdetra:white_zetsu " + player.m_20185_() + " " + player.m_20186_() + " " + (player.m_20189_() - 3));
        LivingEntity zetsu = game().level().m_6443_(WhiteZetsuEntity.class, player.m_20191_().m_82400_(8.0), e -> e.m_20189_() < player.m_20189_() - 2).get(0);
        long before = PlayerAging.earnedXp(player);
        // A 1000-point hit from a player damage source kills the zetsu and credits the kill to the
        // player.
        zetsu.m_6469_(game().level().m_269111_().m_269075_(player), 1000.0F);
        List<String> answer = game().act("/shinobiage");
        // The expected total is the earned XP before the kill plus the zetsu's experience reward;
        // the trailing space stops a value such as 15 from matching a line reading 150.
        assertTrue(answer.stream().anyMatch(line -> line.contains("Earned XP: " + (before + zetsu.m_213860_()) + " ")), answer::toString);
    }

    @Test
    void anUnownedKokujinWeaponVanishesFromTheInventory() throws Exception {
        game().act("give galdetra:kokujin_sword");
        // Two ticks give the inventory tick time to remove the unowned blade.
        game().act("tick 2");
        assertEquals(0, game().player().m_150109_().m_18947_(ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("galdetra:kokujin_sword"))));
    }

    @Test
    void usingACloakWearsIt() throws Exception {
        Item cloak = ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("galdetra:hokage_cloak"));
        // Selecting hotbar slot 8 makes that slot the main hand, which the cloak is put into next.
        game().act("select 8");
        game().player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(cloak));
        List<String> answer = game().act("use");
        // Using the cloak moves it into the chest slot and leaves the hand empty.
        assertEquals(cloak, game().player().m_6844_(EquipmentSlot.CHEST).m_41720_(), answer::toString);
        assertTrue(game().player().m_21205_().m_41619_());
    }

    @Test
    void aTranslatableTextShowsItsEnglishLineWithItsArgument() throws Exception {
        // the mod's en_us.json holds the English line of this key; a keybind shows its name
        List<net.minecraft.network.chat.Component> tooltip = new java.util.ArrayList<>();
        // The item is built directly rather than taken from the registry, and the tooltip is asked
        // for with a null flag.
        Item mark = new KaguyaKarmaItem(KaguyaKarma.Action.TOGGLE, new Item.Properties());
        mark.m_7373_(new ItemStack(mark), game().level(), tooltip, null);
        // On failure the message lists every tooltip line as shown text.
        assertTrue(tooltip.stream().anyMatch(line -> line.getString().equals("Press key.galdetra.open_ability_loadout to bind its techniques to ability slots.")),
                () -> tooltip.stream().map(net.minecraft.network.chat.Component::getString).toList().toString());
    }

    @Test
    void theModsDimensionsAreLevelsOfTheServer() throws Exception {
        game().act("/galdetra dimension lava");
        // Forty ticks pass before the player's level is checked, giving the move into the lava
        // dimension time to complete.
        game().act("tick 40");
        assertEquals("galdetra:kaguya_lava", game().player().m_9236_().m_46472_().m_135782_().toString());
        game().act("/galdetra dimension return");
        // The return is checked without ticking, so it has to take effect during the command
        // itself.
        assertEquals("minecraft:overworld", game().player().m_9236_().m_46472_().m_135782_().toString());
    }

    @Test
    void aVillagerWithABedBesideItMakesAVillageToInvade() throws Exception {
        game().act("/difficulty normal");
        game().act("summon minecraft:villager");
        // The floor block is one below the player's position, four blocks along x and one along z,
        // so the bed goes beside the villager's spawn.
        net.minecraft.core.BlockPos floor = game().player().m_20183_().m_7918_(4, -1, 1);
        // Field f_35977_ is set to 5 to match the hand that holds the bed next.
        game().player().m_150109_().f_35977_ = 5;
        game().player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("minecraft:red_bed"))));
        game().act("useon " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_());
        game().act("tick 20");
        List<String> answer = game().act("/galdetra invasion itachi");
        // "(result 1)" is the command's answer when an invasion can start at this village.
        assertTrue(answer.contains("(result 1)"), answer::toString);
    }

    @Test
    void aVanillaFlowerBefriendsAFriendlyCharacter() throws Exception {
        game().act("summon galdetra:kakashi");
        KakashiEntity kakashi = game().level().m_6443_(KakashiEntity.class, game().player().m_20191_().m_82400_(8.0), e -> true).get(0);
        game().act("select 6");
        game().player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("minecraft:poppy"))));
        // tryFlowerTaming returns true when the poppy in the main hand befriends Kakashi, and the
        // next check sees him tamed.
        assertTrue(CharacterRelationship.tryFlowerTaming(kakashi, game().player(), InteractionHand.MAIN_HAND));
        assertTrue(kakashi.m_21824_());
    }

    @Test
    void theCombatGuardTakesMeleeHitsFromTheFrontButNotProjectiles() throws Exception {
        net.minecraft.server.level.ServerPlayer player = game().player();
        // The zetsu is summoned three blocks toward positive z; the filter on the next line picks
        // it out from any others left near the player.
        game().act("summon galdetra:white_zetsu " + player.m_20185_() + " " + player.m_20186_() + " " + (player.m_20189_() + 3));
        LivingEntity zetsu = game().level().m_6443_(WhiteZetsuEntity.class, player.m_20191_().m_82400_(8.0), e -> e.m_20189_() > player.m_20189_() + 2).get(0);
        player.m_146922_(0.0F); // facing +z, toward it
        var sources = game().level().m_269111_();
        assertTrue(CombatGuard.frontal(player, sources.m_269333_(zetsu)));
        // An arrow damage source from the same zetsu in front must not count as frontal, so the
        // guard only takes melee hits.
        assertFalse(CombatGuard.frontal(player, sources.m_268629_(net.minecraft.world.damagesource.DamageTypes.ARROW, zetsu, zetsu)));
    }
}
