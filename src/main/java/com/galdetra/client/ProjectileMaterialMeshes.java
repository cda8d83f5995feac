/*
 * Builds procedural sphere meshes for projectile effects by writing four vertices per
 * latitude-longitude cell straight into a VertexConsumer. Each vertex colour comes from fixed
 * light directions and wave functions that move with age. The public entry points take the current
 * matrix from the PoseStack and hand it to surface, which tessellates the sphere and calls vertex
 * for each point. The tailedBeast and fireball flags pick one of three shading branches, and water
 * is the default. The droplet and ember helpers nest extra surface calls inside m_85836_/m_85849_
 * pairs, lightning chains tubes from JutsuEffectRenderer along a seeded random path, and all
 * colour blending goes through mix.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ProjectileMaterialMeshes {
    /**
     * Fixed direction compared against each normal in vertex to give the diffuse term, clamped at
     * zero on the side facing away.
     */
    private static final Vec3 LIGHT = new Vec3(-0.45D, 0.75D, -0.48D).m_82541_();
    /**
     * Second fixed direction used the same way for the specular term; vertex raises it to high
     * powers to narrow the highlight.
     */
    private static final Vec3 REFLECTION = new Vec3(-0.32D, 0.54D, 0.78D).m_82541_();

    private ProjectileMaterialMeshes() {}

    /**
     * Water shot: the default shading branch, with the caller's stretch applied along local z.
     */
    public static void waterBullet(PoseStack pose, VertexConsumer consumer, float radius, float stretch, float age) {
        surface(pose.m_85850_().m_252922_(), consumer, radius, stretch, age, false, false);
    }

    /**
     * Tapered oil blob of 10 rings by 24 sectors, four vertices per cell. loadAmount fades both
     * the dye colour and the sheen up from black, so 0 draws a pure black blob; mix clamps values
     * above 1.
     */
    static void oilBullet(PoseStack pose, VertexConsumer consumer, int dyeColor, float loadAmount) {
        Matrix4f pose4 = pose.m_85850_().m_252922_();
        int steps = 10;
        int sectors = 24;
        int color = mix(0x000000, dyeColor, loadAmount);
        int sheen = mix(0x000000, 0xE1BC7F, loadAmount);
        for (int step = 0; step < steps; step++) {
            for (int sector = 0; sector < sectors; sector++) {
                double longitudeA = sector * Math.PI * 2.0D / sectors;
                double longitudeB = (sector + 1) * Math.PI * 2.0D / sectors;
                // Latitude here is a 0..1 fraction rather than an angle; oilVertex multiplies it
                // by pi, so step 0 starts at one pole and the last step ends at the other.
                double latitudeA = (double) step / steps;
                double latitudeB = (double) (step + 1) / steps;
                oilVertex(pose4, consumer, color, sheen, latitudeA, longitudeA);
                oilVertex(pose4, consumer, color, sheen, latitudeA, longitudeB);
                oilVertex(pose4, consumer, color, sheen, latitudeB, longitudeB);
                oilVertex(pose4, consumer, color, sheen, latitudeB, longitudeA);
            }
        }
    }

    /**
     * Maps the 0..1 latitude to axis running from -1 to 1 and girth running from 0 to 1 and back
     * to 0. Radius grows with axis, from 0.88 times girth at the -z end to 1.24 at the +z end, and
     * z is axis times 1.24, which gives an egg shape. Example: latitude 0.5 gives axis 0, girth 1
     * and radius 1.06.
     */
    private static void oilVertex(Matrix4f pose, VertexConsumer consumer, int color, int sheen, double latitude, double longitude) {
        double axis = -Math.cos(latitude * Math.PI);
        double girth = Math.sin(latitude * Math.PI);
        double radius = girth * (1.06D + axis * 0.18D);
        double x = Math.cos(longitude);
        double y = Math.sin(longitude);
        // Reflection peaks where the surface faces one fixed direction. The power of 12 confines
        // the strong sheen to a small spot, while the linear 0.18 part adds a broad glow.
        double reflection = Math.max(0.0D, (x * -0.42D + y * 0.82D) * girth + axis * 0.38D);
        int tint = mix(color, sheen, reflection * 0.18D + Math.pow(reflection, 12.0D) * 0.65D);
        consumer.m_252986_(pose, (float) (x * radius), (float) (y * radius), (float) (axis * 1.24D))
                .m_6122_((tint >> 16) & 255, (tint >> 8) & 255, tint & 255, 255).m_5752_();
    }

    /**
     * Three shrinking drops trail behind the shot. Drop n sits at radius*(1.8+1.05n) along -z with
     * size radius*(0.14-0.025n), which is 0.14, 0.115 and 0.09 of radius, and it wobbles sideways
     * with sine and cosine of age.
     */
    public static void waterDroplets(PoseStack pose, VertexConsumer consumer, float radius, float age) {
        for (int droplet = 0; droplet < 3; droplet++) {
            // Each drop's offset is bracketed by this call and m_85849_, so the drops do not add
            // up each other's offsets.
            pose.m_85836_();
            double distance = radius * (1.8D + droplet * 1.05D);
            pose.m_85837_(Math.sin(droplet * 2.4D + age * 0.055D) * radius * 0.18D,
                    Math.cos(droplet * 1.7D + age * 0.045D) * radius * 0.14D, -distance);
            // A drop radius under 0.1 switches surface to its coarse 12 by 8 grid; stretch 1.55
            // lengthens each drop along z.
            surface(pose.m_85850_().m_252922_(), consumer, radius * (0.14F - droplet * 0.025F), 1.55F, age, false, false);
            pose.m_85849_();
        }
    }

    /**
     * Swirling dark orb with no stretch; the tailedBeast branch cuts the surface ripple to 12
     * percent.
     */
    public static void tailedBeastBomb(PoseStack pose, VertexConsumer consumer, float radius, float age) {
        surface(pose.m_85850_().m_252922_(), consumer, radius, 1.0F, age, true, false);
    }

    /**
     * Main fireball, slightly stretched, plus four embers. The embers shrink from 0.5 to 0.29 of
     * radius, circle the axis at 0.35 radius and trail back from 0.6 to 1.29 radius along -z.
     */
    public static void fireball(PoseStack pose, VertexConsumer consumer, float radius, float age) {
        surface(pose.m_85850_().m_252922_(), consumer, radius, 1.12F, age, false, true);
        for (int ember = 0; ember < 4; ember++) {
            pose.m_85836_();
            double angle = ember * 1.8D + age * 0.04D;
            pose.m_85837_(Math.sin(angle) * radius * 0.35D, Math.cos(angle) * radius * 0.35D, -radius * (0.6D + ember * 0.23D));
            // Adding ember*4 to age shifts the phase of each ember's flame pattern, so the embers
            // do not flicker in unison.
            surface(pose.m_85850_().m_252922_(), consumer, radius * (0.5F - ember * 0.07F), 1.65F, age + ember * 4.0F, false, true);
            pose.m_85849_();
        }
    }

    /**
     * Splits a sphere into latitude bands from -pi/2 to pi/2 and longitude sectors around y,
     * emitting each quad in latA-lonA, latB-lonA, latB-lonB, latA-lonB order. Radii under 0.1 get
     * 12 by 8 cells whatever the type; otherwise fireballs get 20 by 12 and the rest 24 by 14.
     */
    private static void surface(Matrix4f pose, VertexConsumer consumer, float radius, float stretch, float age, boolean tailedBeast, boolean fireball) {
        int longitudes = radius < 0.1F ? 12 : fireball ? 20 : 24;
        int latitudes = radius < 0.1F ? 8 : fireball ? 12 : 14;
        for (int lat = 0; lat < latitudes; lat++) {
            for (int lon = 0; lon < longitudes; lon++) {
                double latA = -Math.PI / 2.0D + Math.PI * lat / latitudes;
                double latB = -Math.PI / 2.0D + Math.PI * (lat + 1) / latitudes;
                double lonA = lon * Math.PI * 2.0D / longitudes;
                double lonB = (lon + 1) * Math.PI * 2.0D / longitudes;
                vertex(pose, consumer, latA, lonA, radius, stretch, age, tailedBeast, fireball);
                vertex(pose, consumer, latB, lonA, radius, stretch, age, tailedBeast, fireball);
                vertex(pose, consumer, latB, lonB, radius, stretch, age, tailedBeast, fireball);
                vertex(pose, consumer, latA, lonB, radius, stretch, age, tailedBeast, fireball);
            }
        }
    }

    /**
     * The unit normal also serves as the position direction, so the vertex lands at radius times
     * normal, with z further multiplied by stretch. A moving sine wave scaled by cos(latitude)
     * changes the radius by up to 1.8 percent and is zero at the poles, so the pole vertices still
     * coincide.
     */
    private static void vertex(Matrix4f pose, VertexConsumer consumer, double latitude, double longitude,
                               float radius, float stretch, float age, boolean tailedBeast, boolean fireball) {
        Vec3 normal = new Vec3(Math.cos(latitude) * Math.cos(longitude), Math.sin(latitude),
                Math.cos(latitude) * Math.sin(longitude));
        double diffuse = Math.max(0.0D, normal.m_82526_(LIGHT));
        double specular = Math.max(0.0D, normal.m_82526_(REFLECTION));
        int color;
        double displacement = Math.sin((longitude * 3.0D + latitude * 4.0D - age * 0.1D)) * Math.cos(latitude) * 0.018D;
        int alpha;
        // The base colour runs from near-black to dark violet with diffuse light. The positive and
        // negative lobes of a spiral wave then add red and blue streaks, kept thin by the powers 7
        // and 8. Displacement drops to 0.12 times, about 0.2 percent of radius.
        if (tailedBeast) {
            double vortex = longitude * 3.0D + latitude * 5.0D + Math.sin(latitude * 4.0D - age * 0.09D) * 0.7D + age * 0.08D;
            double spiral = Math.sin(vortex) * Math.cos(latitude);
            color = mix(0x070610, 0x261A38, 0.12D + diffuse * 0.72D);
            color = mix(color, 0x964052, Math.pow(Math.max(0.0D, spiral), 7.0D) * 0.57D);
            color = mix(color, 0x375884, Math.pow(Math.max(0.0D, -spiral), 8.0D) * 0.62D);
            color = mix(color, 0x9A91A9, Math.pow(specular, 18.0D) * 0.55D);
            alpha = 255;
            displacement *= 0.12D;
        } else if (fireball) {
            double curl = Math.sin(latitude * 4.0D + longitude * 2.0D + age * 0.12D);
            double tongue = 0.5D + 0.5D * Math.sin(longitude * 5.0D + latitude * 7.0D + curl - age * 0.27D);
            color = mix(0x9A2111, 0xFF9A22, 0.17D + tongue * 0.65D + diffuse * 0.18D);
            color = mix(color, 0xFFF1AA, Math.pow(tongue, 5.0D) * (0.47D + normal.f_82481_ * 0.26D) + Math.pow(specular, 4.0D) * 0.58D);
            displacement *= 3.0D + tongue * 3.0D;
            alpha = 235;
        } else {
            double lens = Math.sin(normal.f_82481_ * 12.0D - age * 0.24D + 2.2D * normal.f_82479_ * normal.f_82480_);
            double caustic = Math.pow(Math.max(0.0D, lens), 8.0D) * (0.2D + diffuse * 0.8D);
            color = mix(0x13405B, 0x5CB0CD, 0.16D + diffuse * 0.76D);
            color = mix(color, 0xADFFF4, caustic * 0.45D);
            color = mix(color, 0xE8F9F8, Math.pow(specular, 7.0D) * 0.72D);
            color = mix(color, 0xFFFFFF, Math.pow(specular, 35.0D) * 0.5D);
            alpha = 225;
        }
        double displaced = radius * (1.0D + displacement);
        consumer.m_252986_(pose, (float) (normal.f_82479_ * displaced), (float) (normal.f_82480_ * displaced),
                        (float) (normal.f_82481_ * displaced * stretch))
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha).m_5752_();
    }

    /**
     * Builds a bolt of 11 segments from z=-length/2 to +length/2, each joint shifted in x and y by
     * up to 2.25 percent of length. Steps 3, 6 and 8 each sprout a two-segment branch. The same
     * seed gives the same bolt only while the random draws keep this order.
     */
    public static void lightning(PoseStack pose, VertexConsumer consumer, float length, float radius, long seed) {
        RandomSource random = RandomSource.m_216335_(seed);
        Vec3 from = new Vec3(0.0D, 0.0D, -length * 0.5D);
        Matrix4f pose4 = pose.m_85850_().m_252922_();
        for (int step = 1; step <= 11; step++) {
            Vec3 to = new Vec3((random.m_188500_() - 0.5D) * length * 0.045D,
                    (random.m_188500_() - 0.5D) * length * 0.045D,
                    -length * 0.5D + length * step / 11.0F);
            boltSegment(consumer, pose4, from, to, radius);
            if (step == 3 || step == 6 || step == 8) {
                Vec3 branchEnd = to.m_82520_((random.m_188500_() - 0.5D) * length * 0.2D,
                        (random.m_188500_() - 0.5D) * length * 0.2D, -length * 0.12D);
                // Pushing the midpoint by radius*(3,-2) makes each branch kink instead of running
                // straight, and the branch thins from 0.42 to 0.2 of the main radius.
                Vec3 branchMid = to.m_165921_(branchEnd, 0.5D).m_82520_(radius * 3.0F, -radius * 2.0F, 0.0D);
                boltSegment(consumer, pose4, to, branchMid, radius * 0.42D);
                boltSegment(consumer, pose4, branchMid, branchEnd, radius * 0.2D);
            }
            from = to;
        }
    }

    /**
     * Three nested tubes on the same segment: a wide faint blue glow at 2.4 times radius, a blue
     * body, and a thin near-white core at 0.3 times radius. Alpha rises inward from 32 to 250.
     */
    private static void boltSegment(VertexConsumer consumer, Matrix4f pose, Vec3 from, Vec3 to, double radius) {
        JutsuEffectRenderer.tube(consumer, pose, from, to, radius * 2.4D, 0x3C8FD9, 32);
        JutsuEffectRenderer.tube(consumer, pose, from, to, radius, 0x83CCF5, 145);
        JutsuEffectRenderer.tube(consumer, pose, from, to, radius * 0.3D, 0xF2FDFF, 250);
    }

    /**
     * Blends each RGB channel linearly with amount clamped to 0..1. Inputs are read as 0xRRGGBB,
     * any alpha byte is dropped, and the cast to int truncates. Example: mix(0x000000, 0xFF0000,
     * 0.5) gives red 127.5, truncated to 127, so 0x7F0000.
     */
    private static int mix(int first, int second, double amount) {
        double value = Math.max(0.0D, Math.min(1.0D, amount));
        int red = (int) (((first >> 16) & 255) * (1.0D - value) + ((second >> 16) & 255) * value);
        int green = (int) (((first >> 8) & 255) * (1.0D - value) + ((second >> 8) & 255) * value);
        int blue = (int) ((first & 255) * (1.0D - value) + (second & 255) * value);
        return (red << 16) | (green << 8) | blue;
    }
}
