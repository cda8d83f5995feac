// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.ExplosionEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }
    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    /** Before an explosion does anything; cancelling stops it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }
    /**
     * After the explosion found what it hits, before it hits it; handlers may remove entries from both lists. The
     * stand-in Explosion keeps no block list, so the one who explodes passes the blocks it will destroy (none by default).
     */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;
        private final List<BlockPos> blocks;
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) { this(level, explosion, entityList, new ArrayList<>()); }
        public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blocks) {
            super(level, explosion);
            this.entityList = entityList;
            this.blocks = blocks;
        }
        public List<BlockPos> getAffectedBlocks() { return blocks; }
        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
