// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.RenderStateShard, as the mod uses it. Not the real class.
// A named piece of render state with setup and clear actions; the vanilla shards do nothing here.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds a name and a setup and clear action for one piece of render state; every vanilla shard
 * here passes empty actions, while the game's set and reset blending, culling, depth testing,
 * write masks, lightmap, overlay and shader in them.
 */
public abstract class RenderStateShard {
    protected static final Runnable NOTHING = () -> { };
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", NOTHING, NOTHING);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final ShaderStateShard f_173104_ = new ShaderStateShard("position_color");
    protected static final ShaderStateShard f_173074_ = new ShaderStateShard("rendertype_entity_translucent_emissive");
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard("rendertype_entity_translucent");

    protected final String f_110133_;
    private final Runnable setup, clear;

    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.f_110133_ = name; this.setup = setup; this.clear = clear; }
    public void m_110185_() { setup.run(); }
    public void m_110188_() { clear.run(); }
    @Override public String toString() { return f_110133_; }

    static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;
        BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) { super(name, setup, clear); this.enabled = enabled; }
    }
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) { super("cull", NOTHING, NOTHING, cull); }
    }
    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * The function argument is dropped and nothing is set up, unlike the game, whose setup
         * turns on depth testing with that function.
         */
        public DepthTestStateShard(String name, int function) { super("depth_test", NOTHING, NOTHING); }
    }
    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * Color and depth are ignored here; in the game this shard turns off color or depth
         * writing in setup where the flag is false.
         */
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask_state", NOTHING, NOTHING); }
    }
    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) { super("lightmap", NOTHING, NOTHING, lightmap); }
    }
    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) { super("overlay", NOTHING, NOTHING, overlay); }
    }
    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", NOTHING, NOTHING); this.shader = Optional.of(shader); }
        /**
         * The vanilla shader constants use this constructor and store no shader, so shader() gives
         * null for them; the game's constants each supply a shader instance.
         */
        ShaderStateShard(String name) { super(name, NOTHING, NOTHING); this.shader = Optional.empty(); }
        public ShaderInstance shader() { return shader.map(Supplier::get).orElse(null); }
    }
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() { super("texture", NOTHING, NOTHING); }
        protected Optional<ResourceLocation> m_142706_() { return Optional.empty(); }
    }
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { this.texture = texture; }
        @Override protected Optional<ResourceLocation> m_142706_() { return Optional.of(texture); }
    }
}
