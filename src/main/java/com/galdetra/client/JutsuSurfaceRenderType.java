/*
 * Holds the render types used for jutsu visual effects and maps each JutsuVisuals.Shape to one of
 * them. FIRE and WATER use shaders from ElementMaterialShaders read through suppliers; SURFACE,
 * CHAKRA, LAVA and TWO_SIDED are fixed types; chakra aura types are made per texture, picking a
 * different shader shard while an Iris shader pack is active, and registerPalladiumAura exposes
 * them to Palladium pack render layers under CHAKRA_AURA_MATERIAL. forShape asks several effect
 * renderers' supports checks in order before falling back to a switch.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.galdetra.JutsuVisuals;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager;
import net.threetag.palladium.client.renderer.renderlayer.RenderTypeFunction;
import net.threetag.palladium.util.RenderUtil;

import org.lwjgl.opengl.GL11;

public final class JutsuSurfaceRenderType extends RenderType {
    /**
     * The supplier defers reading ElementMaterialShaders.fire until the type is drawn, so the
     * shader may be assigned after this field is initialised.
     */
    public static final RenderType FIRE = elemental("galdetra_fire_volume", () -> ElementMaterialShaders.fire);
    public static final RenderType WATER = elemental("galdetra_water_volume", () -> ElementMaterialShaders.water);

    /**
     * Elemental volumes sample the block atlas, use a 65536-byte quad buffer and request sorting,
     * with the shader coming from the supplied field.
     */
    private static RenderType elemental(String name, Supplier<ShaderInstance> shader) {
        return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, true,
            CompositeState.m_110628_().m_173292_(new ShaderStateShard(shader))
                .m_173290_(new TextureStateShard(TextureAtlas.f_118259_, false, false)).m_110685_(f_110139_)
                .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                .m_110691_(false));
    }
/**
 * Private constructor matching RenderType's; every type here comes from the static m_173215_
 * factory instead.
 */
private JutsuSurfaceRenderType(String name,VertexFormat format,VertexFormat.Mode mode,int size,boolean delegate,boolean sorting,Runnable setup,Runnable clear){super(name,format,mode,size,delegate,sorting,setup,clear);}
/**
 * SURFACE and TWO_SIDED use the same state except that TWO_SIDED also sets the f_110110_ cull
 * state.
 */
public static final RenderType SURFACE=m_173215_("galdetra_jutsu_surface",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,true,CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
/**
 * CHAKRA matches TWO_SIDED except for f_110115_ where TWO_SIDED passes f_110114_.
 */
public static final RenderType CHAKRA=m_173215_("galdetra_soft_chakra",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,true,CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
/**
 * LAVA samples the block atlas with the f_234323_ shader and also sets the f_110154_ state that
 * the texture-less types omit.
 */
public static final RenderType LAVA=m_173215_("galdetra_jutsu_lava",DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,65536,false,true,CompositeState.m_110628_().m_173292_(f_234323_).m_173290_(new TextureStateShard(TextureAtlas.f_118259_,false,false)).m_110685_(f_110139_).m_110661_(f_110110_).m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
public static final RenderType TWO_SIDED=m_173215_("galdetra_jutsu_ribbon",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,true,CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
/**
 * Key under which registerPalladiumAura registers the aura render function with Palladium.
 */
public static final ResourceLocation CHAKRA_AURA_MATERIAL = new ResourceLocation("galdetra","chakra_aura");
// Culls front faces instead of back faces while the aura is drawn
private static final RenderStateShard.CullStateShard AURA_BACK_FACES = new RenderStateShard.CullStateShard(true){@Override public void m_110185_(){super.m_110185_();RenderSystem.enableCull();GL11.glCullFace(GL11.GL_FRONT);}@Override public void m_110188_(){GL11.glCullFace(GL11.GL_BACK);super.m_110188_();}};private static final Function<ResourceLocation,RenderType> AURA=Util.m_143827_(texture->createChakraAura("galdetra_chakra_aura",f_173074_,texture));private static final Function<ResourceLocation,RenderType> AURA_SHADER=Util.m_143827_(texture->createChakraAura("galdetra_chakra_aura_shader",f_234323_,texture));
/**
 * Aura types take a 256-byte buffer and the front-face culling shard above; chakraAura picks
 * AURA_SHADER over AURA while RenderUtil reports an Iris shader active, and both map a texture to
 * its type.
 */
private static RenderType createChakraAura(String name,ShaderStateShard shader,ResourceLocation texture){return m_173215_(name,DefaultVertexFormat.f_85812_,VertexFormat.Mode.QUADS,256,false,true,CompositeState.m_110628_().m_173292_(shader).m_173290_(new RenderStateShard.TextureStateShard(texture,false,false)).m_110685_(f_110139_).m_110661_(AURA_BACK_FACES).m_110671_(f_110153_).m_110677_(f_110154_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));}public static RenderType chakraAura(ResourceLocation texture){return(RenderUtil.isIrisShaderActive()?AURA_SHADER:AURA).apply(texture);}
/**
 * The registered function builds its consumer from chakraAura for the given texture, adds glint
 * only when asked, and always reports the constant light 15728880 in place of the incoming light.
 */
public static void registerPalladiumAura(){PackRenderLayerManager.registerRenderType(CHAKRA_AURA_MATERIAL,new RenderTypeFunction(){public VertexConsumer createVertexConsumer(MultiBufferSource source,ResourceLocation texture,boolean withGlint){return ItemRenderer.m_115184_(source,chakraAura(texture),false,withGlint);}public int getPackedLight(int packedLight){return 15728880;}});}
/**
 * Checks run in order, so a shape supported by several renderers takes the first match: Momoshiki
 * shapes come first, mapping only the two stone shapes to SURFACE and the rest to CHAKRA, then
 * Yin-Yang and Yang shapes to TWO_SIDED and Kokuyo shapes to SURFACE. Shapes none of them claim
 * reach the switch, e.g. RAIMEI_BOLT gives SURFACE.
 */
public static RenderType forShape(JutsuVisuals.Shape shape) { if (MomoshikiEffectRenderer.supports(shape)) return switch(shape){case MOMOSHIKI_STONE_SUMMON,MOMOSHIKI_STONE_IMPACT->SURFACE;default->CHAKRA;};if(YinYangReleaseRenderer.supports(shape))return TWO_SIDED;if(YangReleaseRenderer.supports(shape))return TWO_SIDED;if(KokuyoRenderer.supports(shape))return SURFACE;return switch(shape){case ORIGAMI_REPLACEMENT,NEEDLE_JIZO,SAGE_FOOD_CART_DESTROYER->TWO_SIDED;case KAGUYA_VACUUM_FIST,KAGUYA_HAIR_NEEDLE,KAGUYA_GRAVITY,KAGUYA_TRUTH_SPHERE,KAGUYA_ASH_BONE,KAGUYA_ASH_DECAY->SURFACE;case KAGUYA_VACUUM_IMPACT,KAGUYA_PALM_CHARGE,KAGUYA_HAIR_FAN,TENSEIGAN_PULL,TENSEIGAN_REPULSE,TENSEIGAN_ABSORPTION,GOLDEN_WHEEL,SILVER_WHEEL->CHAKRA;case BYAKUGAN_PALM_BURST,BYAKUGAN_BODY_PULSE,BYAKUGAN_TENKETSU_HIT,BYAKUGAN_PROTECTING_PALMS,MANGEKYO_MARK,MANGEKYO_BLINK,MANGEKYO_ECHO,MANGEKYO_RECURRENCE,MANGEKYO_REFLECTION,MANGEKYO_PRESSURE,MANGEKYO_MIND,MANGEKYO_WEAPON_TRACE,SHARINGAN_STAKES,SHARINGAN_ILLUSION_LOOP->CHAKRA;case RAIMEI_BODY,RAIMEI_BINDING,RAIMEI_ARMOR,RAIMEI_BOLT,RAIMEI_SPEAR,RAIMEI_CLOUD,RAIMEI_PULSE->SURFACE;case MEISUI_COAT,MEISUI_TENDRIL,MEISUI_SPHERE,MEISUI_CURRENT,MEISUI_WAVE,MEISUI_POOL,MEISUI_VORTEX,MEISUI_COLUMN,MEISUI_COLLAPSE,MEISUI_BURST,MEISUI_MIST->SURFACE;
// CLAY_DRAGON defers to ClayDragonModel.MATERIAL, and any shape not listed anywhere falls to the
// vanilla RenderType.m_110502_() type.
case RASENGAN,PLANETARY_RASENGAN,ORB,CATACLYSM_TORNADO,LINE,RING,IMPACT,SEAL,SHIELD,BUBBLE->CHAKRA;case SCORCH_HALO,SCORCH_HALO_BURST,TAILED_BEAST_BOMB->TWO_SIDED;case CLAY_DRAGON->ClayDragonModel.MATERIAL;case OIL_BULLET->SURFACE;case INK_BEAST, INK_GOD, INK_SCROLL, INK_CLOUD,YIN_FEATHERS,YIN_TREE,YIN_EYE,YIN_SCENERY,YIN_TOAD,YIN_CHAINS,SHADOW_TENDRIL,YIN_ECHO,CLAY_BOMB,CLAY_EFFIGY,CLAY_MINE,CLAY_BIND,CLAY_BLAST,ACID_STREAM,QUICKLIME_STREAM,QUICKLIME_BIND,RUBBER_BARRIER,LAVA_POOL,LAVA_ERUPTION,LAVA_BOULDER,MOLTEN_LANCE,LAVA_ARMOUR,LAVA_BURST,IRON_SAND_NEEDLES,IRON_SAND_ASSAULT,IRON_SAND_BRANCHES,IRON_SAND_HAIL,MAGNETIC_ANCHOR,GOLD_DUST_WALL,GOLD_DUST_WAVE,BONE_CAMELLIA,BONE_FLOWER,BONE_VINE,BONE_LARCH,BONE_FERN,BONE_WILLOW,GRAVITY_PUSH,GRAVITY_PULL,PRETA_BARRIER,BLACK_ROD,ASURA_MISSILE,ASURA_CANNON,ASURA_FIST,INDRA_ARROW,HUMAN_SOUL,PHANTOM_DRAGON,SPACE_SWAP,CHAIN,ICE_PETALS,CRYSTAL,NEEDLE,SHURIKEN,WEB,WEB_NET,SILK_THREAD,GOLD_ARROW,COCOON,ISOBU_SHELL,VINE,PETALS,BEE,WAVE,WATER_WAVE,WATER_SHARK,WATER_SPHERE,WATER_RING,WATER_POOL,WATER_MIRROR,WIND_BLADE,WIND_NET,WIND_CLAW,WIND_GUST,VORTEX,SLASH -> SURFACE;default->RenderType.m_110502_();};}}
