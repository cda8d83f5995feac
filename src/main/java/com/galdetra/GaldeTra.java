/*
 * Creates Forge deferred registers for the mod's items, entity types, effects, blocks, particles,
 * world-gen pieces and creative tab, and fills them as the class initialises. Static fields run in
 * textual order: the registers and the ATTRIBUTES map come first, then each entity field goes
 * through living() or ENTITIES.register, then the effects, items, blocks, particles, structures
 * and the tab, and finally the static block adds entries that no field keeps. The constructor
 * attaches every register and listener to the mod event bus and registers the configs. When the
 * attribute-creation event fires, attributes() gives each living type its factory, with
 * CharacterBalance applied.
 */
package com.galdetra;

import com.galdetra.client.BingoBookPages;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.threetag.palladium.accessory.DefaultAccessory;

/**
 * The mod's start: every registry object the other files read as GaldeTra.X, the registers that hold
 * them, and the setup the other files leave to the start (their registers, network channels, configs,
 * Palladium property, creative tabs and entity attributes).
 */
@Mod(GaldeTra.MODID)
public final class GaldeTra {
    /**
     * MODID is the namespace of every register below and the prefix of the extra config file
     * names, and creativeItems filters the item registry by it. Config's event-bus subscriber
     * repeats the literal "galdetra", so changing the value here would leave that subscriber on
     * the old id.
     */
    public static final String MODID = "galdetra";

    /**
     * ITEMS is public and is handed to MangekyoEyes, AdditionalMaterialWeapons, UchihaBosses and
     * VillainBosses, so the items they create share this register. The constructor's loop attaches
     * it to the bus. Entries are queued while the class initialises, before that loop runs.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    /**
     * ENTITIES holds every entity type, living or not. living() writes here and into ATTRIBUTES
     * together, while projectiles and constructs call register directly. The static block also
     * passes this register to UchihaBosses and VillainBosses.
     */
    static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MODID);
    static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MODID);
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, MODID);
    static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES, MODID);
    static final DeferredRegister<WorldCarver<?>> CARVERS = DeferredRegister.create(ForgeRegistries.WORLD_CARVERS, MODID);
    /**
     * These three registers are built from vanilla Registries keys instead of a ForgeRegistries
     * object. They still go through the constructor's attach loop, and a register left out of that
     * loop would never hand its entries to the game.
     */
    static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES = DeferredRegister.create(Registries.f_256938_, MODID);
    static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES = DeferredRegister.create(Registries.f_256786_, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, MODID);

    /** Every living type and its attribute factory, for the EntityAttributeCreationEvent handler. */
    private static final Map<RegistryObject<? extends EntityType<? extends LivingEntity>>, Supplier<AttributeSupplier.Builder>> ATTRIBUTES = new LinkedHashMap<>();
    /** Summoning scroll colours (background, highlight) of friendly characters and of hostile ones. */
    private static final int[] FRIENDLY = {0x2E5A9E, 0xF2A93B}, HOSTILE = {0x222027, 0xA62027};

    // Entity types: characters, bosses, beasts, summons, clones, jutsu constructs and projectiles.
    public static final RegistryObject<EntityType<AdultNarutoEntity>> ADULT_NARUTO = living("adult_naruto", () -> EntityType.Builder.<AdultNarutoEntity>m_20704_(AdultNarutoEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("adult_naruto"),
            () -> AdultNarutoEntity.createAttributes(), FRIENDLY);
    /**
     * Like every living(…, colors) call, this registers the type, adds its attribute factory to
     * ATTRIBUTES and queues an "adult_sakura_spawn_egg" summoning scroll with the FRIENDLY
     * colours. The call relies on field order: ATTRIBUTES and FRIENDLY are declared above, so they
     * are already set when this initialiser runs. If they were declared below, ATTRIBUTES would
     * still be null and the first put in living() would throw during class initialisation.
     */
    public static final RegistryObject<EntityType<AdultSakuraEntity>> ADULT_SAKURA = living("adult_sakura", () -> EntityType.Builder.<AdultSakuraEntity>m_20704_(AdultSakuraEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("adult_sakura"),
            () -> TsunadeEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<AdultSasukeEntity>> ADULT_SASUKE = living("adult_sasuke", () -> EntityType.Builder.<AdultSasukeEntity>m_20704_(AdultSasukeEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("adult_sasuke"),
            () -> AdultSasukeEntity.createAttributes(), FRIENDLY);
    /**
     * This type is registered with ENTITIES.register directly, so it gets neither an ATTRIBUTES
     * entry nor a summoning scroll; living() only accepts LivingEntity types. Like the other
     * projectile-style types, it adds m_20717_(10) to the builder chain, which the character types
     * leave out.
     */
    public static final RegistryObject<EntityType<AirPalmEntity>> AIR_PALM = ENTITIES.register("air_palm", () -> EntityType.Builder.<AirPalmEntity>m_20704_(AirPalmEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("air_palm"));
    public static final RegistryObject<EntityType<AnimalPathBirdEntity>> ANIMAL_PATH_BIRD = ENTITIES.register("animal_path_bird", () -> EntityType.Builder.<AnimalPathBirdEntity>m_20704_(AnimalPathBirdEntity::new, MobCategory.MISC).m_20699_(2.0F, 1.5F).m_20702_(10).m_20712_("animal_path_bird"));
    public static final RegistryObject<EntityType<AnimalPathChameleonEntity>> ANIMAL_PATH_CHAMELEON = ENTITIES.register("animal_path_chameleon", () -> EntityType.Builder.<AnimalPathChameleonEntity>m_20704_(AnimalPathChameleonEntity::new, MobCategory.MISC).m_20699_(1.5F, 1.2F).m_20702_(10).m_20712_("animal_path_chameleon"));
    /**
     * This is the three-argument living() form: the type gets its attribute factory but no
     * summoning scroll. The other summons, clones and beasts that pass no colour pair work the
     * same way.
     */
    public static final RegistryObject<EntityType<AnimalPathDogEntity>> ANIMAL_PATH_DOG = living("animal_path_dog", () -> EntityType.Builder.<AnimalPathDogEntity>m_20704_(AnimalPathDogEntity::new, MobCategory.CREATURE).m_20699_(1.2F, 1.4F).m_20702_(10).m_20712_("animal_path_dog"),
            () -> AnimalPathDogEntity.createAttributes());
    public static final RegistryObject<EntityType<AnimalPathOxEntity>> ANIMAL_PATH_OX = ENTITIES.register("animal_path_ox", () -> EntityType.Builder.<AnimalPathOxEntity>m_20704_(AnimalPathOxEntity::new, MobCategory.MISC).m_20699_(2.4F, 2.6F).m_20702_(10).m_20712_("animal_path_ox"));
    public static final RegistryObject<EntityType<AnimalPathPandaEntity>> ANIMAL_PATH_PANDA = ENTITIES.register("animal_path_panda", () -> EntityType.Builder.<AnimalPathPandaEntity>m_20704_(AnimalPathPandaEntity::new, MobCategory.MISC).m_20699_(3.0F, 3.6F).m_20702_(10).m_20712_("animal_path_panda"));
    public static final RegistryObject<EntityType<AnimeFireballEntity>> ANIME_FIREBALL = ENTITIES.register("anime_fireball", () -> EntityType.Builder.<AnimeFireballEntity>m_20704_(AnimeFireballEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("anime_fireball"));
    /**
     * Both size values for the builder come from GiantSummonSize.Summon.AODA's width() and
     * height(). They are read when the supplier runs at registration, so editing that enum changes
     * this type, as it does for GAMABUNTA, MANDA, KATSUYU and the legacy toad. The attributes come
     * from SummonedSnakeEntity, which SUMMONED_SNAKE also uses.
     */
    public static final RegistryObject<EntityType<AodaEntity>> AODA = living("aoda", () -> EntityType.Builder.<AodaEntity>m_20704_(AodaEntity::new, MobCategory.CREATURE).m_20699_(GiantSummonSize.Summon.AODA.width(), GiantSummonSize.Summon.AODA.height()).m_20702_(16).m_20712_("aoda"),
            () -> SummonedSnakeEntity.createAttributes());
    public static final RegistryObject<EntityType<BlackZetsuEntity>> BLACK_ZETSU = living("black_zetsu", () -> EntityType.Builder.<BlackZetsuEntity>m_20704_(BlackZetsuEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("black_zetsu"),
            () -> BlackZetsuEntity.createAttributes(), HOSTILE);
    /**
     * CanonJutsuProjectileEntity is also registered as SHURIKEN_SHADOW_COPY, so these are two
     * entity types built by one constructor. Code that must tell them apart has to compare the
     * EntityType, not the Java class.
     */
    public static final RegistryObject<EntityType<CanonJutsuProjectileEntity>> CANON_JUTSU_PROJECTILE = ENTITIES.register("canon_jutsu_projectile", () -> EntityType.Builder.<CanonJutsuProjectileEntity>m_20704_(CanonJutsuProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("canon_jutsu_projectile"));
    public static final RegistryObject<EntityType<CaveSnakeEntity>> CAVE_SNAKE = living("cave_snake", () -> EntityType.Builder.<CaveSnakeEntity>m_20704_(CaveSnakeEntity::new, MobCategory.CREATURE).m_20699_(1.0F, 0.8F).m_20702_(10).m_20712_("cave_snake"),
            () -> CaveSnakeEntity.createAttributes());
    public static final RegistryObject<EntityType<ChakraArrowEntity>> CHAKRA_ARROW = ENTITIES.register("chakra_arrow", () -> EntityType.Builder.<ChakraArrowEntity>m_20704_(ChakraArrowEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("chakra_arrow"));
    /**
     * This MISC-category living type takes its attributes from vanilla LivingEntity.m_21183_()
     * rather than from a factory of its own. It still passes through CharacterBalance in
     * attributes() under its own id.
     */
    public static final RegistryObject<EntityType<ChibakuTenseiCoreEntity>> CHIBAKU_TENSEI_CORE = living("chibaku_tensei_core", () -> EntityType.Builder.<ChibakuTenseiCoreEntity>m_20704_(ChibakuTenseiCoreEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(10).m_20712_("chibaku_tensei_core"),
            () -> LivingEntity.m_21183_());
    /**
     * The 6.0F by 8.0F bodies, like this one, and the GiantSummonSize types give m_20702_ the
     * value 16, where the human-sized 0.6F by 1.8F characters give 10.
     */
    public static final RegistryObject<EntityType<ChomeiEntity>> CHOMEI = living("chomei", () -> EntityType.Builder.<ChomeiEntity>m_20704_(ChomeiEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("chomei"),
            () -> ChomeiEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<DeidaraEntity>> DEIDARA = living("deidara", () -> EntityType.Builder.<DeidaraEntity>m_20704_(DeidaraEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("deidara"),
            () -> DeidaraEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<DragonBlazeDragonEntity>> DRAGON_BLAZE_DRAGON = ENTITIES.register("dragon_blaze_dragon", () -> EntityType.Builder.<DragonBlazeDragonEntity>m_20704_(DragonBlazeDragonEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("dragon_blaze_dragon"));
    /**
     * This is a second entity type on AnimeFireballEntity, beside ANIME_FIREBALL. Both pass the
     * same builder values, so only the registry id separates them.
     */
    public static final RegistryObject<EntityType<AnimeFireballEntity>> DRAGON_FIREBALL = ENTITIES.register("dragon_fireball", () -> EntityType.Builder.<AnimeFireballEntity>m_20704_(AnimeFireballEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("dragon_fireball"));
    public static final RegistryObject<EntityType<EarthDragonBulletEntity>> EARTH_DRAGON_BULLET = ENTITIES.register("earth_dragon_bullet", () -> EntityType.Builder.<EarthDragonBulletEntity>m_20704_(EarthDragonBulletEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("earth_dragon_bullet"));
    public static final RegistryObject<EntityType<EarthDragonChargeEntity>> EARTH_DRAGON_CHARGE = ENTITIES.register("earth_dragon_charge", () -> EntityType.Builder.<EarthDragonChargeEntity>m_20704_(EarthDragonChargeEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("earth_dragon_charge"));
    public static final RegistryObject<EntityType<EarthDragonHeadEntity>> EARTH_DRAGON_HEAD = ENTITIES.register("earth_dragon_head", () -> EntityType.Builder.<EarthDragonHeadEntity>m_20704_(EarthDragonHeadEntity::new, MobCategory.MISC).m_20699_(2.0F, 2.0F).m_20702_(10).m_20712_("earth_dragon_head"));
    public static final RegistryObject<EntityType<ExpandedJutsuProjectile>> EXPANDED_JUTSU_PROJECTILE = ENTITIES.register("expanded_jutsu_projectile", () -> EntityType.Builder.<ExpandedJutsuProjectile>m_20704_(ExpandedJutsuProjectile::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("expanded_jutsu_projectile"));
    public static final RegistryObject<EntityType<FireDragonEntity>> FIRE_DRAGON = ENTITIES.register("fire_dragon", () -> EntityType.Builder.<FireDragonEntity>m_20704_(FireDragonEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("fire_dragon"));
    public static final RegistryObject<EntityType<FlyingRaijinKunaiEntity>> FLYING_RAIJIN_KUNAI = ENTITIES.register("flying_raijin_kunai", () -> EntityType.Builder.<FlyingRaijinKunaiEntity>m_20704_(FlyingRaijinKunaiEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10).m_20712_("flying_raijin_kunai"));
    /**
     * Friendly Sasuke borrows KakashiEntity's attribute factory. attributes() calls each supplier
     * separately, so KAKASHI and this type get separate builders, and CharacterBalance can still
     * set them apart by id.
     */
    public static final RegistryObject<EntityType<FriendlySasukeEntity>> FRIENDLY_SASUKE = living("friendly_sasuke", () -> EntityType.Builder.<FriendlySasukeEntity>m_20704_(FriendlySasukeEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("friendly_sasuke"),
            () -> KakashiEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<GaaraEntity>> GAARA = living("gaara", () -> EntityType.Builder.<GaaraEntity>m_20704_(GaaraEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("gaara"),
            () -> GaaraEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<GamabuntaEntity>> GAMABUNTA = living("gamabunta", () -> EntityType.Builder.<GamabuntaEntity>m_20704_(GamabuntaEntity::new, MobCategory.CREATURE).m_20699_(GiantSummonSize.Summon.GAMABUNTA.width(), GiantSummonSize.Summon.GAMABUNTA.height()).m_20702_(16).m_20712_("gamabunta"),
            () -> SummonedToadEntity.createAttributes());
    public static final RegistryObject<EntityType<GamakichiEntity>> GAMAKICHI = living("gamakichi", () -> EntityType.Builder.<GamakichiEntity>m_20704_(GamakichiEntity::new, MobCategory.CREATURE).m_20699_(1.4F, 1.4F).m_20702_(10).m_20712_("gamakichi"),
            () -> SummonedToadEntity.createAttributes());
    public static final RegistryObject<EntityType<GamamaruEntity>> GAMAMARU = living("gamamaru", () -> EntityType.Builder.<GamamaruEntity>m_20704_(GamamaruEntity::new, MobCategory.CREATURE).m_20699_(3.0F, 3.0F).m_20702_(10).m_20712_("gamamaru"),
            () -> GamamaruEntity.createAttributes());
    public static final RegistryObject<EntityType<GedoMazoEntity>> GEDO_MAZO = living("gedo_mazo", () -> EntityType.Builder.<GedoMazoEntity>m_20704_(GedoMazoEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("gedo_mazo"),
            () -> GedoMazoEntity.createAttributes(), HOSTILE);
    /**
     * KatsuyuEntity backs three types that differ by size and by the value given to
     * KatsuyuEntity.attributes: 400.0 here, 600.0 for KATSUYU and 60.0 for SUMMONED_SLUG. This one
     * takes its size pair from GiantSummonSize.Summon.KATSUYU.
     */
    public static final RegistryObject<EntityType<KatsuyuEntity>> GIANT_SUMMONED_SLUG = living("giant_summoned_slug", () -> EntityType.Builder.<KatsuyuEntity>m_20704_(KatsuyuEntity::new, MobCategory.CREATURE).m_20699_(GiantSummonSize.Summon.KATSUYU.width(), GiantSummonSize.Summon.KATSUYU.height()).m_20702_(16).m_20712_("giant_summoned_slug"),
            () -> KatsuyuEntity.attributes(400.0));
    /**
     * MandaEntity backs this type and SUMMONED_SNAKE. This one uses
     * SummonedSnakeEntity.createGiantAttributes and the MANDA size pair; the small one uses
     * createAttributes and 0.8F by 0.6F.
     */
    public static final RegistryObject<EntityType<MandaEntity>> GIANT_SUMMONED_SNAKE = living("giant_summoned_snake", () -> EntityType.Builder.<MandaEntity>m_20704_(MandaEntity::new, MobCategory.CREATURE).m_20699_(GiantSummonSize.Summon.MANDA.width(), GiantSummonSize.Summon.MANDA.height()).m_20702_(16).m_20712_("giant_summoned_snake"),
            () -> SummonedSnakeEntity.createGiantAttributes());
    /**
     * This type uses the LEGACY_TOAD size pair and SummonedToadEntity.createGiantAttributes.
     * SUMMONED_TOAD shares the class but uses createAttributes, and GAMABUNTA and GAMAKICHI use
     * that same plain createAttributes with classes of their own.
     */
    public static final RegistryObject<EntityType<SummonedToadEntity>> GIANT_SUMMONED_TOAD = living("giant_summoned_toad", () -> EntityType.Builder.<SummonedToadEntity>m_20704_(SummonedToadEntity::new, MobCategory.CREATURE).m_20699_(GiantSummonSize.Summon.LEGACY_TOAD.width(), GiantSummonSize.Summon.LEGACY_TOAD.height()).m_20702_(16).m_20712_("giant_summoned_toad"),
            () -> SummonedToadEntity.createGiantAttributes());
    public static final RegistryObject<EntityType<GodTreeEntity>> GOD_TREE = ENTITIES.register("god_tree", () -> EntityType.Builder.<GodTreeEntity>m_20704_(GodTreeEntity::new, MobCategory.MISC).m_20699_(6.0F, 16.0F).m_20702_(10).m_20712_("god_tree"));
    /**
     * The root goes through living() with GodTreeRootEntity's own factory, so it has an ATTRIBUTES
     * entry and is balanced by id in attributes().
     */
    public static final RegistryObject<EntityType<GodTreeRootEntity>> GOD_TREE_ROOT = living("god_tree_root", () -> EntityType.Builder.<GodTreeRootEntity>m_20704_(GodTreeRootEntity::new, MobCategory.MISC).m_20699_(1.2F, 3.0F).m_20702_(10).m_20712_("god_tree_root"),
            () -> GodTreeRootEntity.createAttributes());
    public static final RegistryObject<EntityType<GyukiEntity>> GYUKI = living("gyuki", () -> EntityType.Builder.<GyukiEntity>m_20704_(GyukiEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("gyuki"),
            () -> GyukiEntity.createAttributes(), HOSTILE);
    /**
     * OtsutsukiBossEntity.attributes serves both HAJIME and KAGUYA, while MOMOSHIKI and URASHIKI
     * call factories on their own classes.
     */
    public static final RegistryObject<EntityType<HajimeEntity>> HAJIME = living("hajime", () -> EntityType.Builder.<HajimeEntity>m_20704_(HajimeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("hajime"),
            () -> OtsutsukiBossEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<HakuEntity>> HAKU = living("haku", () -> EntityType.Builder.<HakuEntity>m_20704_(HakuEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("haku"),
            () -> HakuEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<HanabiEntity>> HANABI = living("hanabi", () -> EntityType.Builder.<HanabiEntity>m_20704_(HanabiEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("hanabi"),
            () -> HanabiEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<HashiramaEntity>> HASHIRAMA = living("hashirama", () -> EntityType.Builder.<HashiramaEntity>m_20704_(HashiramaEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("hashirama"),
            () -> HashiramaEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<HidanEntity>> HIDAN = living("hidan", () -> EntityType.Builder.<HidanEntity>m_20704_(HidanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("hidan"),
            () -> HidanEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<HinataEntity>> HINATA = living("hinata", () -> EntityType.Builder.<HinataEntity>m_20704_(HinataEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("hinata"),
            () -> HinataEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<HiruzenEntity>> HIRUZEN = living("hiruzen", () -> EntityType.Builder.<HiruzenEntity>m_20704_(HiruzenEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("hiruzen"),
            () -> HiruzenEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<IceGroundSpikeEntity>> ICE_GROUND_SPIKE = ENTITIES.register("ice_ground_spike", () -> EntityType.Builder.<IceGroundSpikeEntity>m_20704_(IceGroundSpikeEntity::new, MobCategory.MISC).m_20699_(0.8F, 1.5F).m_20702_(4).m_20717_(10).m_20712_("ice_ground_spike"));
    public static final RegistryObject<EntityType<IceShardEntity>> ICE_SHARD = ENTITIES.register("ice_shard", () -> EntityType.Builder.<IceShardEntity>m_20704_(IceShardEntity::new, MobCategory.MISC).m_20699_(0.3F, 0.3F).m_20702_(4).m_20717_(10).m_20712_("ice_shard"));
    public static final RegistryObject<EntityType<InnerSpiritEntity>> INNER_SPIRIT = ENTITIES.register("inner_spirit", () -> EntityType.Builder.<InnerSpiritEntity>m_20704_(InnerSpiritEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("inner_spirit"));
    public static final RegistryObject<EntityType<IsobuEntity>> ISOBU = living("isobu", () -> EntityType.Builder.<IsobuEntity>m_20704_(IsobuEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("isobu"),
            () -> IsobuEntity.createAttributes(), HOSTILE);
    /**
     * SasukeEntity.createAttributes is shared by ITACHI, MADARA, MANGEKYO_MADARA, OBITO, PAIN,
     * SASUKE and TOBI, and, through the static block, by every UchihaBosses type. Editing that
     * factory changes all of them before CharacterBalance.apply sees each one.
     */
    public static final RegistryObject<EntityType<ItachiEntity>> ITACHI = living("itachi", () -> EntityType.Builder.<ItachiEntity>m_20704_(ItachiEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("itachi"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<JiraiyaEntity>> JIRAIYA = living("jiraiya", () -> EntityType.Builder.<JiraiyaEntity>m_20704_(JiraiyaEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("jiraiya"),
            () -> JiraiyaEntity.createAttributes(), FRIENDLY);
    /**
     * KAGE_SOSEI and TECHNIQUE_CLONE reuse ShadowCloneEntity.createAttributes and the same 0.6F by
     * 1.8F values as SHADOW_CLONE, each under its own id and class.
     */
    public static final RegistryObject<EntityType<KageSoseiEntity>> KAGE_SOSEI = living("kage_sosei", () -> EntityType.Builder.<KageSoseiEntity>m_20704_(KageSoseiEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("kage_sosei"),
            () -> ShadowCloneEntity.createAttributes());
    public static final RegistryObject<EntityType<KaguyaEntity>> KAGUYA = living("kaguya", () -> EntityType.Builder.<KaguyaEntity>m_20704_(KaguyaEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("kaguya"),
            () -> OtsutsukiBossEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<KakashiEntity>> KAKASHI = living("kakashi", () -> EntityType.Builder.<KakashiEntity>m_20704_(KakashiEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("kakashi"),
            () -> KakashiEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<KakuzuEntity>> KAKUZU = living("kakuzu", () -> EntityType.Builder.<KakuzuEntity>m_20704_(KakuzuEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("kakuzu"),
            () -> KakuzuEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<KamuiPortalEntity>> KAMUI_PORTAL = ENTITIES.register("kamui_portal", () -> EntityType.Builder.<KamuiPortalEntity>m_20704_(KamuiPortalEntity::new, MobCategory.MISC).m_20699_(2.0F, 2.0F).m_20702_(10).m_20712_("kamui_portal"));
    public static final RegistryObject<EntityType<KatsuyuEntity>> KATSUYU = living("katsuyu", () -> EntityType.Builder.<KatsuyuEntity>m_20704_(KatsuyuEntity::new, MobCategory.CREATURE).m_20699_(1.4F, 1.0F).m_20702_(10).m_20712_("katsuyu"),
            () -> KatsuyuEntity.attributes(600.0));
    /**
     * Every kid type takes ChildSize.WIDTH and ChildSize.HEIGHT, so their first two builder values
     * all change together there. Attributes are still chosen per type; here they come from
     * GaaraEntity, which the GAARA type also uses.
     */
    public static final RegistryObject<EntityType<KidGaaraEntity>> KID_GAARA = living("kid_gaara", () -> EntityType.Builder.<KidGaaraEntity>m_20704_(KidGaaraEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_gaara"),
            () -> GaaraEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<KidHinataEntity>> KID_HINATA = living("kid_hinata", () -> EntityType.Builder.<KidHinataEntity>m_20704_(KidHinataEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_hinata"),
            () -> KidHinataEntity.createAttributes(), FRIENDLY);
    /**
     * RasenganNpcEntity.createAttributes is shared by KID_NARUTO and NARUTO, while ADULT_NARUTO
     * uses AdultNarutoEntity's own factory.
     */
    public static final RegistryObject<EntityType<KidNarutoEntity>> KID_NARUTO = living("kid_naruto", () -> EntityType.Builder.<KidNarutoEntity>m_20704_(KidNarutoEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_naruto"),
            () -> RasenganNpcEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<KidNejiEntity>> KID_NEJI = living("kid_neji", () -> EntityType.Builder.<KidNejiEntity>m_20704_(KidNejiEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_neji"),
            () -> KidNejiEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<KidRockLeeEntity>> KID_ROCK_LEE = living("kid_rock_lee", () -> EntityType.Builder.<KidRockLeeEntity>m_20704_(KidRockLeeEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_rock_lee"),
            () -> KidRockLeeEntity.createAttributes(), FRIENDLY);
    /**
     * TsunadeEntity.createAttributes backs TSUNADE and three Sakura types: this one, SAKURA and
     * ADULT_SAKURA. Each still gets its own CharacterBalance pass in attributes(), keyed by its
     * id.
     */
    public static final RegistryObject<EntityType<KidSakuraEntity>> KID_SAKURA = living("kid_sakura", () -> EntityType.Builder.<KidSakuraEntity>m_20704_(KidSakuraEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_sakura"),
            () -> TsunadeEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<KidSasukeEntity>> KID_SASUKE = living("kid_sasuke", () -> EntityType.Builder.<KidSasukeEntity>m_20704_(KidSasukeEntity::new, MobCategory.CREATURE).m_20699_(ChildSize.WIDTH, ChildSize.HEIGHT).m_20702_(10).m_20712_("kid_sasuke"),
            () -> KidSasukeEntity.createAttributes(), FRIENDLY);
    /**
     * This CREATURE type is registered without colours, so no summoning scroll item is made for
     * it.
     */
    public static final RegistryObject<EntityType<KingOfHellEntity>> KING_OF_HELL = living("king_of_hell", () -> EntityType.Builder.<KingOfHellEntity>m_20704_(KingOfHellEntity::new, MobCategory.CREATURE).m_20699_(2.0F, 3.5F).m_20702_(10).m_20712_("king_of_hell"),
            () -> KingOfHellEntity.createAttributes());
    public static final RegistryObject<EntityType<KisameEntity>> KISAME = living("kisame", () -> EntityType.Builder.<KisameEntity>m_20704_(KisameEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("kisame"),
            () -> KisameEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<KokuoEntity>> KOKUO = living("kokuo", () -> EntityType.Builder.<KokuoEntity>m_20704_(KokuoEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("kokuo"),
            () -> KokuoEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<KonanEntity>> KONAN = living("konan", () -> EntityType.Builder.<KonanEntity>m_20704_(KonanEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("konan"),
            () -> KonanEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<KuramaEntity>> KURAMA = living("kurama", () -> EntityType.Builder.<KuramaEntity>m_20704_(KuramaEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("kurama"),
            () -> KuramaEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<LightningDragonEntity>> LIGHTNING_DRAGON = ENTITIES.register("lightning_dragon", () -> EntityType.Builder.<LightningDragonEntity>m_20704_(LightningDragonEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("lightning_dragon"));
    public static final RegistryObject<EntityType<MadaraEntity>> MADARA = living("madara", () -> EntityType.Builder.<MadaraEntity>m_20704_(MadaraEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("madara"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    /**
     * MISC-category living types such as this one still need their ATTRIBUTES entry, because
     * attributes() is the only place in this class where their factories reach the creation event.
     */
    public static final RegistryObject<EntityType<MadaraLimboEntity>> MADARA_LIMBO = living("madara_limbo", () -> EntityType.Builder.<MadaraLimboEntity>m_20704_(MadaraLimboEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("madara_limbo"),
            () -> MadaraLimboEntity.attributes());
    public static final RegistryObject<EntityType<MangekyoMadaraEntity>> MANGEKYO_MADARA = living("mangekyo_madara", () -> EntityType.Builder.<MangekyoMadaraEntity>m_20704_(MangekyoMadaraEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("mangekyo_madara"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<MatatabiEntity>> MATATABI = living("matatabi", () -> EntityType.Builder.<MatatabiEntity>m_20704_(MatatabiEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("matatabi"),
            () -> MatatabiEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<MeiTerumiEntity>> MEI_TERUMI = living("mei_terumi", () -> EntityType.Builder.<MeiTerumiEntity>m_20704_(MeiTerumiEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("mei_terumi"),
            () -> TobiramaEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<MightGuyEntity>> MIGHT_GUY = living("might_guy", () -> EntityType.Builder.<MightGuyEntity>m_20704_(MightGuyEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("might_guy"),
            () -> RockLeeEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<MinatoEntity>> MINATO = living("minato", () -> EntityType.Builder.<MinatoEntity>m_20704_(MinatoEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("minato"),
            () -> MinatoEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<MiniHealingCrystalEntity>> MINI_HEALING_CRYSTAL = ENTITIES.register("mini_healing_crystal", () -> EntityType.Builder.<MiniHealingCrystalEntity>m_20704_(MiniHealingCrystalEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(10).m_20712_("mini_healing_crystal"));
    public static final RegistryObject<EntityType<MomoshikiEntity>> MOMOSHIKI = living("momoshiki", () -> EntityType.Builder.<MomoshikiEntity>m_20704_(MomoshikiEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("momoshiki"),
            () -> MomoshikiEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<MyobokuToadEntity>> MYOBOKU_TOAD = living("myoboku_toad", () -> EntityType.Builder.<MyobokuToadEntity>m_20704_(MyobokuToadEntity::new, MobCategory.CREATURE).m_20699_(1.2F, 1.2F).m_20702_(10).m_20712_("myoboku_toad"),
            () -> MyobokuToadEntity.createAttributes());
    public static final RegistryObject<EntityType<NarutoEntity>> NARUTO = living("naruto", () -> EntityType.Builder.<NarutoEntity>m_20704_(NarutoEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("naruto"),
            () -> RasenganNpcEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<NejiEntity>> NEJI = living("neji", () -> EntityType.Builder.<NejiEntity>m_20704_(NejiEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("neji"),
            () -> NejiEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<ObitoEntity>> OBITO = living("obito", () -> EntityType.Builder.<ObitoEntity>m_20704_(ObitoEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("obito"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<OhirumeSphereEntity>> OHIRUME_SPHERE = ENTITIES.register("ohirume_sphere", () -> EntityType.Builder.<OhirumeSphereEntity>m_20704_(OhirumeSphereEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(10).m_20712_("ohirume_sphere"));
    public static final RegistryObject<EntityType<OrochimaruEntity>> OROCHIMARU = living("orochimaru", () -> EntityType.Builder.<OrochimaruEntity>m_20704_(OrochimaruEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("orochimaru"),
            () -> OrochimaruEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<PainEntity>> PAIN = living("pain", () -> EntityType.Builder.<PainEntity>m_20704_(PainEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("pain"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<RaiChakraBombEntity>> RAI_CHAKRA_BOMB = ENTITIES.register("rai_chakra_bomb", () -> EntityType.Builder.<RaiChakraBombEntity>m_20704_(RaiChakraBombEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("rai_chakra_bomb"));
    public static final RegistryObject<EntityType<RaiChakraWeaponEntity>> RAI_CHAKRA_WEAPON = ENTITIES.register("rai_chakra_weapon", () -> EntityType.Builder.<RaiChakraWeaponEntity>m_20704_(RaiChakraWeaponEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("rai_chakra_weapon"));
    public static final RegistryObject<EntityType<RasenshurikenEntity>> RASENSHURIKEN = ENTITIES.register("rasenshuriken", () -> EntityType.Builder.<RasenshurikenEntity>m_20704_(RasenshurikenEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("rasenshuriken"));
    public static final RegistryObject<EntityType<RashomonGateEntity>> RASHOMON_GATE_ENTITY = ENTITIES.register("rashomon_gate_entity", () -> EntityType.Builder.<RashomonGateEntity>m_20704_(RashomonGateEntity::new, MobCategory.MISC).m_20699_(4.0F, 5.0F).m_20702_(10).m_20712_("rashomon_gate_entity"));
    public static final RegistryObject<EntityType<RinneganSasukeEntity>> RINNEGAN_SASUKE = living("rinnegan_sasuke", () -> EntityType.Builder.<RinneganSasukeEntity>m_20704_(RinneganSasukeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("rinnegan_sasuke"),
            () -> RinneganSasukeEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<RockLeeEntity>> ROCK_LEE = living("rock_lee", () -> EntityType.Builder.<RockLeeEntity>m_20704_(RockLeeEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("rock_lee"),
            () -> RockLeeEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<SaikenEntity>> SAIKEN = living("saiken", () -> EntityType.Builder.<SaikenEntity>m_20704_(SaikenEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("saiken"),
            () -> SaikenEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<SakuraEntity>> SAKURA = living("sakura", () -> EntityType.Builder.<SakuraEntity>m_20704_(SakuraEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("sakura"),
            () -> TsunadeEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<SandBoardEntity>> SAND_BOARD = ENTITIES.register("sand_board", () -> EntityType.Builder.<SandBoardEntity>m_20704_(SandBoardEntity::new, MobCategory.MISC).m_20699_(1.6F, 0.25F).m_20702_(10).m_20712_("sand_board"));
    public static final RegistryObject<EntityType<SasoriEntity>> SASORI = living("sasori", () -> EntityType.Builder.<SasoriEntity>m_20704_(SasoriEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("sasori"),
            () -> SasoriEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<SasukeEntity>> SASUKE = living("sasuke", () -> EntityType.Builder.<SasukeEntity>m_20704_(SasukeEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("sasuke"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<ShadowCloneEntity>> SHADOW_CLONE = living("shadow_clone", () -> EntityType.Builder.<ShadowCloneEntity>m_20704_(ShadowCloneEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("shadow_clone"),
            () -> ShadowCloneEntity.createAttributes());
    public static final RegistryObject<EntityType<ShinobiEntity>> SHINOBI = living("shinobi", () -> EntityType.Builder.<ShinobiEntity>m_20704_(ShinobiEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("shinobi"),
            () -> ShinobiEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<ShukakuEntity>> SHUKAKU = living("shukaku", () -> EntityType.Builder.<ShukakuEntity>m_20704_(ShukakuEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("shukaku"),
            () -> ShukakuEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<ShurikenEntity>> SHURIKEN_PROJECTILE = ENTITIES.register("shuriken_projectile", () -> EntityType.Builder.<ShurikenEntity>m_20704_(ShurikenEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10).m_20712_("shuriken_projectile"));
    public static final RegistryObject<EntityType<CanonJutsuProjectileEntity>> SHURIKEN_SHADOW_COPY = ENTITIES.register("shuriken_shadow_copy", () -> EntityType.Builder.<CanonJutsuProjectileEntity>m_20704_(CanonJutsuProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("shuriken_shadow_copy"));
    public static final RegistryObject<EntityType<SnakeTechniqueEntity>> SNAKE_TECHNIQUE = ENTITIES.register("snake_technique", () -> EntityType.Builder.<SnakeTechniqueEntity>m_20704_(SnakeTechniqueEntity::new, MobCategory.MISC).m_20699_(0.6F, 0.6F).m_20702_(10).m_20712_("snake_technique"));
    public static final RegistryObject<EntityType<SonGokuEntity>> SON_GOKU = living("son_goku", () -> EntityType.Builder.<SonGokuEntity>m_20704_(SonGokuEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("son_goku"),
            () -> SonGokuEntity.createAttributes(), HOSTILE);
    /**
     * This type's factory is vanilla Monster.m_33035_(), and with no colour pair it gets no
     * scroll.
     */
    public static final RegistryObject<EntityType<SpiritFamiliarEntity>> SPIRIT_FAMILIAR = living("spirit_familiar", () -> EntityType.Builder.<SpiritFamiliarEntity>m_20704_(SpiritFamiliarEntity::new, MobCategory.MISC).m_20699_(0.4F, 0.8F).m_20702_(10).m_20712_("spirit_familiar"),
            () -> Monster.m_33035_());
    public static final RegistryObject<EntityType<KatsuyuEntity>> SUMMONED_SLUG = living("summoned_slug", () -> EntityType.Builder.<KatsuyuEntity>m_20704_(KatsuyuEntity::new, MobCategory.CREATURE).m_20699_(0.8F, 0.6F).m_20702_(10).m_20712_("summoned_slug"),
            () -> KatsuyuEntity.attributes(60.0));
    public static final RegistryObject<EntityType<MandaEntity>> SUMMONED_SNAKE = living("summoned_snake", () -> EntityType.Builder.<MandaEntity>m_20704_(MandaEntity::new, MobCategory.CREATURE).m_20699_(0.8F, 0.6F).m_20702_(10).m_20712_("summoned_snake"),
            () -> SummonedSnakeEntity.createAttributes());
    public static final RegistryObject<EntityType<SummonedToadEntity>> SUMMONED_TOAD = living("summoned_toad", () -> EntityType.Builder.<SummonedToadEntity>m_20704_(SummonedToadEntity::new, MobCategory.CREATURE).m_20699_(1.0F, 1.0F).m_20702_(10).m_20712_("summoned_toad"),
            () -> SummonedToadEntity.createAttributes());
    public static final RegistryObject<EntityType<SusanooShurikenEntity>> SUSANOO_SHURIKEN_PROJECTILE = ENTITIES.register("susanoo_shuriken_projectile", () -> EntityType.Builder.<SusanooShurikenEntity>m_20704_(SusanooShurikenEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("susanoo_shuriken_projectile"));
    public static final RegistryObject<EntityType<TechniqueCloneEntity>> TECHNIQUE_CLONE = living("technique_clone", () -> EntityType.Builder.<TechniqueCloneEntity>m_20704_(TechniqueCloneEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("technique_clone"),
            () -> ShadowCloneEntity.createAttributes());
    public static final RegistryObject<EntityType<TeenHanabiEntity>> TEEN_HANABI = living("teen_hanabi", () -> EntityType.Builder.<TeenHanabiEntity>m_20704_(TeenHanabiEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("teen_hanabi"),
            () -> HanabiEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<TenTailsColossalWeakPointEntity>> TEN_TAILS_COLOSSAL_WEAK_POINT = living("ten_tails_colossal_weak_point", () -> EntityType.Builder.<TenTailsColossalWeakPointEntity>m_20704_(TenTailsColossalWeakPointEntity::new, MobCategory.MISC).m_20699_(2.0F, 2.0F).m_20702_(10).m_20712_("ten_tails_colossal_weak_point"),
            () -> TenTailsColossalWeakPointEntity.createAttributes());
    public static final RegistryObject<EntityType<TenTailsFirstFormEntity>> TEN_TAILS_FIRST_FORM = living("ten_tails_first_form", () -> EntityType.Builder.<TenTailsFirstFormEntity>m_20704_(TenTailsFirstFormEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("ten_tails_first_form"),
            () -> TenTailsFirstFormEntity.createAttributes(), HOSTILE);
    /**
     * The three fission kinds share TenTailsFissionEntity through a lambda constructor. Each Kind
     * appears twice, in the constructor lambda and in createAttributes, and nothing ties the two
     * together: changing one without the other would give a body of one kind the attributes of
     * another.
     */
    public static final RegistryObject<EntityType<TenTailsFissionEntity>> TEN_TAILS_FISSION_BRUTE = living("ten_tails_fission_brute", () -> EntityType.Builder.<TenTailsFissionEntity>m_20704_((type, level) -> new TenTailsFissionEntity(type, level, TenTailsFissionEntity.Kind.BRUTE), MobCategory.MONSTER).m_20699_(1.4F, 2.2F).m_20702_(10).m_20712_("ten_tails_fission_brute"),
            () -> TenTailsFissionEntity.createAttributes(TenTailsFissionEntity.Kind.BRUTE));
    public static final RegistryObject<EntityType<TenTailsFissionEntity>> TEN_TAILS_FISSION_CRAWLER = living("ten_tails_fission_crawler", () -> EntityType.Builder.<TenTailsFissionEntity>m_20704_((type, level) -> new TenTailsFissionEntity(type, level, TenTailsFissionEntity.Kind.CRAWLER), MobCategory.MONSTER).m_20699_(0.9F, 0.8F).m_20702_(10).m_20712_("ten_tails_fission_crawler"),
            () -> TenTailsFissionEntity.createAttributes(TenTailsFissionEntity.Kind.CRAWLER));
    public static final RegistryObject<EntityType<TenTailsFissionEntity>> TEN_TAILS_FISSION_SPITTER = living("ten_tails_fission_spitter", () -> EntityType.Builder.<TenTailsFissionEntity>m_20704_((type, level) -> new TenTailsFissionEntity(type, level, TenTailsFissionEntity.Kind.SPITTER), MobCategory.MONSTER).m_20699_(0.8F, 1.6F).m_20702_(10).m_20712_("ten_tails_fission_spitter"),
            () -> TenTailsFissionEntity.createAttributes(TenTailsFissionEntity.Kind.SPITTER));
    public static final RegistryObject<EntityType<TenTailsMadaraEntity>> TEN_TAILS_MADARA = living("ten_tails_madara", () -> EntityType.Builder.<TenTailsMadaraEntity>m_20704_(TenTailsMadaraEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("ten_tails_madara"),
            () -> TenTailsMadaraEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<TenTailsTendrilEntity>> TEN_TAILS_TENDRIL = living("ten_tails_tendril", () -> EntityType.Builder.<TenTailsTendrilEntity>m_20704_(TenTailsTendrilEntity::new, MobCategory.MISC).m_20699_(1.0F, 4.0F).m_20702_(10).m_20712_("ten_tails_tendril"),
            () -> TenTailsTendrilEntity.createAttributes());
    public static final RegistryObject<EntityType<TobiEntity>> TOBI = living("tobi", () -> EntityType.Builder.<TobiEntity>m_20704_(TobiEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("tobi"),
            () -> SasukeEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<TobiramaEntity>> TOBIRAMA = living("tobirama", () -> EntityType.Builder.<TobiramaEntity>m_20704_(TobiramaEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("tobirama"),
            () -> TobiramaEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<TruthSeekingOrbEntity>> TRUTH_SEEKING_ORB = ENTITIES.register("truth_seeking_orb", () -> EntityType.Builder.<TruthSeekingOrbEntity>m_20704_(TruthSeekingOrbEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("truth_seeking_orb"));
    public static final RegistryObject<EntityType<TsunadeEntity>> TSUNADE = living("tsunade", () -> EntityType.Builder.<TsunadeEntity>m_20704_(TsunadeEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("tsunade"),
            () -> TsunadeEntity.createAttributes(), FRIENDLY);
    public static final RegistryObject<EntityType<UrashikiEntity>> URASHIKI = living("urashiki", () -> EntityType.Builder.<UrashikiEntity>m_20704_(UrashikiEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("urashiki"),
            () -> UrashikiEntity.attributes(), HOSTILE);
    public static final RegistryObject<EntityType<VacuumGreatSphereEntity>> VACUUM_GREAT_SPHERE = ENTITIES.register("vacuum_great_sphere", () -> EntityType.Builder.<VacuumGreatSphereEntity>m_20704_(VacuumGreatSphereEntity::new, MobCategory.MISC).m_20699_(1.5F, 1.5F).m_20702_(4).m_20717_(10).m_20712_("vacuum_great_sphere"));
    public static final RegistryObject<EntityType<VacuumWaveEntity>> VACUUM_WAVE = ENTITIES.register("vacuum_wave", () -> EntityType.Builder.<VacuumWaveEntity>m_20704_(VacuumWaveEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("vacuum_wave"));
    public static final RegistryObject<EntityType<WaterBulletEntity>> WATER_BULLET = ENTITIES.register("water_bullet", () -> EntityType.Builder.<WaterBulletEntity>m_20704_(WaterBulletEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20702_(4).m_20717_(10).m_20712_("water_bullet"));
    public static final RegistryObject<EntityType<WaterDragonEntity>> WATER_DRAGON = ENTITIES.register("water_dragon", () -> EntityType.Builder.<WaterDragonEntity>m_20704_(WaterDragonEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("water_dragon"));
    public static final RegistryObject<EntityType<WaterFormationWallEntity>> WATER_FORMATION_WALL = ENTITIES.register("water_formation_wall", () -> EntityType.Builder.<WaterFormationWallEntity>m_20704_(WaterFormationWallEntity::new, MobCategory.MISC).m_20699_(4.0F, 3.0F).m_20702_(10).m_20712_("water_formation_wall"));
    public static final RegistryObject<EntityType<WhiteSnakeSageEntity>> WHITE_SNAKE_SAGE = living("white_snake_sage", () -> EntityType.Builder.<WhiteSnakeSageEntity>m_20704_(WhiteSnakeSageEntity::new, MobCategory.CREATURE).m_20699_(3.0F, 3.0F).m_20702_(10).m_20712_("white_snake_sage"),
            () -> WhiteSnakeSageEntity.createAttributes());
    public static final RegistryObject<EntityType<WhiteZetsuEntity>> WHITE_ZETSU = living("white_zetsu", () -> EntityType.Builder.<WhiteZetsuEntity>m_20704_(WhiteZetsuEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("white_zetsu"),
            () -> WhiteZetsuEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<WindDragonEntity>> WIND_DRAGON = ENTITIES.register("wind_dragon", () -> EntityType.Builder.<WindDragonEntity>m_20704_(WindDragonEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("wind_dragon"));
    public static final RegistryObject<EntityType<WitherStormHuskEntity>> WITHER_STORM_HUSK = living("wither_storm_husk", () -> EntityType.Builder.<WitherStormHuskEntity>m_20704_(WitherStormHuskEntity::new, MobCategory.MONSTER).m_20699_(6.0F, 8.0F).m_20702_(16).m_20712_("wither_storm_husk"),
            () -> WitherStormHuskEntity.createAttributes(), HOSTILE);
    public static final RegistryObject<EntityType<WoodDragonEntity>> WOOD_DRAGON = ENTITIES.register("wood_dragon", () -> EntityType.Builder.<WoodDragonEntity>m_20704_(WoodDragonEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20702_(4).m_20717_(10).m_20712_("wood_dragon"));
    public static final RegistryObject<EntityType<ZabuzaEntity>> ZABUZA = living("zabuza", () -> EntityType.Builder.<ZabuzaEntity>m_20704_(ZabuzaEntity::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("zabuza"),
            () -> ZabuzaEntity.createAttributes(), HOSTILE);
    /**
     * ASSASSINS is filled in the static block, one entry per AssassinEntity.Build in values()
     * order. Each entry is registered through living() under build.id with
     * AssassinEntity.attributes(build) and no scroll. The map is empty until that block runs, and
     * it is a public, mutable LinkedHashMap.
     */
    public static final Map<AssassinEntity.Build, RegistryObject<EntityType<AssassinEntity>>> ASSASSINS = new LinkedHashMap<>();

    /**
     * Each sage mode is the same ToadSageModeEffect.sageMode factory called with a different
     * colour; the other sage-mode fields below follow this pattern.
     */
    public static final RegistryObject<MobEffect> AXOLOTL_SAGE_MODE_EFFECT = MOB_EFFECTS.register("axolotl_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0xF59BC6));
    public static final RegistryObject<MobEffect> BARYON_MODE_EFFECT = MOB_EFFECTS.register("baryon_mode_effect", () -> ChakraModeEffect.baryon());
    public static final RegistryObject<MobEffect> BIJUU_AURA_FORM_EFFECT = MOB_EFFECTS.register("bijuu_aura_form_effect", () -> ChakraModeEffect.bijuuAura());
    public static final RegistryObject<MobEffect> BIJUU_DEMON_FORM_EFFECT = MOB_EFFECTS.register("bijuu_demon_form_effect", () -> ChakraModeEffect.bijuuDemon());
    public static final RegistryObject<MobEffect> BIJUU_SKELETAL_DEMON_FORM_EFFECT = MOB_EFFECTS.register("bijuu_skeletal_demon_form_effect", () -> ChakraModeEffect.skeletalDemon());
    /**
     * marker() builds a MobEffect subclass with an empty body, so these effects override nothing
     * and carry only their category and colour.
     */
    public static final RegistryObject<MobEffect> BLUE_RINNEGAN_ACTIVE = MOB_EFFECTS.register("blue_rinnegan_active", marker(MobEffectCategory.BENEFICIAL, 0x4F7DDB));
    public static final RegistryObject<MobEffect> BYAKUGAN_ACTIVE = MOB_EFFECTS.register("byakugan_active", marker(MobEffectCategory.BENEFICIAL, 0xE4E7F2));
    /**
     * Effect classes nested in other types, such as ChakraChargingDisruption.Effect,
     * CursedSealHeaven.Effect and EightGates.Effect, are registered here the same way as the
     * top-level ones.
     */
    public static final RegistryObject<MobEffect> CHAKRA_CHARGE_DISRUPTED = MOB_EFFECTS.register("chakra_charge_disrupted", () -> new ChakraChargingDisruption.Effect());
    /**
     * CHAKRA_MODE_EFFECT uses ChakraModeEffect's no-argument constructor. The baryon and bijuu
     * forms use its static factories, and TENSEIGAN_CHAKRA_MODE_EFFECT uses its two-argument
     * constructor.
     */
    public static final RegistryObject<MobEffect> CHAKRA_MODE_EFFECT = MOB_EFFECTS.register("chakra_mode_effect", () -> new ChakraModeEffect());
    public static final RegistryObject<MobEffect> CHAMELEON_CLOAK = MOB_EFFECTS.register("chameleon_cloak", () -> new ChameleonCloakEffect());
    public static final RegistryObject<MobEffect> CREATION_REBIRTH_ACTIVE = MOB_EFFECTS.register("creation_rebirth_active", marker(MobEffectCategory.BENEFICIAL, 0x7BD66A));
    public static final RegistryObject<MobEffect> CREATION_REBIRTH_CHARGING = MOB_EFFECTS.register("creation_rebirth_charging", marker(MobEffectCategory.BENEFICIAL, 0x9BE38C));
    public static final RegistryObject<MobEffect> CREEPER_SAGE_MODE_EFFECT = MOB_EFFECTS.register("creeper_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0x5BC45B));
    public static final RegistryObject<MobEffect> CURSED_SEAL_HEAVEN = MOB_EFFECTS.register("cursed_seal_heaven", () -> new CursedSealHeaven.Effect());
    public static final RegistryObject<MobEffect> EIGHT_GATES_EFFECT = MOB_EFFECTS.register("eight_gates_effect", () -> new EightGates.Effect());
    public static final RegistryObject<MobEffect> ELECTROCUTION = MOB_EFFECTS.register("electrocution", () -> new ElectrocutionEffect());
    public static final RegistryObject<MobEffect> ENDERMAN_SAGE_MODE_EFFECT = MOB_EFFECTS.register("enderman_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0x9B3FD1));
    public static final RegistryObject<MobEffect> FOOD_RECOVERY = MOB_EFFECTS.register("food_recovery", () -> new FoodRecoveryEffect());
    public static final RegistryObject<MobEffect> GOLDEN_RINNEGAN_ACTIVE = MOB_EFFECTS.register("golden_rinnegan_active", marker(MobEffectCategory.BENEFICIAL, 0xE8C547));
    public static final RegistryObject<MobEffect> GREEN_RINNEGAN_ACTIVE = MOB_EFFECTS.register("green_rinnegan_active", marker(MobEffectCategory.BENEFICIAL, 0x4FBF63));
    public static final RegistryObject<MobEffect> HIDDEN_MIST = MOB_EFFECTS.register("hidden_mist", () -> new HiddenMistEffect());
    public static final RegistryObject<MobEffect> HIDING_IN_WATER = MOB_EFFECTS.register("hiding_in_water", () -> new HidingInWaterEffect());
    public static final RegistryObject<MobEffect> KOKUGAN_ACTIVE = MOB_EFFECTS.register("kokugan_active", marker(MobEffectCategory.BENEFICIAL, 0x1E1E2A));
    public static final RegistryObject<MobEffect> KOKUGAN_DISRUPTION = MOB_EFFECTS.register("kokugan_disruption", marker(MobEffectCategory.HARMFUL, 0x2A2438));
    public static final RegistryObject<MobEffect> KOKUYO_CRYSTALLIZATION = MOB_EFFECTS.register("kokuyo_crystallization", () -> new KokuyoCrystallizationEffect());
    public static final RegistryObject<MobEffect> KOKUYO_IMMOBILIZED = MOB_EFFECTS.register("kokuyo_immobilized", marker(MobEffectCategory.HARMFUL, 0x26212E));
    public static final RegistryObject<MobEffect> KORIN = MOB_EFFECTS.register("korin", () -> new KorinEffect());
    public static final RegistryObject<MobEffect> MANGEKYO_ACTIVE = MOB_EFFECTS.register("mangekyo_active", marker(MobEffectCategory.BENEFICIAL, 0xB3121E));
    public static final RegistryObject<MobEffect> NEURAL_DISRUPTION = MOB_EFFECTS.register("neural_disruption", () -> new NeuralDisruptionEffect());
    public static final RegistryObject<MobEffect> NEURAL_PARALYSIS = MOB_EFFECTS.register("neural_paralysis", marker(MobEffectCategory.HARMFUL, 0xE8E35A));
    public static final RegistryObject<MobEffect> ONE_TOMOE_ACTIVE = MOB_EFFECTS.register("one_tomoe_active", marker(MobEffectCategory.BENEFICIAL, 0xC81E28));
    public static final RegistryObject<MobEffect> PERFECT_SUSANOO_EFFECT = MOB_EFFECTS.register("perfect_susanoo_effect", () -> new PerfectSusanooEffect());
    public static final RegistryObject<MobEffect> RED_RINNEGAN_ACTIVE = MOB_EFFECTS.register("red_rinnegan_active", marker(MobEffectCategory.BENEFICIAL, 0xC0392B));
    public static final RegistryObject<MobEffect> RINNEGAN_ACTIVE = MOB_EFFECTS.register("rinnegan_active", marker(MobEffectCategory.BENEFICIAL, 0x9C7FD1));
    public static final RegistryObject<MobEffect> SHARINGAN_ACTIVE = MOB_EFFECTS.register("sharingan_active", marker(MobEffectCategory.BENEFICIAL, 0xD0202C));
    public static final RegistryObject<MobEffect> SIX_PATHS_SAGE_MODE_EFFECT = MOB_EFFECTS.register("six_paths_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0xFFE08A));
    public static final RegistryObject<MobEffect> SLUG_SAGE_MODE_EFFECT = MOB_EFFECTS.register("slug_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0x7FD18B));
    public static final RegistryObject<MobEffect> SNAKE_SAGE_MODE_EFFECT = MOB_EFFECTS.register("snake_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0x8D5BB5));
    public static final RegistryObject<MobEffect> SUSANOO_RIB_CAGE_EFFECT = MOB_EFFECTS.register("susanoo_rib_cage_effect", () -> new SusanooRibCageEffect());
    public static final RegistryObject<MobEffect> TENCHI_GYAKUTEN = MOB_EFFECTS.register("tenchi_gyakuten", marker(MobEffectCategory.HARMFUL, 0x5E2C82));
    public static final RegistryObject<MobEffect> TENSEIGAN_ACTIVE = MOB_EFFECTS.register("tenseigan_active", marker(MobEffectCategory.BENEFICIAL, 0x9FE3FF));
    /**
     * A colour and a string are passed to ChakraModeEffect; the string is handed over as written
     * and is not read anywhere in this class.
     */
    public static final RegistryObject<MobEffect> TENSEIGAN_CHAKRA_MODE_EFFECT = MOB_EFFECTS.register("tenseigan_chakra_mode_effect", () -> new ChakraModeEffect(0x9FE3FF, "6b0f3c61-2f5e-4d8e-9a41-3d0b7c2e5f19"));
    public static final RegistryObject<MobEffect> TOAD_SAGE_MODE_EFFECT = MOB_EFFECTS.register("toad_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0xE8A33C));
    public static final RegistryObject<MobEffect> TWIN_LION_FISTS_ACTIVE = MOB_EFFECTS.register("twin_lion_fists_active", marker(MobEffectCategory.BENEFICIAL, 0xF2D04B));
    public static final RegistryObject<MobEffect> TWO_TOMOE_ACTIVE = MOB_EFFECTS.register("two_tomoe_active", marker(MobEffectCategory.BENEFICIAL, 0xC81E28));
    public static final RegistryObject<MobEffect> URASHIKI_RINNEGAN_ACTIVE = MOB_EFFECTS.register("urashiki_rinnegan_active", marker(MobEffectCategory.BENEFICIAL, 0xA9B8E0));
    public static final RegistryObject<MobEffect> WIND_CHARGED = MOB_EFFECTS.register("wind_charged", () -> new WindChargedEffect());
    public static final RegistryObject<MobEffect> WOLF_SAGE_MODE_EFFECT = MOB_EFFECTS.register("wolf_sage_mode_effect", () -> ToadSageModeEffect.sageMode(0xC8C8C8));

    /** Material weapons, "<material>_<kind>" (e.g. iron_katana), in every tier from wood to titanium. */
    private static final Map<String, RegistryObject<Item>> MATERIAL_WEAPONS = materialWeapons();
    /**
     * These fields read back from MATERIAL_WEAPONS, which therefore has to be initialised above
     * them. Map.get returns null for a key that materialWeapons() does not build, so a misspelt
     * key would leave the field null with no error here.
     */
    public static final RegistryObject<Item> IRON_BATTLE_AXE = MATERIAL_WEAPONS.get("iron_battle_axe");
    public static final RegistryObject<Item> IRON_CLAWS = MATERIAL_WEAPONS.get("iron_claws");
    public static final RegistryObject<Item> IRON_CLAYMORE = MATERIAL_WEAPONS.get("iron_claymore");
    public static final RegistryObject<Item> IRON_HAMMER = MATERIAL_WEAPONS.get("iron_hammer");
    public static final RegistryObject<Item> IRON_KATANA = MATERIAL_WEAPONS.get("iron_katana");
    public static final RegistryObject<Item> IRON_SPEAR = MATERIAL_WEAPONS.get("iron_spear");
    /**
     * The iron sai is exposed as SAI rather than IRON_SAI, but its map key is still "iron_sai".
     */
    public static final RegistryObject<Item> SAI = MATERIAL_WEAPONS.get("iron_sai");
    public static final RegistryObject<Item> NETHERITE_BATTLE_AXE = MATERIAL_WEAPONS.get("netherite_battle_axe");
    public static final RegistryObject<Item> NETHERITE_CLAWS = MATERIAL_WEAPONS.get("netherite_claws");
    /**
     * Only some of the 56 material weapons (8 materials × 7 kinds) have fields here. The others
     * are still registered and can be reached through MATERIAL_WEAPONS and the item registry.
     */
    public static final RegistryObject<Item> NETHERITE_HAMMER = MATERIAL_WEAPONS.get("netherite_hammer");
    public static final RegistryObject<Item> NETHERITE_KATANA = MATERIAL_WEAPONS.get("netherite_katana");
    public static final RegistryObject<Item> NETHERITE_SAI = MATERIAL_WEAPONS.get("netherite_sai");
    /**
     * ModeledWeaponItem takes a tier, two numbers, a fresh Properties and a trailing int;
     * ADAMANTINE_STAFF and MADARA_SIX_PATHS_STAFF both pass 16 as that trailing value.
     */
    public static final RegistryObject<Item> ADAMANTINE_STAFF = ITEMS.register("adamantine_staff", () -> new ModeledWeaponItem(Tiers.IRON, 5, -2.8F, new Item.Properties(), 16));
    public static final RegistryObject<Item> ANIME_FIREBALL_ITEM = ITEMS.register("anime_fireball_item", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLACK_BRASS_SPEAR = ITEMS.register("black_brass_spear", () -> new ModeledWeaponItem(Tiers.IRON, 5, -2.8F, new Item.Properties(), 15));
    /**
     * Each eye is an EyeCurioItem with its own eye() Properties, and EyeCurioItem.canEquip admits
     * a stack only if MangekyoEyes.fits accepts it for the socket index.
     */
    public static final RegistryObject<Item> BLUE_RINNEGAN = ITEMS.register("blue_rinnegan", () -> new EyeCurioItem(eye()));
    /**
     * EyeCurioItem.isByakugan compares stacks against this field and, through isOtsutsukiByakugan,
     * against OTSUTSUKI_BYAKUGAN and URASHIKI_BYAKUGAN, so those three checks depend on these
     * fields.
     */
    public static final RegistryObject<Item> BYAKUGAN = ITEMS.register("byakugan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> ETERNAL_MANGEKYO_SHARINGAN = ITEMS.register("eternal_mangekyo_sharingan", () -> new EyeCurioItem(eye()));
    /**
     * Susanoo gear repeats eye()'s Properties chain, m_41487_(1) then m_41486_(), inline rather
     * than calling eye().
     */
    public static final RegistryObject<Item> ETERNAL_SUSANOO_BOW = ITEMS.register("eternal_susanoo_bow", () -> new SusanooBowItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> ETERNAL_SUSANOO_CLAYMORE = ITEMS.register("eternal_susanoo_claymore", () -> new SusanooSwordItem(Tiers.NETHERITE, 12, -3.0F, new Item.Properties().m_41487_(1).m_41486_()));
    /**
     * IronWeaponItem has a one-int constructor, used by the two kunai items and ONE_HANDED_KATANA,
     * alongside the tier-and-mesh constructor that materialWeapons() calls.
     */
    public static final RegistryObject<Item> FLYING_RAIJIN_KUNAI_ITEM = ITEMS.register("flying_raijin_kunai_item", () -> new IronWeaponItem(9));
    public static final RegistryObject<Item> FULL_SUSANOO_ARMOR = ITEMS.register("full_susanoo_armor", () -> new PerfectSusanooArmorItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> GOLDEN_RINNEGAN = ITEMS.register("golden_rinnegan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> GREEN_RINNEGAN = ITEMS.register("green_rinnegan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> HASHIRAMA_CELLS = ITEMS.register("hashirama_cells", () -> new HashiramaCellsItem(new Item.Properties().m_41487_(16)));
    /**
     * HiramekareiItem is registered twice: with false here and with true for HIRAMEKAREI_DUAL.
     */
    public static final RegistryObject<Item> HIRAMEKAREI = ITEMS.register("hiramekarei", () -> new HiramekareiItem(false));
    public static final RegistryObject<Item> HIRAMEKAREI_DUAL = ITEMS.register("hiramekarei_dual", () -> new HiramekareiItem(true));
    public static final RegistryObject<Item> ICHA_ICHA = ITEMS.register("icha_icha", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ITACHIS_SUSANOO_CLAYMORE = ITEMS.register("itachis_susanoo_claymore", () -> new SusanooSwordItem(Tiers.NETHERITE, 12, -3.0F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> ITACHI_MANGEKYO_SHARINGAN = ITEMS.register("itachi_mangekyo_sharingan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> IZUNA_MANGEKYO_SHARINGAN = ITEMS.register("izuna_mangekyo_sharingan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> KAGUTSUCHI_KATANA = ITEMS.register("kagutsuchi_katana", () -> new KagutsuchiKatanaItem(Tiers.NETHERITE, 6, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> KINSHIKI_BATTLEAXE = ITEMS.register("kinshiki_battleaxe", () -> new ModeledWeaponItem(Tiers.IRON, 8, -3.2F, new Item.Properties(), 2));
    public static final RegistryObject<Item> KOKUGAN = ITEMS.register("kokugan", () -> new EyeCurioItem(eye()));
    /**
     * Each Kokujin item pairs a Kokujin.Form with an int, and both are passed into
     * KokujinWeaponItem as written.
     */
    public static final RegistryObject<Item> KOKUJIN_AXE = ITEMS.register("kokujin_axe", () -> new KokujinWeaponItem(Kokujin.Form.DUAL_AXES, 2));
    public static final RegistryObject<Item> KOKUJIN_HAMMER = ITEMS.register("kokujin_hammer", () -> new KokujinWeaponItem(Kokujin.Form.HAMMER, 16));
    public static final RegistryObject<Item> KOKUJIN_SCYTHE = ITEMS.register("kokujin_scythe", () -> new KokujinWeaponItem(Kokujin.Form.SCYTHE, 19));
    public static final RegistryObject<Item> KOKUJIN_SWORD = ITEMS.register("kokujin_sword", () -> new KokujinWeaponItem(Kokujin.Form.DUAL_BLADES, 0));
    public static final RegistryObject<Item> KOKUYO_SWORD = ITEMS.register("kokuyo_sword", () -> new KokuyoWeaponItem());
    public static final RegistryObject<Item> KUBIKIRIBOCHO = ITEMS.register("kubikiribocho", () -> new KubikiribochoItem());
    public static final RegistryObject<Item> KUNAI = ITEMS.register("kunai", () -> new IronWeaponItem(4));
    public static final RegistryObject<Item> MADARA_ETERNAL_MANGEKYO_SHARINGAN = ITEMS.register("madara_eternal_mangekyo_sharingan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> MADARA_FAN = ITEMS.register("madara_fan", () -> new ModeledWeaponItem(Tiers.IRON, 5, -2.8F, new Item.Properties(), 13));
    public static final RegistryObject<Item> MADARA_MANGEKYO_SHARINGAN = ITEMS.register("madara_mangekyo_sharingan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> MADARA_SIX_PATHS_STAFF = ITEMS.register("madara_six_paths_staff", () -> new ModeledWeaponItem(Tiers.IRON, 8, -2.8F, new Item.Properties(), 16));
    /**
     * The Momoshiki chakra weapons use RaiChakraWeaponItem's two-argument constructor with true.
     * The axe passes 2, the same first value as RAI_AXE, which uses the one-argument form.
     */
    public static final RegistryObject<Item> MOMOSHIKI_CHAKRA_AXE = ITEMS.register("momoshiki_chakra_axe", () -> new RaiChakraWeaponItem(2, true));
    public static final RegistryObject<Item> MOMOSHIKI_CHAKRA_STAFF = ITEMS.register("momoshiki_chakra_staff", () -> new RaiChakraWeaponItem(16, true));
    public static final RegistryObject<Item> NARUTO_EARTH_CHAKRA_FRUIT = ITEMS.register("naruto_earth_chakra_fruit", () -> new NarutoEarthChakraFruitItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> ONE_HANDED_KATANA = ITEMS.register("one_handed_katana", () -> new IronWeaponItem(0));
    public static final RegistryObject<Item> OTSUTSUKI_BYAKUGAN = ITEMS.register("otsutsuki_byakugan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> PERFECT_SUSANOO_ARMOR = ITEMS.register("perfect_susanoo_armor", () -> new PerfectSusanooArmorItem(new Item.Properties().m_41487_(1).m_41486_(), true));
    public static final RegistryObject<Item> RAI_AXE = ITEMS.register("rai_axe", () -> new RaiChakraWeaponItem(2));
    public static final RegistryObject<Item> RAI_SHURIKEN = ITEMS.register("rai_shuriken", () -> new RaiChakraWeaponItem(3));
    public static final RegistryObject<Item> RAI_SPEAR = ITEMS.register("rai_spear", () -> new RaiChakraWeaponItem(1));
    public static final RegistryObject<Item> RAI_SWORD = ITEMS.register("rai_sword", () -> new RaiChakraWeaponItem(0));
    public static final RegistryObject<Item> RED_RINNEGAN = ITEMS.register("red_rinnegan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> RINNEGAN = ITEMS.register("rinnegan", () -> new EyeCurioItem(eye()));
    /**
     * RINNE_SHARINGAN has its own curio class instead of EyeCurioItem, but uses the same
     * Properties chain as eye().
     */
    public static final RegistryObject<Item> RINNE_SHARINGAN = ITEMS.register("rinne_sharingan", () -> new RinneSharinganCurioItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SAKE = ITEMS.register("sake", () -> new Item(new Item.Properties().m_41487_(16).m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.3F).m_38765_().m_38767_())));
    public static final RegistryObject<Item> SAMEHADA = ITEMS.register("samehada", () -> new ModeledWeaponItem(Tiers.IRON, 7, -3.0F, new Item.Properties(), 11));
    public static final RegistryObject<Item> SASUKE_MANGEKYO_SHARINGAN = ITEMS.register("sasuke_mangekyo_sharingan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> SASUKE_RINNEGAN = ITEMS.register("sasuke_rinnegan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> SASUKE_SWORD = ITEMS.register("sasuke_sword", () -> new ModeledWeaponItem(Tiers.IRON, 5, -2.2F, new Item.Properties(), 0));
    /**
     * Fourteen sealed items, from SEALED_CHOMEI to SEALED_WITHER, use SealedTailedBeastItem; only
     * SEALED_WITHER_STORM has a class of its own.
     */
    public static final RegistryObject<Item> SEALED_CHOMEI = ITEMS.register("sealed_chomei", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_ELDER_GUARDIAN = ITEMS.register("sealed_elder_guardian", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_ENDER_DRAGON = ITEMS.register("sealed_ender_dragon", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_GYUKI = ITEMS.register("sealed_gyuki", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_ISOBU = ITEMS.register("sealed_isobu", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_KOKUO = ITEMS.register("sealed_kokuo", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_KURAMA = ITEMS.register("sealed_kurama", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_MATATABI = ITEMS.register("sealed_matatabi", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_SAIKEN = ITEMS.register("sealed_saiken", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_SHUKAKU = ITEMS.register("sealed_shukaku", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_SON_GOKU = ITEMS.register("sealed_son_goku", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_TEN_TAILS = ITEMS.register("sealed_ten_tails", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_WARDEN = ITEMS.register("sealed_warden", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_WITHER = ITEMS.register("sealed_wither", () -> new SealedTailedBeastItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SEALED_WITHER_STORM = ITEMS.register("sealed_wither_storm", () -> new SealedWitherStormItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SHISUIS_SUSANOO_DRILL_SWORD = ITEMS.register("shisuis_susanoo_drill_sword", () -> new SusanooDrillSwordItem(Tiers.NETHERITE, 10, -2.8F, new Item.Properties().m_41487_(1).m_41486_()));
    /**
     * SHURIKEN also supplies GALDETRA_TAB's icon, which reads this field when the icon supplier
     * runs.
     */
    public static final RegistryObject<Item> SHURIKEN = ITEMS.register("shuriken", () -> new ShurikenItem(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> SUSANOO_ARTIFICIAL_SWORD = ITEMS.register("susanoo_artificial_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_BOW = ITEMS.register("susanoo_bow", () -> new SusanooBowItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_ETERNAL_SWORD = ITEMS.register("susanoo_eternal_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_GEO_SWORD = ITEMS.register("susanoo_geo_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_ITACHI_SWORD = ITEMS.register("susanoo_itachi_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_IZUNA_SWORD = ITEMS.register("susanoo_izuna_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_MADARA_ETERNAL_FAN = ITEMS.register("susanoo_madara_eternal_fan", () -> new SusanooSwordItem(Tiers.NETHERITE, 10, -2.8F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_MADARA_ETERNAL_SWORD = ITEMS.register("susanoo_madara_eternal_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_MADARA_FAN = ITEMS.register("susanoo_madara_fan", () -> new SusanooSwordItem(Tiers.NETHERITE, 10, -2.8F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_MADARA_SWORD = ITEMS.register("susanoo_madara_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_OBITO_SWORD = ITEMS.register("susanoo_obito_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_RIB_CAGE = ITEMS.register("susanoo_rib_cage", () -> new SusanooRibCageItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_RIN_SWORD = ITEMS.register("susanoo_rin_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_SASUKE_SWORD = ITEMS.register("susanoo_sasuke_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_SHISUI_SWORD = ITEMS.register("susanoo_shisui_sword", () -> new SusanooSwordItem(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> SUSANOO_SHURIKEN = ITEMS.register("susanoo_shuriken", () -> new SusanooShurikenItem(new Item.Properties().m_41487_(16).m_41486_()));
    public static final RegistryObject<Item> TENSEIGAN = ITEMS.register("tenseigan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> THREE_TOMOE_SHARINGAN = ITEMS.register("three_tomoe_sharingan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> TRIPLE_BLADE_SCYTHE = ITEMS.register("triple_blade_scythe", () -> new ModeledWeaponItem(Tiers.IRON, 6, -2.8F, new Item.Properties(), 12));
    public static final RegistryObject<Item> URASHIKI_BYAKUGAN = ITEMS.register("urashiki_byakugan", () -> new EyeCurioItem(eye()));
    public static final RegistryObject<Item> URASHIKI_RINNEGAN = ITEMS.register("urashiki_rinnegan", () -> new EyeCurioItem(eye()));
    /**
     * MangekyoEyes.register adds its eye items to ITEMS at this point, during static
     * initialisation and after every field above, and returns them keyed by name.
     */
    public static final Map<String, RegistryObject<Item>> SIDED_MANGEKYO = MangekyoEyes.register(ITEMS);
    /**
     * AdditionalMaterialWeapons registers its weapon items into the same ITEMS and returns them by
     * name. This map is kept separate from MATERIAL_WEAPONS, so the IRON_* fields above never read
     * it.
     */
    public static final Map<String, RegistryObject<Item>> ADDITIONAL_MATERIAL_WEAPONS = AdditionalMaterialWeapons.register(ITEMS);

    /**
     * This field is typed as RegistryObject<AmaterasuFireBlock>, so callers get the subtype
     * without a cast. DRAGON_BLAZE_FIRE shares its properties chain, including the m_60953_ lambda
     * that returns 15 for any state, but is typed as plain Block.
     */
    public static final RegistryObject<AmaterasuFireBlock> AMATERASU_FIRE = BLOCKS.register("amaterasu_fire", () -> new AmaterasuFireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_().m_60953_(s -> 15).m_222994_()));
    public static final RegistryObject<Block> DRAGON_BLAZE_FIRE = BLOCKS.register("dragon_blaze_fire", () -> new DragonBlazeFireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_().m_60953_(s -> 15).m_222994_()));
    /**
     * FIVE_SEAL_ENERGY, RED_YANG_FORMATION_ENERGY and VIOLET_FORMATION_ENERGY are three blocks
     * built by the same no-argument FormationEnergyBlock constructor, told apart only by their
     * ids.
     */
    public static final RegistryObject<Block> FIVE_SEAL_ENERGY = BLOCKS.register("five_seal_energy", () -> new FormationEnergyBlock());
    public static final RegistryObject<Block> FIVE_SEAL_TAG = BLOCKS.register("five_seal_tag", () -> new SealTagBlock());
    /**
     * RASHOMON_GATE and WATER_PRISON_BARRIER share one properties chain, including m_60913_(-1.0F,
     * 3600000.0F), with different block classes.
     */
    public static final RegistryObject<Block> RASHOMON_GATE = BLOCKS.register("rashomon_gate", () -> new RashomonGateBlock(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_().m_222994_()));
    public static final RegistryObject<Block> RED_YANG_FORMATION_ENERGY = BLOCKS.register("red_yang_formation_energy", () -> new FormationEnergyBlock());
    public static final RegistryObject<Block> VIOLET_FORMATION_ENERGY = BLOCKS.register("violet_formation_energy", () -> new FormationEnergyBlock());
    public static final RegistryObject<Block> WATER_PRISON_BARRIER = BLOCKS.register("water_prison_barrier", () -> new WaterPrisonBarrierBlock(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F).m_60955_().m_222994_()));

    /**
     * Every particle type here is a SimpleParticleType built with false.
     */
    public static final RegistryObject<SimpleParticleType> BLACK_FLAME = PARTICLE_TYPES.register("black_flame", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CRIMSON_FLAME = PARTICLE_TYPES.register("crimson_flame", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CRIMSON_TRAIL = PARTICLE_TYPES.register("crimson_trail", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> FUGAKU_EFFECT = PARTICLE_TYPES.register("fugaku_effect", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> FUGAKU_MARK = PARTICLE_TYPES.register("fugaku_mark", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> GREEN_INK = PARTICLE_TYPES.register("green_ink", () -> new SimpleParticleType(false));
    /**
     * Map.of builds an immutable one-entry map, and the register call inside it runs while the map
     * is built. Adding a key means adding another register call here, and Map.of throws on a
     * duplicate key or a null.
     */
    public static final Map<String, RegistryObject<SimpleParticleType>> CHAKRA_MIST = Map.of(
            "tenseigan", PARTICLE_TYPES.register("tenseigan_chakra_mist", () -> new SimpleParticleType(false)));

    /**
     * The outer lambda is the registry supplier; the inner one is the StructureType itself, whose
     * single method returns SageThroneStructure.CODEC.
     */
    public static final RegistryObject<StructureType<SageThroneStructure>> SAGE_THRONE_STRUCTURE =
            STRUCTURE_TYPES.register("sage_throne", () -> () -> SageThroneStructure.CODEC);
    /**
     * The constructor reference SageThroneStructure.Piece::new becomes the StructurePieceType, so
     * Piece needs a constructor that matches that interface's single method.
     */
    public static final RegistryObject<StructurePieceType> SAGE_THRONE_PIECE =
            STRUCTURE_PIECES.register("sage_throne_piece", () -> SageThroneStructure.Piece::new);

    /**
     * The tab is registered under the id MODID. Its icon supplier reads SHURIKEN only when it is
     * called, after the items exist. The display lambda calls creativeItems() each time the tab's
     * contents are built, so every item that method returns is considered, including those from
     * MangekyoEyes and the other register helpers. It then drops whatever
     * CreativeInventory.isWeapon reports and every JutsuScrollItem, and outputs the rest in
     * creativeItems' order.
     */
    public static final RegistryObject<CreativeModeTab> GALDETRA_TAB = CREATIVE_MODE_TABS.register(MODID, () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.galdetra"))
            .m_257737_(() -> SHURIKEN.get().m_7968_())
            .m_257501_((parameters, output) -> creativeItems().stream()
                    .filter(item -> !CreativeInventory.isWeapon(item) && !(item.m_5456_() instanceof JutsuScrollItem))
                    .forEach(output::m_246326_))
            .m_257652_());

    static {
        // Registry objects that no file reads through a field.
        for (AssassinEntity.Build build : AssassinEntity.Build.values())
            ASSASSINS.put(build, living(build.id, () -> EntityType.Builder.<AssassinEntity>m_20704_(
                    (type, level) -> new AssassinEntity(type, level, build), MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_(build.id), () -> AssassinEntity.attributes(build)));
        // The robe and cloaks are registered by id only. Their RegistryObjects are discarded, so
        // anything that needs them has to look the id up in the item registry.
        ITEMS.register("akatsuki_robe", () -> new AkatsukiRobeItem(new Item.Properties().m_41487_(1)));
        ITEMS.register("hokage_cloak", () -> new HokageCloakItem(new Item.Properties().m_41487_(1)));
        ITEMS.register("minato_cloak", () -> new MinatoCloakItem(new Item.Properties().m_41487_(1)));
        // Each of the six CombinedEternalMangekyo locations becomes an EyeCurioItem, registered
        // under its m_135815_() in this mod's register, with its own eye() Properties.
        for (ResourceLocation eye : new ResourceLocation[] {CombinedEternalMangekyo.OBITO_RAI, CombinedEternalMangekyo.HIKARI_NAKA,
                CombinedEternalMangekyo.SHIN_BARU, CombinedEternalMangekyo.GEO_ALE, CombinedEternalMangekyo.SHISUI_NAORI,
                CombinedEternalMangekyo.SARADA_FUGAKU})
            ITEMS.register(eye.m_135815_(), () -> new EyeCurioItem(eye()));
        // This makes one scroll item per entry of CreativeInventory.RELEASES, named
        // "<release>_scroll". These ids and the ability scrolls below share one register, so a
        // release that also appeared among the abilities would be a duplicate name, and
        // DeferredRegister.register would throw.
        for (String release : CreativeInventory.RELEASES)
            ITEMS.register(release + "_scroll", () -> new JutsuScrollItem(release, new Item.Properties().m_41487_(16)));
        // The TreeSet merges the REQUIREMENTS keys with every ShinobiExpansionJutsu id, drops
        // duplicates and sorts them, so scrolls register in alphabetical order. For example, keys
        // "beta" and "alpha" plus a jutsu id "alpha" give alpha_scroll and then beta_scroll, each
        // registered once.
        Set<String> abilities = new TreeSet<>(JutsuScrollItem.REQUIREMENTS.keySet());
        for (ShinobiExpansionJutsu jutsu : ShinobiExpansionJutsu.values()) abilities.add(jutsu.id());
        // ability is the variable of an enhanced for loop, which is a fresh effectively final
        // variable on each iteration, so every supplier keeps its own id.
        for (String ability : abilities)
            ITEMS.register(ability + "_scroll", () -> new JutsuScrollItem(ability, new Item.Properties().m_41487_(16)));
        // bingo_book is an anonymous Item subclass that overrides m_7203_. Only when
        // level.f_46443_ is set does it call DistExecutor.unsafeRunWhenOn for Dist.CLIENT. The
        // reference to BingoBookPages sits inside the supplier, so that client class is resolved
        // only on the client. The returned holder wraps the held stack with the same f_46443_
        // flag.
        ITEMS.register("bingo_book", () -> new Item(new Item.Properties().m_41487_(1)) {
            @Override
            public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                if (level.f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> BingoBookPages::open);
                return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
            }
        });
        // The block, feature and carver registered here have no fields; each is added to its
        // register and its RegistryObject is dropped.
        BLOCKS.register("desert_platform", () -> new DesertSuspension.PlatformBlock());
        FEATURES.register("mount_myoboku", MountMyobokuFeature::new);
        CARVERS.register("ryuchi_cavern", RyuchiCavernCarver::new);
        // UchihaBosses and VillainBosses add their own entity types and items to ENTITIES and
        // ITEMS. Their TYPES maps are read on the lines below, after these calls, to give
        // ATTRIBUTES entries to types that did not go through living().
        UchihaBosses.register(ENTITIES, ITEMS);
        VillainBosses.register(ENTITIES, ITEMS);
        UchihaBosses.TYPES.values().forEach(type -> ATTRIBUTES.put(type, SasukeEntity::createAttributes));
        // Each VillainBosses profile's type gets a supplier that captures that profile, so
        // attributes() later builds VillainBossEntity.createAttributes(profile) for the matching
        // type.
        VillainBosses.TYPES.forEach((profile, type) -> ATTRIBUTES.put(type, () -> VillainBossEntity.createAttributes(profile)));
    }

    /**
     * Running the constructor needs the class initialised first, so by this point every static
     * field and the static block have already queued their entries.
     */
    public GaldeTra() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        CreativeInventory.register();
        // This loop attaches each register to the mod event bus. A register missing from this
        // array would keep its entries queued and never hand them to the game.
        for (DeferredRegister<?> register : new DeferredRegister<?>[] {ITEMS, ENTITIES, MOB_EFFECTS, BLOCKS, PARTICLE_TYPES,
                FEATURES, CARVERS, STRUCTURE_TYPES, STRUCTURE_PIECES, CREATIVE_MODE_TABS}) register.register(bus);
        // These helpers take the same bus and attach whatever they register themselves;
        // CommandPowerRemoval.register takes no bus.
        ShinobiBattleArts.register(bus);
        ShinobiMissionGear.register(bus);
        ShinobiFieldGear.register(bus);
        ShinobiTacticsCombat.register(bus);
        ShinobiTacticsSupport.register(bus);
        ShinobiFieldArts.register(bus);
        KaguyaKarma.register(bus);
        SageVillagers.register(bus);
        AwakenedEternalRecipe.register(bus);
        SharinganPowerProvider.register(bus);
        JinchurikiPowerProvider.register(bus);
        TeacherLessonCondition.register(bus);
        CommandPowerRemoval.register();
        // Serializers for the two overlay accessory types are added to Palladium's
        // DefaultAccessory; this is the only Palladium setup in this class.
        DefaultAccessory.registerSerializer(new CloakOverlayAccessory.Serializer());
        DefaultAccessory.registerSerializer(new BandageOverlayAccessory.Serializer());
        // Both listeners go on the mod bus, where EntityAttributeCreationEvent and
        // FMLCommonSetupEvent are posted.
        bus.addListener(GaldeTra::attributes);
        bus.addListener(GaldeTra::commonSetup);
        ModLoadingContext context = ModLoadingContext.get();
        // Config.SPEC becomes the common config under Forge's default file name for this mod, and
        // Config.onLoad then copies its values into Config's fields.
        context.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // The six extra specs, keyed by the suffix of their file name.
        Map<String, ForgeConfigSpec> specs = Map.of("meisui", MeisuiConfig.SPEC, "ohirume", OhirumeConfig.SPEC,
                "kokuyo", KokuyoConfig.SPEC, "raimei", RaimeiConfig.SPEC, "yachihoko", YachihokoConfig.SPEC,
                "green_rinnegan", GreenRinneganBalance.SPEC);
        // Each spec gets its own file named "galdetra-<name>.toml", for example
        // "galdetra-meisui.toml" for MeisuiConfig.SPEC. Map.of has no fixed iteration order, which
        // does not matter here because the file names are all distinct. These specs also post
        // ModConfigEvent for this mod, which is why Config.onLoad checks its own SPEC.isLoaded()
        // first.
        specs.forEach((name, spec) -> context.registerConfig(ModConfig.Type.COMMON, spec, MODID + "-" + name + ".toml"));
    }

    /** Every network channel's messages; each channel is built statically and registers here. */
    private static void commonSetup(FMLCommonSetupEvent event) {
        // Adding a channel means adding its register() call to this list.
        AbilityPresentation.register();
        BodyFlickerNetwork.register();
        ByakuganNetwork.register();
        CombatGuardNetwork.register();
        EyePositionNetwork.register();
        HeavenSealNetwork.register();
        JutsuCooldowns.register();
        JutsuMastery.register();
        JutsuVisuals.register();
        NpcWings.register();
        OhirumeNetwork.register();
        RasenganCharge.register();
        SageModeNetwork.register();
        SharinganNetwork.register();
        ShinobiRanks.register();
        SusanooPunchNetwork.register();
        TaijutsuNetwork.register();
        YachihokoNetwork.register();
    }

    /** Each living type's attributes, with the CharacterBalance profile of its id on top. */
    private static void attributes(EntityAttributeCreationEvent event) {
        // type.get() resolves the entity type, which is registered before this event is posted.
        // The supplier runs once per entry, so types that share a factory, such as the three
        // Sakura types on TsunadeEntity.createAttributes, each get a fresh builder before
        // CharacterBalance.apply receives it with the key taken from the type's id. What event.put
        // receives is the builder's m_22265_() result.
        ATTRIBUTES.forEach((type, attributes) -> event.put(type.get(),
                CharacterBalance.apply(type.getId().m_135815_(), attributes.get()).m_22265_()));
    }

    /** The mod's items in registration order, without the creative tab icons. */
    public static Collection<ItemLike> creativeItems() {
        // This walks the whole item registry and keeps items whose id's m_135827_() equals MODID
        // and whose m_135815_() does not end in "_tab_icon". Items added by MangekyoEyes,
        // AdditionalMaterialWeapons and the boss helpers are therefore included. The identity map
        // only widens the element type to ItemLike, and toList() returns an unmodifiable list.
        return ForgeRegistries.ITEMS.getValues().stream().filter(item -> {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            return MODID.equals(id.m_135827_()) && !id.m_135815_().endsWith("_tab_icon");
        }).<ItemLike>map(item -> item).toList();
    }

    /**
     * This registers the type and records its attribute factory under the returned RegistryObject.
     * The put needs ATTRIBUTES already initialised, which is why that map is declared above every
     * entity field. A repeated id fails inside ENTITIES.register before anything is put.
     */
    private static <T extends LivingEntity> RegistryObject<EntityType<T>> living(String id, Supplier<EntityType<T>> type,
            Supplier<AttributeSupplier.Builder> attributes) {
        RegistryObject<EntityType<T>> object = ENTITIES.register(id, type);
        ATTRIBUTES.put(object, attributes);
        return object;
    }

    /** A character type that also gets a summoning scroll, <id>_spawn_egg. */
    private static <T extends Mob> RegistryObject<EntityType<T>> living(String id, Supplier<EntityType<T>> type,
            Supplier<AttributeSupplier.Builder> attributes, int[] colors) {
        // The scroll item is named "<id>_spawn_egg". colors[0] and colors[1] are read only when
        // the item supplier runs at registration, so an array with fewer than two entries fails
        // then rather than here.
        RegistryObject<EntityType<T>> object = living(id, type, attributes);
        ITEMS.register(id + "_spawn_egg", () -> new SummoningScrollItem(object, colors[0], colors[1], new Item.Properties()));
        return object;
    }

    private static Map<String, RegistryObject<Item>> materialWeapons() {
        Map<String, RegistryObject<Item>> weapons = new LinkedHashMap<>();
        // The arrays run in parallel: materials and tiers pair by index, eight each, and kinds and
        // meshes pair by index, six each. A shorter tiers or meshes array would throw
        // ArrayIndexOutOfBoundsException during class initialisation.
        String[] materials = {"wood", "stone", "copper", "iron", "gold", "diamond", "netherite", "titanium"};
        Tier[] tiers = {Tiers.WOOD, Tiers.STONE, WeaponTiers.COPPER, Tiers.IRON, Tiers.GOLD, Tiers.DIAMOND, Tiers.NETHERITE, WeaponTiers.TITANIUM};
        String[] kinds = {"katana", "spear", "claws", "claymore", "hammer", "sai"};
        int[] meshes = {0, 1, 6, 7, 8, 14};
        for (int m = 0; m < materials.length; m++) {
            // tier and kind are copied into locals because the supplier lambda can only capture
            // effectively final variables, and m and k change on every iteration. For m = 3 and k
            // = 5, materials[3] is "iron", kinds[5] is "sai" and meshes[5] is 14, which gives
            // "iron_sai" as IronWeaponItem(Tiers.IRON, 14).
            Tier tier = tiers[m];
            for (int k = 0; k < kinds.length; k++) {
                int kind = meshes[k];
                // Each weapon goes both into ITEMS and into the local map under the same name, and
                // that name is what the IRON_ and NETHERITE_ fields look up.
                weapons.put(materials[m] + "_" + kinds[k], ITEMS.register(materials[m] + "_" + kinds[k], () -> new IronWeaponItem(tier, kind)));
            }
            // The battle axe sits outside the kinds loop and uses IronWeaponItem.BattleAxe with
            // only the tier, so each material yields 7 items and the whole table 56.
            weapons.put(materials[m] + "_battle_axe", ITEMS.register(materials[m] + "_battle_axe", () -> new IronWeaponItem.BattleAxe(tier)));
        }
        return weapons;
    }

    /**
     * MobEffect's constructor is protected, so the supplier creates an empty anonymous subclass,
     * and every call of the supplier makes a new instance.
     */
    private static Supplier<MobEffect> marker(MobEffectCategory category, int color) {
        return () -> new MobEffect(category, color) { };
    }

    /**
     * A new Properties is returned on every call, so no two eye items share one builder object.
     */
    private static Item.Properties eye() {
        return new Item.Properties().m_41487_(1).m_41486_();
    }
}
