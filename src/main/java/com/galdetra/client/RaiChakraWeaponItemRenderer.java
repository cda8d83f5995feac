/*
 * Draws the mod's modeled weapon items from custom mesh geometry. The render entry sends two item
 * types to their own renderers. For every other stack it resolves a mesh kind and picks a scale.
 * It then shifts the pose either to a per-kind grip point (in-hand contexts) or to the mesh centre
 * (all other contexts), turns it a quarter turn and hands it to RaiWeaponMeshes with a colour and
 * light chosen from the item. mistPoint reuses the same kind, scale and held-alignment helpers, so
 * its points line up with the held mesh, and static counters record momoshiki weapon draws by
 * context.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.IronWeaponItem;
import com.galdetra.KokujinWeaponItem;
import com.galdetra.KokuyoWeaponItem;
import com.galdetra.ModeledWeaponItem;
import com.galdetra.RaiChakraWeaponItem;
import com.galdetra.GaldeTra;
import com.galdetra.ShurikenItem;
import com.galdetra.SusanooSwordItem;
import com.galdetra.WeaponTiers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;

import org.joml.Vector3f;

public final class RaiChakraWeaponItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created on the first instance() call and reused for every later call.
     */
    private static RaiChakraWeaponItemRenderer instance;
    /**
     * Incremented once per render call of a momoshiki weapon in any of the four hand contexts, so
     * it always equals the sum of the first-person and third-person counters.
     */
    private static long momoshikiWeaponFrames;
    private static long momoshikiFirstPersonFrames;
    private static long momoshikiThirdPersonFrames;
    public static long momoshikiWeaponFrames() { return momoshikiWeaponFrames; }
    public static long momoshikiFirstPersonFrames() { return momoshikiFirstPersonFrames; }
    public static long momoshikiThirdPersonFrames() { return momoshikiThirdPersonFrames; }

    private RaiChakraWeaponItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static RaiChakraWeaponItemRenderer instance() {
        if (instance == null) instance = new RaiChakraWeaponItemRenderer();
        return instance;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // These two item types return before any pose change, so nothing needs restoring for them.
        if (stack.m_41720_() instanceof KokuyoWeaponItem) { KokuyoRenderer.weapon(stack, context, pose, buffers); return; }
        if (stack.m_41720_() instanceof KokujinWeaponItem) { KokujinWeaponRenderer.render(stack, context, pose, buffers); return; }
        int kind = meshKind(stack);
        boolean chakra = stack.m_41720_() instanceof RaiChakraWeaponItem;
        boolean momoshiki = stack.m_41720_() instanceof RaiChakraWeaponItem weapon && weapon.momoshiki();
        // A negative kind means meshKind matched nothing; render then draws nothing and leaves the
        // pose untouched.
        if (kind < 0) return;
        boolean kinshiki = stack.m_150930_(GaldeTra.KINSHIKI_BATTLEAXE.get());
        // The Kinshiki battleaxe forces its own colour; otherwise SusanooWeaponGlow supplies one,
        // and 0 is treated below as no Susanoo glow.
        int susanooColor = kinshiki ? 0xFFFF2038 : SusanooWeaponGlow.color(stack);
        // Only iron-line weapons that are also TieredItem get a tier tint; everything else stays
        // 0xFFFFFFFF, which later counts as untinted.
        int materialColor = (stack.m_41720_() instanceof IronWeaponItem || stack.m_41720_() instanceof IronWeaponItem.BattleAxe) && stack.m_41720_() instanceof TieredItem weapon ? materialColor(weapon.m_43314_()) : 0xFFFFFFFF;
        // The saved state is restored after the mesh is drawn, so the centring, grip shift and
        // rotation do not leak into the caller's pose.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        boolean held = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        float modelScale = modelScale(stack, kind, susanooColor, held);
        // In-hand contexts align the grip; every other display context centres the mesh from
        // per-kind pixel coordinates divided by 16 into block units. Example: kind 2 at scale 1
        // shifts x by 2.35/16 ≈ 0.147 and y by -9.175·L/16 ≈ -0.573·L, where L is lengthScale(2).
        if (held) alignHeld(pose, kind, modelScale); else {
        float centerY = switch (kind) { case 0, 5 -> 13.61744F; case 1, 15 -> 4.45F; case 2 -> 9.175F; case 4 -> 4.155F; case 6 -> 16.76744F; case 7 -> 14.0925F; case 8 -> 12.6F; case 9 -> 3.991F; case 10 -> 15.46F; case 11 -> 12.305F; case 12 -> 10.479555F; case 13 -> 13.625F; case 14 -> 6.97F; case 16 -> 12.35F; case 17 -> 13.74F; case 18 -> 14.715F; case 21 -> 24.65F; case 22 -> 7.05F; case 23 -> 9.65F; case 24 -> 4.975F; default -> 0.0F; };
        float centerX = kind == 2 ? -2.35F : kind == 12 ? 9.135F : kind == 16? 0.15F : kind == 21 || kind == 23 ? 9.325F : 0.0F;
        pose.m_252880_(-centerX * modelScale / 16.0F, -centerY * RaiWeaponMeshes.lengthScale(kind) * modelScale / 16.0F, 0.0F);
        }
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        // Priority is the momoshiki colour, then a non-zero Susanoo colour, then the chakra
        // colour, then the tier tint.
        int color = momoshiki ? 0xF0FF3028 : susanooColor != 0 ? susanooColor : chakra ? 0xF0FF2D41 : materialColor;
        // Chakra and Susanoo-coloured weapons use a fixed light value instead of the passed world
        // light. The last argument is true for momoshiki, tier-tinted stacks, kinds 7 and 13 with
        // a Susanoo colour, or a Susanoo-coloured stack whose tag holds SusanooWeaponColor.
        RaiWeaponMeshes.render(kind, pose, SusanooWeaponGlow.directTextures(buffers), color, modelScale, chakra || susanooColor != 0 ? 15728880 : light, overlay, momoshiki || materialColor != 0xFFFFFFFF || (kind == 7 || kind == 13) && susanooColor != 0 || susanooColor != 0 && stack.m_41782_() && stack.m_41783_().m_128441_("SusanooWeaponColor"));
        pose.m_85849_();
        // Each call adds one, so these count render calls in the matching contexts.
        if (momoshiki && held) momoshikiWeaponFrames++;
        if (momoshiki && (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)) momoshikiFirstPersonFrames++;
        if (momoshiki && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) momoshikiThirdPersonFrames++;
    }

    /**
     * Checks run in order and the first match wins: fans map to 13, Itachi's claymore to 7, other
     * Susanoo swords to 5, shuriken to 3, and unmatched stacks to -1.
     */
    private static int meshKind(ItemStack stack) {
        if (stack.m_41720_() instanceof RaiChakraWeaponItem weapon) return weapon.kind;
        if (stack.m_41720_() instanceof IronWeaponItem weapon) return weapon.kind;
        if (stack.m_41720_() instanceof IronWeaponItem.BattleAxe) return 2;
        if (stack.m_41720_() instanceof ModeledWeaponItem weapon) return weapon.modelKind;
        if (stack.m_41720_() instanceof ShurikenItem) return 3;
        if (stack.m_150930_(GaldeTra.SUSANOO_MADARA_FAN.get())
                || stack.m_150930_(GaldeTra.SUSANOO_MADARA_ETERNAL_FAN.get())) return 13;
        if (stack.m_150930_(GaldeTra.ITACHIS_SUSANOO_CLAYMORE.get())) return 7;
        if (stack.m_41720_() instanceof SusanooSwordItem) return 5;
        return -1;
    }

    /**
     * Base scale is 3.3 for kind 3 when chakra or Susanoo-coloured, 1.5 for kind 5, 2.0 for kind
     * 8, 0.5 for kind 6, and 1.0 otherwise. The Kinshiki battleaxe multiplies that by 1.7, so kind
     * 8 would give 3.4. A held kind 6 always returns 0.75, ignoring both the base and the
     * multiplier.
     */
    private static float modelScale(ItemStack stack, int kind, int color, boolean held) {
        float scale = kind == 3 && (stack.m_41720_() instanceof RaiChakraWeaponItem || color != 0) ? 3.3F
                : kind == 5 ? 1.5F : kind == 8 ? 2.0F
                : kind == 6 ? 0.5F : 1.0F;
        if (stack.m_150930_(GaldeTra.KINSHIKI_BATTLEAXE.get())) scale *= 1.7F;
        return held && kind == 6 ? 0.75F : scale;
    }

    /**
     * Lowers the mesh by its per-kind grip height in pixels, scaled by lengthScale and the model
     * scale, so the grip lands at the hand origin. Example: held kind 6 has scale 0.75, so y =
     * -7·L·0.75/16 ≈ -0.328·L. Kinds 17 and 18 get a further small x nudge, and kind 17 also moves
     * one pixel (0.0625) in z.
     */
    private static void alignHeld(PoseStack pose, int kind, float scale) {
        float gripY = switch (kind) { case 0, 5 -> -0.65F; case 2 -> -0.175F; case 4 -> -0.8F; case 6 -> 7.0F; case 7 -> 0.24F; case 8 -> 5.0F; case 10 -> -1.245F; case 11 -> -1.85F; case 12 -> 1.2F; case 14 -> 0.1F; case 16 -> 12.35F; case 17, 18 -> -0.45F; case 21 -> 21.0F; case 22 -> -5.5F; default -> 0.0F; };
        pose.m_252880_(0.0F, -gripY * RaiWeaponMeshes.lengthScale(kind) * scale / 16.0F, 0.0F);
        if (kind == 17 || kind == 18) pose.m_252880_(0.0034375F, 0.0F, kind == 17 ? 0.0625F : 0.0F);
    }

    /** Returns a mist point on the weapon mesh using this renderer's held-item transforms, or null without a mesh. */
    static Vector3f mistPoint(ItemStack stack, int point, PoseStack pose) {
        // Repeats render's held branch in the same order but applies it straight to the caller's
        // pose without saving it, so the caller owns any restore. It always assumes an in-hand
        // context.
        int kind = meshKind(stack);
        if (kind < 0) return null;
        float scale = modelScale(stack, kind, SusanooWeaponGlow.color(stack), true);
        pose.m_85837_(0.5, 0.5, 0.5);
        alignHeld(pose, kind, scale);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        return RaiWeaponMeshes.mistPoint(kind, point, pose, scale);
    }

    /**
     * Maps vanilla and WeaponTiers tiers to tints; iron and any unlisted tier return 0xFFFFFFFF,
     * which render treats as untinted.
     */
    private static int materialColor(Tier tier) {
        if (tier == Tiers.WOOD) return 0xFFA57846;
        if (tier == Tiers.STONE) return 0xFF909090;
        if (tier == Tiers.GOLD) return 0xFFFFD54F;
        if (tier == Tiers.DIAMOND) return 0xFF55E6DD;
        if (tier == Tiers.NETHERITE) return 0xFF62565E;
        if (tier == WeaponTiers.COPPER) return 0xFFE99865;
        if (tier == WeaponTiers.TITANIUM) return 0xFFC5D1E8;
        return 0xFFFFFFFF;
    }
}
