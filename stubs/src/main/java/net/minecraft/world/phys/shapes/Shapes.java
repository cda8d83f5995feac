// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.Shapes, as the mod uses it. Not the real class.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    static VoxelShape of(List<AABB> boxes) { return new VoxelShape(boxes) {}; }

    public static VoxelShape m_83040_() { return EMPTY; } // empty
    public static VoxelShape m_83144_() { return BLOCK; } // block
    /**
     * Reversed bounds give the empty shape here; the game's Shapes.box throws
     * IllegalArgumentException when a minimum exceeds its maximum.
     */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { // box
        return x1 >= x2 || y1 >= y2 || z1 >= z2 ? EMPTY : of(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape m_83064_(AABB box) { return m_83048_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_); } // create
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) { List<AABB> l = new ArrayList<>(a.m_83299_()); l.addAll(b.m_83299_()); return of(l); } // or
}
