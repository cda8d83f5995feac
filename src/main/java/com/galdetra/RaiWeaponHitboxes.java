/*
 * Computes axis-aligned boxes for weapon models in block units. local returns fixed boxes for
 * three kinds plus a shared fallback box. droppedWeapon maps the item to a kind, reads that kind's
 * pixel bounds from MODELS and scales them by a registry-name factor and a per-kind factor. It
 * then shifts the bounds by a per-kind top and centre offset and places the resulting box at the
 * item entity's position.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class RaiWeaponHitboxes {
    // Model bounds per weapon kind in model pixels: min x, y, z, max x, y, z
    private static final double[][] MODELS = {
            {-1.85, -4.3000000000000000, -0.8000000000000000, 1.8500000000000000, 31.5348865000000000, 0.8000000000000000},
            {-2.16, -25.3000000000000000, -0.6500000000000000, 2.1600000000000000, 34.2000000000000000, 0.6500000000000000},
            {-6.85, -4.3000000000000000, -0.6500000000000000, 2.1500000000000000, 22.6500000000000000, 0.6500000000000000},
            {-4.80,  -4.8000000000000000, -0.2000000000000000, 4.8000000000000000, 4.8000000000000000, 0.2000000000000000},
            {-2.18, -5.1400000000000000, -0.50000, 2.1800000000000000, 13.4500000000000000, 0.5000000000000000},
            {-2.3549101000000000, -4.3000000000000000, -0.4500000000000000, 2.3549101000000000, 31.5348865000000000, 0.4500000000000000},
            {-3.0000000000000000, 2.0000000000000000, -3.0000000000000000, 3.0000000000000000, 31.5348865000000000, 3.0000000000000000},
            {-6.74, -6.5150000000000000, -0.6272000000000000, 6.7400000000000000, 34.7000000000000000, 0.6272000000000000},
            {-4.24500, -2.8000000000000000, -1.4300000000000000, 4.0200000000000000, 28.0000000000000000, 1.4300000000000000},
            {-4.45, -6.0180000000000000, -0.590000, 4.4500000000000000, 14.0000000000000000, 0.5900000000000000},
            {-5.1000000000000000, -8.5800000000000000, -1.2100000000000000, 5.1000000000000000, 39.5000000000000000, 1.2100000000000000},
            {-4.6863200000000000, -8.8400000000000000, -2.8000000000000000, 4.6863200000000000, 33.4500000000000000, 2.8000000000000000},
            {-0.7800000000000000, -12.7408900000000000, -0.7000000000000000, 19.0500000000000000, 33.7000000000000000, 0.7000000000000000},
            {-7.98440, -3.6000000000000000, -0.6400000000000000, 7.9844000000000000, 30.8500000000000000, 0.6400000000000000},
            {-3.22265690, -3.5200000000000000, -0.5000000000000000, 3.2226569000000000, 17.4600000000000000, 0.5000000000000000},
            {-2.16, -25.3000000000000000, -0.6500000000000000, 2.1600000000000000, 34.2000000000000000, 0.6500000000000000},
            {-0.2250000000000000, -2.8000000000000000, -0.38, 0.5250000000000000, 27.500, 0.3700000000000000},
            {-8.45928000000, -6.7200000000000000, -1.8483800000, 8.4592800000000000, 34.2000000000000000, 1.8483800000},
            {-8.45928000000, -4.7700000000000000, -0.8483800000, 8.4592800000000000, 34.2000000000000000, 0.8483800000},
            {-0.4000000000000000, -13.625, -0.3978, 19.0500000000000000, 32.925000, 0.3978000000000000},
            {-34.0163232000000000, -30.6765025000000000, -1.2500000000000000, 19.4000000000000000, 23.2000000000000000, 1.2500000000000000},
            {-0.4000000000000000, 16.375, -0.3978, 19.0500000000000000, 32.925000, 0.3978000000000000},
            {-2.05452000000, -10.1500000000000000, -2.05452000000, 2.05452000000, 24.250000000000, 2.05452000000},
            {-0.4000000000000000, -13.625, -0.3978, 19.0500000000000000, 32.925000, 0.3978000000000000},
            {-8.87000, -25.3000000000000000, -0.650000, 8.87000, 35.250000000000, 0.65000000000000},
            {-2.670, -4.735000, -2.670, 2.6700000000, 5.700000000000000, 2.670000000000000},
            {-3.1224204000000000, 5.6000000000000000, -2.8499945000000000, 3.1089400000000000, 32.0000000000000000, 2.8490200000000000}};

    private RaiWeaponHitboxes() {}
    /**
     * Gives boxes relative to the weapon's own origin. Kinds 0, 1 and 2 get their own shapes, and
     * every other kind gets a thin 1.98-block square.
     */
    public static AABB local(int kind) { return switch(kind){case 0 -> new AABB(-0.115625,-0.05,-0.26875,0.115625,0.05,1.97093125); case 1 -> new AABB(-0.135,-0.040625,-1.58125,0.135,0.040625,2.1375); case 2 -> new AABB(-0.428125,-0.040625,-0.26875,0.134375,0.040625,1.415625); default -> new AABB(-0.99,-0.04125,-0.99,0.99,0.04125,0.99);}; }
    public static AABB droppedWeapon(ItemEntity entity) {
        ItemStack stack = entity.m_32055_();
        Item item = stack.m_41720_();
        // The instanceof checks run in order and the first match wins, so an item matching several
        // classes takes the earliest kind; items matching none get -1.
        int kind = item instanceof RaiChakraWeaponItem c ? c.kind
                : item instanceof IronWeaponItem i ? i.kind
                : item instanceof IronWeaponItem.BattleAxe ? 2
                : item instanceof ModeledWeaponItem m ? m.modelKind
                : item instanceof ShurikenItem ? 3
                : item instanceof SusanooSwordItem ? 5 : -1;
        // Unknown kinds, or kinds past the last MODELS row, get a fixed box 0.36 blocks wide
        // spanning 0.02 to 0.65 blocks above the entity.
        if (kind < 0 || kind >= MODELS.length) return new AABB(-0.18, 0.02, -0.18, 0.18, 0.65, 0.18).m_82383_(entity.m_20182_());
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        String path = id == null ? "" : id.m_135815_();
        // A missing registry key gives an empty path and so falls through to the default 0.35.
        double inventoryScale = path.equals("rai_shuriken") ? 0.7 : path.startsWith("susanoo_") && path.endsWith("_sword") ? 0.16 : 0.35;
        // Kind 3 is enlarged only for chakra items or stacks tagged with SusanooWeaponColor; other
        // shuriken items keep factor 1.0.
        double handheld = kind == 3 && (item instanceof RaiChakraWeaponItem || stack.m_41782_() && stack.m_41783_().m_128441_("SusanooWeaponColor")) ? 3.3
                : kind == 5 ? 1.5
                : kind == 8 ? 2.0
                : kind == 6 ? 0.5 : 1.0;
        // top is a pixel offset subtracted from both vertical bounds; kinds 3, 19, 20, 25 and 26
        // have no case and use 0.
        double top = switch (kind) {
            case 6 -> 16.76744;
            case 5, 0 -> 13.61744;
            case 15, 1 -> 4.45;
            case 2 -> 9.175;
            case 4 -> 4.155;
            case 7 -> 14.0925;
            case 8 -> 12.6;
            case 9 -> 3.991;
            case 10 -> 15.46;
            case 11 -> 12.305;
            case 12 -> 10.479555;
            case 13 -> 13.625;
            case 14 -> 6.97;
            case 16 -> 12.35;
            case 17 -> 13.74;
            case 18 -> 14.715;
            case 21 -> 24.65;
            case 23 -> 9.65;
            case 22 -> 7.05;
            case 24 -> 4.975;
            default -> 0;
        };
        // centre shifts the x bounds before their larger magnitude is taken, so a model off-centre
        // in x is measured from that point.
        double centre = kind == 2 ? -2.35
                : kind == 12 ? 9.135 :
                  kind == 16 ? 0.15 :
                  kind == 21 || kind == 23 ? 9.325 : 0;
        double[] v = MODELS[kind];
        // Dividing by 16 turns model pixels into blocks. For example, a chakra kind-0 item with an
        // unmatched path gives 1.0 × 0.35 / 16 = 0.021875.
        double scale = handheld * inventoryScale / 16.0;
        double x = Math.max(Math.abs(v[0] - centre), Math.abs(v[3] - centre)) * scale;
        double z = Math.max(Math.abs(v[2]), Math.abs(v[5])) * scale;
        // The half-width is the rectangle's diagonal, so the square covers the footprint at any
        // rotation around the vertical. In the kind-0 example, x = 1.85 × 0.021875 ≈ 0.0405 and z
        // = 0.8 × 0.021875 = 0.0175, which gives a radius of about 0.044.
        double radius = Math.sqrt(x * x + z * z);
        // In the kind-0 example, lift = 0.1 + 0.0875 + 0.1875 = 0.375.
        double lift = 0.1 + 0.25 * inventoryScale + 0.1875;
        // Adds 0.1 blocks of padding at each vertical end. In the kind-0 example, (−4.3 −
        // 13.61744) × 0.021875 + 0.275 ≈ −0.117 and (31.5349 − 13.61744) × 0.021875 + 0.475 ≈
        // 0.867.
        return new AABB(-radius, (v[1] - top) * scale + lift - 0.1, -radius, radius, (v[4] - top) * scale + lift + 0.1, radius).m_82383_(entity.m_20182_());
    }
}
