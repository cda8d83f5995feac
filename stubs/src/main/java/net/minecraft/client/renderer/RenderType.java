// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.RenderType, as the mod uses it. Not the real class.
// A named render type with its vertex format, mode and state; the vanilla factories cache one type per texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries a vertex format, mode, buffer size and two flags, and its composite state keeps only
 * texture, shader and outline; composite types pass empty setup and clear actions, so unlike the
 * game nothing is applied around a draw.
 */
public abstract class RenderType extends net.minecraft.client.renderer.RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
    }

    public VertexFormat m_110508_() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }
    public int m_110507_() { return bufferSize; }
    public boolean m_110405_() { return affectsCrumbling; }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                        boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    public static RenderType m_173209_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return m_173215_(name, format, mode, bufferSize, false, false, state);
    }

    private static RenderType cached(String name, ResourceLocation texture, VertexFormat format) {
        String key = texture == null ? name : name + "[" + texture + "]";
        // Every vanilla factory gets QUADS mode, 256 bytes and crumbling on here; in the game
        // lines uses LINES mode, lines and lightning do not affect crumbling, and
        // entity_translucent sorts on upload.
        return CACHE.computeIfAbsent(key, k -> m_173215_(name, format, VertexFormat.Mode.QUADS, 256, true, false,
                texture == null ? CompositeState.m_110628_().m_110691_(false)
                        : CompositeState.m_110628_().m_173290_(new TextureStateShard(texture, false, false)).m_110691_(true)));
    }
    public static RenderType m_110452_(ResourceLocation t) { return cached("entity_cutout", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110446_(ResourceLocation t) { return cached("entity_solid", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110458_(ResourceLocation t) { return cached("entity_cutout_no_cull", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110464_(ResourceLocation t) { return cached("entity_cutout_no_cull_z_offset", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110470_(ResourceLocation t) { return cached("entity_smooth_cutout", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110473_(ResourceLocation t) { return cached("entity_translucent", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110488_(ResourceLocation t) { return cached("eyes", t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110436_(ResourceLocation t, float u, float v) { return cached("energy_swirl_" + u + "_" + v, t, DefaultVertexFormat.f_85812_); }
    public static RenderType m_110502_() { return cached("lightning", null, DefaultVertexFormat.f_85815_); }
    public static RenderType m_110504_() { return cached("lines", null, DefaultVertexFormat.f_85815_); }
    public static RenderType m_269166_() { return cached("debug_quads", null, DefaultVertexFormat.f_85815_); }
    public static RenderType m_285907_() { return cached("gui", null, DefaultVertexFormat.f_85815_); }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling, boolean sort, CompositeState state) {
            super(name, format, mode, bufferSize, crumbling, sort, NOTHING, NOTHING);
            this.state = state;
        }
        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard texture;
        final ShaderStateShard shader;
        final boolean outline;
        private CompositeState(EmptyTextureStateShard texture, ShaderStateShard shader, boolean outline) { this.texture = texture; this.shader = shader; this.outline = outline; }
        public Optional<ResourceLocation> texture() { return texture == null ? Optional.empty() : texture.m_142706_(); }

        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard texture;
            private ShaderStateShard shader;
            public CompositeStateBuilder m_173290_(EmptyTextureStateShard texture) { this.texture = texture; return this; }
            public CompositeStateBuilder m_173292_(ShaderStateShard shader) { this.shader = shader; return this; }
            /**
             * Transparency, culling, depth test, write mask, lightmap and overlay shards are
             * dropped, so a built state keeps only texture, shader and outline.
             */
            public CompositeStateBuilder m_110685_(TransparencyStateShard s) { return this; }
            public CompositeStateBuilder m_110661_(CullStateShard s) { return this; }
            public CompositeStateBuilder m_110663_(DepthTestStateShard s) { return this; }
            public CompositeStateBuilder m_110687_(WriteMaskStateShard s) { return this; }
            public CompositeStateBuilder m_110671_(LightmapStateShard s) { return this; }
            public CompositeStateBuilder m_110677_(OverlayStateShard s) { return this; }
            public CompositeState m_110691_(boolean outline) { return new CompositeState(texture, shader, outline); }
        }
    }
}
