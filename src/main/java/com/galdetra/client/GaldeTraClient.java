/*
 * Forge calls these static handlers once each, on the client only, as its start-up registration
 * events fire on the mod bus, and nothing keeps state between them. Entity types, particle types
 * and items are read through get() inside the handlers, after registration has filled those
 * holders. The renderer factories are only stored here and run later, when renderers are built, so
 * a lambda such as the Katsuyu one captures its scale now and applies it on each construction.
 * Several types share one renderer class and are told apart by constructor arguments such as a
 * scale, a flag or a texture.
 */
package com.galdetra.client;

import com.galdetra.GaldeTra;
import com.galdetra.GiantSummonSize;
import com.galdetra.KatsuyuEntity;
import com.galdetra.UchihaBosses;
import com.galdetra.VillainBossEntity;
import com.galdetra.VillainBosses;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * The client side of the mod's start: a renderer for every entity type GaldeTra registers (a type
 * without its own renderer class draws nothing), the model layers, particle providers, the Curios
 * renderers, the emote key and the Susanoo lights.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GaldeTraClient {
    /**
     * Only the static handlers are used, so the class is never instantiated.
     */
    private GaldeTraClient() {}

    /**
     * Registrations are kept in name order, one line per type. A type missing here gets no
     * renderer at all, so each new GaldeTra entity type needs a line, with NoopRenderer if it
     * should stay invisible.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each get() resolves a registered entity type holder, and the method reference or lambda
        // is the factory Forge stores and later calls with a renderer context.
        event.registerEntityRenderer(GaldeTra.ADULT_NARUTO.get(), AdultNarutoRenderer::new);
        event.registerEntityRenderer(GaldeTra.ADULT_SAKURA.get(), AdultSakuraRenderer::new);
        event.registerEntityRenderer(GaldeTra.ADULT_SASUKE.get(), AdultSasukeRenderer::new);
        // ThrownItemRenderer draws the entity as a flat item sprite facing the camera, so the
        // entity type must be able to supply an item; it brings no model of its own.
        event.registerEntityRenderer(GaldeTra.AIR_PALM.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(GaldeTra.ANIMAL_PATH_BIRD.get(), AnimalPathBirdRenderer::new);
        event.registerEntityRenderer(GaldeTra.ANIMAL_PATH_CHAMELEON.get(), AnimalPathChameleonRenderer::new);
        event.registerEntityRenderer(GaldeTra.ANIMAL_PATH_DOG.get(), AnimalPathDogRenderer::new);
        event.registerEntityRenderer(GaldeTra.ANIMAL_PATH_OX.get(), AnimalPathOxRenderer::new);
        event.registerEntityRenderer(GaldeTra.ANIMAL_PATH_PANDA.get(), AnimalPathPandaRenderer::new);
        event.registerEntityRenderer(GaldeTra.ANIME_FIREBALL.get(), AnimeFireballRenderer::new);
        event.registerEntityRenderer(GaldeTra.AODA.get(), AodaRenderer::new);
        event.registerEntityRenderer(GaldeTra.BLACK_ZETSU.get(), BlackZetsuRenderer::new);
        event.registerEntityRenderer(GaldeTra.CANON_JUTSU_PROJECTILE.get(), CanonJutsuProjectileRenderer::new);
        event.registerEntityRenderer(GaldeTra.CAVE_SNAKE.get(), CaveSnakeRenderer::new);
        event.registerEntityRenderer(GaldeTra.CHAKRA_ARROW.get(), ChakraArrowRenderer::new);
        event.registerEntityRenderer(GaldeTra.CHIBAKU_TENSEI_CORE.get(), ChibakuTenseiCoreRenderer::new);
        event.registerEntityRenderer(GaldeTra.CHOMEI.get(), ChomeiRenderer::new);
        event.registerEntityRenderer(GaldeTra.DEIDARA.get(), DeidaraRenderer::new);
        // The dragon blaze dragon reuses DragonBulletRenderer, and the next line gives the dragon
        // fireball the same renderer as the anime fireball, so changing either renderer class
        // changes the look of both types.
        event.registerEntityRenderer(GaldeTra.DRAGON_BLAZE_DRAGON.get(), DragonBulletRenderer::new);
        event.registerEntityRenderer(GaldeTra.DRAGON_FIREBALL.get(), AnimeFireballRenderer::new);
        event.registerEntityRenderer(GaldeTra.EARTH_DRAGON_BULLET.get(), EarthProjectileRenderer::new);
        event.registerEntityRenderer(GaldeTra.EARTH_DRAGON_CHARGE.get(), EarthDragonChargeRenderer::new);
        event.registerEntityRenderer(GaldeTra.EARTH_DRAGON_HEAD.get(), EarthDragonHeadRenderer::new);
        event.registerEntityRenderer(GaldeTra.EXPANDED_JUTSU_PROJECTILE.get(), ExpandedJutsuRenderer::new);
        event.registerEntityRenderer(GaldeTra.FIRE_DRAGON.get(), FireDragonRenderer::new);
        event.registerEntityRenderer(GaldeTra.FLYING_RAIJIN_KUNAI.get(), FlyingRaijinKunaiRenderer::new);
        event.registerEntityRenderer(GaldeTra.FRIENDLY_SASUKE.get(), FriendlySasukeRenderer::new);
        event.registerEntityRenderer(GaldeTra.GAARA.get(), GaaraRenderer::new);
        event.registerEntityRenderer(GaldeTra.GAMABUNTA.get(), GamabuntaRenderer::new);
        event.registerEntityRenderer(GaldeTra.GAMAKICHI.get(), GamakichiRenderer::new);
        event.registerEntityRenderer(GaldeTra.GAMAMARU.get(), GamamaruRenderer::new);
        event.registerEntityRenderer(GaldeTra.GEDO_MAZO.get(), GedoMazoRenderer::new);
        // One KatsuyuRenderer class serves three slug types through its scale argument:
        // KatsuyuEntity.GIANT_SCALE here, and 1.0F for KATSUYU and SUMMONED_SLUG further down.
        event.registerEntityRenderer(GaldeTra.GIANT_SUMMONED_SLUG.get(), context -> new KatsuyuRenderer(context, KatsuyuEntity.GIANT_SCALE));
        // The snakes follow the same pattern, with GiantSummonSize.MANDA_SCALE here against 1.0F
        // for SUMMONED_SNAKE, while both toad types use SummonedToadRenderer with no scale
        // argument.
        event.registerEntityRenderer(GaldeTra.GIANT_SUMMONED_SNAKE.get(), context -> new SummonedSnakeRenderer(context, GiantSummonSize.MANDA_SCALE));
        event.registerEntityRenderer(GaldeTra.GIANT_SUMMONED_TOAD.get(), SummonedToadRenderer::new);
        event.registerEntityRenderer(GaldeTra.GOD_TREE.get(), GodTreeRenderer::new);
        event.registerEntityRenderer(GaldeTra.GOD_TREE_ROOT.get(), GodTreeRootRenderer::new);
        event.registerEntityRenderer(GaldeTra.GYUKI.get(), GyukiRenderer::new);
        event.registerEntityRenderer(GaldeTra.HAJIME.get(), HajimeRenderer::new);
        event.registerEntityRenderer(GaldeTra.HAKU.get(), HakuRenderer::new);
        event.registerEntityRenderer(GaldeTra.HANABI.get(), HanabiRenderer::new);
        // NoopRenderer gives a type a renderer that draws nothing, so HASHIRAMA, MEI_TERUMI,
        // TOBIRAMA, ZABUZA and the colossal weak point stay invisible while still having a
        // renderer.
        event.registerEntityRenderer(GaldeTra.HASHIRAMA.get(), NoopRenderer::new);
        event.registerEntityRenderer(GaldeTra.HIDAN.get(), HidanRenderer::new);
        event.registerEntityRenderer(GaldeTra.HINATA.get(), HinataRenderer::new);
        event.registerEntityRenderer(GaldeTra.HIRUZEN.get(), HiruzenRenderer::new);
        event.registerEntityRenderer(GaldeTra.ICE_GROUND_SPIKE.get(), IceGroundSpikeRenderer::new);
        event.registerEntityRenderer(GaldeTra.ICE_SHARD.get(), IceShardRenderer::new);
        event.registerEntityRenderer(GaldeTra.INNER_SPIRIT.get(), InnerSpiritRenderer::new);
        event.registerEntityRenderer(GaldeTra.ISOBU.get(), IsobuRenderer::new);
        event.registerEntityRenderer(GaldeTra.ITACHI.get(), ItachiRenderer::new);
        event.registerEntityRenderer(GaldeTra.JIRAIYA.get(), JiraiyaRenderer::new);
        event.registerEntityRenderer(GaldeTra.KAGE_SOSEI.get(), KageSoseiRenderer::new);
        event.registerEntityRenderer(GaldeTra.KAGUYA.get(), KaguyaRenderer::new);
        event.registerEntityRenderer(GaldeTra.KAKASHI.get(), KakashiRenderer::new);
        event.registerEntityRenderer(GaldeTra.KAKUZU.get(), KakuzuRenderer::new);
        event.registerEntityRenderer(GaldeTra.KAMUI_PORTAL.get(), KamuiPortalRenderer::new);
        event.registerEntityRenderer(GaldeTra.KATSUYU.get(), context -> new KatsuyuRenderer(context, 1.0F));
        event.registerEntityRenderer(GaldeTra.KID_GAARA.get(), KidGaaraRenderer::new);
        event.registerEntityRenderer(GaldeTra.KID_HINATA.get(), KidHinataRenderer::new);
        event.registerEntityRenderer(GaldeTra.KID_NARUTO.get(), KidNarutoRenderer::new);
        event.registerEntityRenderer(GaldeTra.KID_NEJI.get(), KidNejiRenderer::new);
        // RockLeeRenderer's boolean splits kid from adult, true here and false for ROCK_LEE.
        // MIGHT_GUY uses another constructor that takes its own texture and 1.0F, and the diamond
        // lets each entity type be inferred.
        event.registerEntityRenderer(GaldeTra.KID_ROCK_LEE.get(), context -> new RockLeeRenderer<>(context, true));
        event.registerEntityRenderer(GaldeTra.KID_SAKURA.get(), KidSakuraRenderer::new);
        event.registerEntityRenderer(GaldeTra.KID_SASUKE.get(), KidSasukeRenderer::new);
        event.registerEntityRenderer(GaldeTra.KING_OF_HELL.get(), KingOfHellRenderer::new);
        event.registerEntityRenderer(GaldeTra.KISAME.get(), KisameRenderer::new);
        event.registerEntityRenderer(GaldeTra.KOKUO.get(), KokuoRenderer::new);
        event.registerEntityRenderer(GaldeTra.KONAN.get(), KonanRenderer::new);
        event.registerEntityRenderer(GaldeTra.KURAMA.get(), KuramaRenderer::new);
        event.registerEntityRenderer(GaldeTra.LIGHTNING_DRAGON.get(), LightningDragonRenderer::new);
        event.registerEntityRenderer(GaldeTra.MADARA.get(), MadaraRenderer::new);
        event.registerEntityRenderer(GaldeTra.MADARA_LIMBO.get(), MadaraLimboRenderer::new);
        event.registerEntityRenderer(GaldeTra.MANGEKYO_MADARA.get(), MangekyoMadaraRenderer::new);
        event.registerEntityRenderer(GaldeTra.MATATABI.get(), MatatabiRenderer::new);
        event.registerEntityRenderer(GaldeTra.MEI_TERUMI.get(), NoopRenderer::new);
        event.registerEntityRenderer(GaldeTra.MIGHT_GUY.get(), context -> new RockLeeRenderer<>(context, new ResourceLocation("galdetra", "textures/entity/might_guy.png"), 1.0F));
        event.registerEntityRenderer(GaldeTra.MINATO.get(), MinatoRenderer::new);
        event.registerEntityRenderer(GaldeTra.MINI_HEALING_CRYSTAL.get(), MiniHealingCrystalRenderer::new);
        event.registerEntityRenderer(GaldeTra.MOMOSHIKI.get(), MomoshikiRenderer::new);
        event.registerEntityRenderer(GaldeTra.MYOBOKU_TOAD.get(), MyobokuToadRenderer::new);
        event.registerEntityRenderer(GaldeTra.NARUTO.get(), NarutoRenderer::new);
        event.registerEntityRenderer(GaldeTra.NEJI.get(), NejiRenderer::new);
        event.registerEntityRenderer(GaldeTra.OBITO.get(), ObitoRenderer::new);
        event.registerEntityRenderer(GaldeTra.OHIRUME_SPHERE.get(), OhirumeSphereRenderer::new);
        event.registerEntityRenderer(GaldeTra.OROCHIMARU.get(), OrochimaruRenderer::new);
        // PAIN is drawn by SasukeRenderer, the same class that draws SASUKE.
        event.registerEntityRenderer(GaldeTra.PAIN.get(), SasukeRenderer::new);
        event.registerEntityRenderer(GaldeTra.RAI_CHAKRA_BOMB.get(), RaiChakraBombRenderer::new);
        event.registerEntityRenderer(GaldeTra.RAI_CHAKRA_WEAPON.get(), RaiChakraWeaponRenderer::new);
        event.registerEntityRenderer(GaldeTra.RASENSHURIKEN.get(), RasenshurikenRenderer::new);
        event.registerEntityRenderer(GaldeTra.RASHOMON_GATE_ENTITY.get(), RashomonGateRenderer::new);
        event.registerEntityRenderer(GaldeTra.RINNEGAN_SASUKE.get(), RinneganSasukeRenderer::new);
        event.registerEntityRenderer(GaldeTra.ROCK_LEE.get(), context -> new RockLeeRenderer<>(context, false));
        event.registerEntityRenderer(GaldeTra.SAIKEN.get(), SaikenRenderer::new);
        event.registerEntityRenderer(GaldeTra.SAKURA.get(), SakuraRenderer::new);
        event.registerEntityRenderer(GaldeTra.SAND_BOARD.get(), SandBoardRenderer::new);
        event.registerEntityRenderer(GaldeTra.SASORI.get(), SasoriRenderer::new);
        event.registerEntityRenderer(GaldeTra.SASUKE.get(), SasukeRenderer::new);
        event.registerEntityRenderer(GaldeTra.SHADOW_CLONE.get(), ShadowCloneRenderer::new);
        event.registerEntityRenderer(GaldeTra.SHINOBI.get(), ShinobiRenderer::new);
        event.registerEntityRenderer(GaldeTra.SHUKAKU.get(), ShukakuRenderer::new);
        event.registerEntityRenderer(GaldeTra.SHURIKEN_PROJECTILE.get(), ShurikenRenderer::new);
        // The shuriken shadow copy reuses the canon jutsu projectile renderer rather than
        // ShurikenRenderer, which serves both the plain and the Susanoo shuriken projectiles.
        event.registerEntityRenderer(GaldeTra.SHURIKEN_SHADOW_COPY.get(), CanonJutsuProjectileRenderer::new);
        event.registerEntityRenderer(GaldeTra.SNAKE_TECHNIQUE.get(), SnakeTechniqueRenderer::new);
        event.registerEntityRenderer(GaldeTra.SON_GOKU.get(), SonGokuRenderer::new);
        event.registerEntityRenderer(GaldeTra.SPIRIT_FAMILIAR.get(), SpiritFamiliarRenderer::new);
        event.registerEntityRenderer(GaldeTra.SUMMONED_SLUG.get(), context -> new KatsuyuRenderer(context, 1.0F));
        event.registerEntityRenderer(GaldeTra.SUMMONED_SNAKE.get(), context -> new SummonedSnakeRenderer(context, 1.0F));
        event.registerEntityRenderer(GaldeTra.SUMMONED_TOAD.get(), SummonedToadRenderer::new);
        event.registerEntityRenderer(GaldeTra.SUSANOO_SHURIKEN_PROJECTILE.get(), ShurikenRenderer::new);
        // TECHNIQUE_CLONE shares ShadowCloneRenderer with SHADOW_CLONE.
        event.registerEntityRenderer(GaldeTra.TECHNIQUE_CLONE.get(), ShadowCloneRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEEN_HANABI.get(), TeenHanabiRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_COLOSSAL_WEAK_POINT.get(), NoopRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_FIRST_FORM.get(), TenTailsFirstFormRenderer::new);
        // All three fission variants share TenTailsFissionRenderer.
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_FISSION_BRUTE.get(), TenTailsFissionRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_FISSION_CRAWLER.get(), TenTailsFissionRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_FISSION_SPITTER.get(), TenTailsFissionRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_MADARA.get(), TenTailsMadaraRenderer::new);
        event.registerEntityRenderer(GaldeTra.TEN_TAILS_TENDRIL.get(), TenTailsTendrilRenderer::new);
        event.registerEntityRenderer(GaldeTra.TOBI.get(), TobiRenderer::new);
        event.registerEntityRenderer(GaldeTra.TOBIRAMA.get(), NoopRenderer::new);
        event.registerEntityRenderer(GaldeTra.TRUTH_SEEKING_ORB.get(), TruthSeekingOrbRenderer::new);
        event.registerEntityRenderer(GaldeTra.TSUNADE.get(), TsunadeRenderer::new);
        event.registerEntityRenderer(GaldeTra.URASHIKI.get(), UrashikiRenderer::new);
        event.registerEntityRenderer(GaldeTra.VACUUM_GREAT_SPHERE.get(), VacuumGreatSphereRenderer::new);
        event.registerEntityRenderer(GaldeTra.VACUUM_WAVE.get(), VacuumWaveRenderer::new);
        event.registerEntityRenderer(GaldeTra.WATER_BULLET.get(), WaterBulletRenderer::new);
        event.registerEntityRenderer(GaldeTra.WATER_DRAGON.get(), WaterDragonRenderer::new);
        event.registerEntityRenderer(GaldeTra.WATER_FORMATION_WALL.get(), WaterFormationWallRenderer::new);
        event.registerEntityRenderer(GaldeTra.WHITE_SNAKE_SAGE.get(), WhiteSnakeSageRenderer::new);
        event.registerEntityRenderer(GaldeTra.WHITE_ZETSU.get(), WhiteZetsuRenderer::new);
        event.registerEntityRenderer(GaldeTra.WIND_DRAGON.get(), WindDragonRenderer::new);
        event.registerEntityRenderer(GaldeTra.WITHER_STORM_HUSK.get(), WitherStormHuskRenderer::new);
        event.registerEntityRenderer(GaldeTra.WOOD_DRAGON.get(), WoodDragonRenderer::new);
        event.registerEntityRenderer(GaldeTra.ZABUZA.get(), NoopRenderer::new);
        // Each value of GaldeTra.ASSASSINS is an entity type holder. All of them get the same
        // AssassinRenderer, and the map's keys play no part here.
        GaldeTra.ASSASSINS.values().forEach(type -> event.registerEntityRenderer(type.get(), AssassinRenderer::new));
        // Each Uchiha boss type gets its own UchihaBossRenderer built with the profile it is
        // registered under. The lambda captures profile, so each factory stays tied to its own map
        // entry.
        UchihaBosses.TYPES.forEach((profile, type) ->
                event.registerEntityRenderer(type.get(), context -> new UchihaBossRenderer(context, profile)));
        VillainBosses.TYPES.forEach((profile, type) -> {
            // ISSHIKI and KINSHIKI have their own renderer classes, and every other villain
            // profile falls through to a VillainBossRenderer built with that profile. The target
            // type EntityRendererProvider<VillainBossEntity> lets the two constructor references
            // and the lambda share one variable.
            EntityRendererProvider<VillainBossEntity> renderer = profile == VillainBosses.Profile.ISSHIKI ? IsshikiRenderer::new
                    : profile == VillainBosses.Profile.KINSHIKI ? KinshikiRenderer::new
                    : context -> new VillainBossRenderer(context, profile);
            // registerEntityRenderer runs once per profile with whichever factory was chosen
            // above.
            event.registerEntityRenderer(type.get(), renderer);
        });
    }

    /**
     * Model layer definitions must be registered before models bake them. Without this handler, a
     * renderer baking SummonedToadModel.LAYER or FemaleBodyLayer.MODEL_LAYER would find no
     * definition.
     */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // createBodyLayer is passed as a supplier, so the definition is built when Forge asks for
        // it, not at this call.
        event.registerLayerDefinition(SummonedToadModel.LAYER, SummonedToadModel::createBodyLayer);
        event.registerLayerDefinition(FemaleBodyLayer.MODEL_LAYER, FemaleBodyLayer::createBodyLayer);
    }

    /**
     * registerSpriteSet links a particle type to the sprites listed in its particle JSON and
     * builds the provider from them, while registerSpecial takes a finished provider with no
     * sprite set.
     */
    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // The three crimson types share one provider class and are told apart by the int passed
        // after the sprites: 0, 1 and 2.
        event.registerSpriteSet(GaldeTra.CRIMSON_FLAME.get(), sprites -> new CrimsonChakraParticle.Provider(sprites, 0));
        event.registerSpriteSet(GaldeTra.CRIMSON_TRAIL.get(), sprites -> new CrimsonChakraParticle.Provider(sprites, 1));
        event.registerSpriteSet(GaldeTra.FUGAKU_MARK.get(), sprites -> new CrimsonChakraParticle.Provider(sprites, 2));
        // FugakuEffectParticles is created right here as a single provider instance, unlike the
        // sprite-set factories around it, which run once their sprites are ready.
        event.registerSpecial(GaldeTra.FUGAKU_EFFECT.get(), new FugakuEffectParticles());
        // BLACK_FLAME and GREEN_INK use the four-argument ChakraMistParticle.Provider with a hex
        // int and false, while the tenseigan mist below uses the three-argument form.
        event.registerSpriteSet(GaldeTra.BLACK_FLAME.get(), sprites -> new ChakraMistParticle.Provider(sprites, 0x16121C, false));
        event.registerSpriteSet(GaldeTra.GREEN_INK.get(), sprites -> new ChakraMistParticle.Provider(sprites, 0x2F7D3A, false));
        // Only the tenseigan entry of CHAKRA_MIST, fetched by its key, is bound here.
        event.registerSpriteSet(GaldeTra.CHAKRA_MIST.get("tenseigan").get(), sprites -> new ChakraMistParticle.Provider(sprites, 0x9FE3FF));
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        // When EmoteWheel.ENABLED is false the mapping is never registered, so it does not appear
        // among the game's key bindings.
        if (EmoteWheel.ENABLED) event.register(EmoteWheel.OPEN);
    }

    /**
     * This runs after registries are filled, so the items resolve with get(). Curios renderers are
     * registered per item: the perfect and full Susanoo armor share PerfectSusanooCurioRenderer,
     * and the Rinne Sharingan has its own.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        CuriosRendererRegistry.register(GaldeTra.RINNE_SHARINGAN.get(), RinneSharinganCurioRenderer::new);
        CuriosRendererRegistry.register(GaldeTra.PERFECT_SUSANOO_ARMOR.get(), PerfectSusanooCurioRenderer::new);
        CuriosRendererRegistry.register(GaldeTra.FULL_SUSANOO_ARMOR.get(), PerfectSusanooCurioRenderer::new);
        // The last two calls hand off to SusanooColoredLights and JutsuSurfaceRenderType for their
        // own setup, once per client start.
        SusanooColoredLights.register();
        JutsuSurfaceRenderType.registerPalladiumAura();
    }
}
