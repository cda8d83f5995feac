// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.LevelEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) { this.level = level; }
    public LevelAccessor getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }
    /** A level is unloaded: the server stops or a dimension is dropped. */
    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }
    public static class Save extends LevelEvent {
        public Save(LevelAccessor level) { super(level); }
    }
    /** The spawn list for one natural spawn attempt; handlers may change it, cancelling spawns nothing. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class PotentialSpawns extends LevelEvent {
        private final MobCategory mobcategory;
        private final BlockPos pos;
        private final List<MobSpawnSettings.SpawnerData> list;

        public PotentialSpawns(LevelAccessor level, MobCategory category, BlockPos pos, List<MobSpawnSettings.SpawnerData> oldList) {
            super(level);
            this.pos = pos;
            this.mobcategory = category;
            this.list = new java.util.ArrayList<>(oldList);
        }
        public MobCategory getMobCategory() { return mobcategory; }
        public BlockPos getPos() { return pos; }
        public List<MobSpawnSettings.SpawnerData> getSpawnerDataList() { return Collections.unmodifiableList(list); }
        public void addSpawnerData(MobSpawnSettings.SpawnerData data) { list.add(data); }
        public boolean removeSpawnerData(MobSpawnSettings.SpawnerData data) { return list.remove(data); }
    }
}
