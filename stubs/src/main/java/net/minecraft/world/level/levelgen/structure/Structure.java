// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.Structure, as the mod uses it. Not the real class (no world generation runs here).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;

public abstract class Structure {
    protected final StructureSettings f_226555_; // settings

    protected Structure(StructureSettings settings) { this.f_226555_ = settings; }

    // a codec for a structure built from its settings alone (nothing is serialised here)
    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) { return new Simple<>(factory); } // simpleCodec
    /** The codec simpleCodec makes: it builds a structure from its settings alone. */
    public record Simple<S extends Structure>(Function<StructureSettings, S> factory) implements Codec<S> {}
    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context); // findGenerationPoint
    public abstract StructureType<?> m_213658_(); // type

    public static final class GenerationContext {
    }
    public static final class GenerationStub {
        private final BlockPos position;
        public GenerationStub(BlockPos position) { this.position = position; }
        public BlockPos f_226675_() { return position; } // position
    }
    public static final class StructureSettings {
    }
}
