// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool, as the mod uses it. Not the real class: weighted elements, one entry per weight.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<StructurePoolElement> templates = new ArrayList<>();

    public StructureTemplatePool(List<StructurePoolElement> weighted) { templates.addAll(weighted); }

    public StructurePoolElement m_227360_(RandomSource random) { return templates.get(random.m_188503_(templates.size())); } // getRandomTemplate
    public List<StructurePoolElement> m_227362_(RandomSource random) { // getShuffledTemplates: a fresh mutable list
        List<StructurePoolElement> out = new ArrayList<>(templates);
        for (int i = out.size() - 1; i > 0; i--) java.util.Collections.swap(out, i, random.m_188503_(i + 1));
        return out;
    }
    public int m_210577_() { return templates.size(); } // size
}
