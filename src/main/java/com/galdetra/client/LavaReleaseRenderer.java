/*
 * Draws the lava-family jutsu effects as raw geometry. render checks the shape with supports,
 * works out a fade alpha and a vector from the effect's two endpoints, then builds each shape from
 * JutsuEffectRenderer tubes and quads plus the local pebble, boulder and pool helpers. pebble is
 * the base solid, boulder clusters pebbles, and pool draws a ringed disc unless the consumer is a
 * LavaJutsuTexture. Motion comes from time, while age drives the fade and the burst's growth.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ElementalVisualBounds;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class LavaReleaseRenderer {
    private LavaReleaseRenderer() {}

    /**
     * Returns true for exactly the ten shapes in render's switch; render draws nothing and returns
     * false for any other shape.
     */
    public static boolean supports(JutsuVisuals.Shape s) { return switch (s) {
        case ACID_STREAM, QUICKLIME_STREAM, QUICKLIME_BIND, RUBBER_BARRIER, LAVA_POOL,
             LAVA_ERUPTION, LAVA_BOULDER, MOLTEN_LANCE, LAVA_ARMOUR, LAVA_BURST -> true;
        default -> false;
    }; }

    public static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect e,
                                 float age, float time) {
        if (!supports(e.shape())) return false;
        // Alpha stays at 230 until the last three ticks, then falls linearly: ticks 20 and age
        // 18.5 give (20-18.5)/3 = 0.5, so 115. Effects shorter than three ticks fade across their
        // whole life.
        int alpha = (int) (230 * Math.min(1F, (e.ticks() - age) / Math.min(3F, e.ticks())));
        Vec3 delta = e.to().m_82546_(e.from());
        Matrix4f m = pose.m_85850_().m_252922_();
        switch (e.shape()) {
            case ACID_STREAM, QUICKLIME_STREAM -> {
                int color = e.shape() == JutsuVisuals.Shape.ACID_STREAM ? 0xBFA775 : 0xE2DFC8;
                Vec3 axis = delta.m_82541_(); Vec3 side = axis.m_82537_(new Vec3(0,1,0)).m_82541_();
                // Five strands, offsets -2 to 2, each chaining 18 segments from f_82478_ through
                // points taken from ElementalVisualBounds.
                for (int strand = -2; strand <= 2; strand++) {
                    Vec3 last = Vec3.f_82478_;
                    for (int i = 1; i <= 18; i++) { double t=i/18D;
                        Vec3 p = ElementalVisualBounds.acidStreamPoint(delta, e.size(), strand, i, time);
                        JutsuEffectRenderer.tube(out,m,last,p,ElementalVisualBounds.acidStreamRadius(e.size(), t),color,alpha);
                        // A pebble sits on every third point, six per strand, growing outward: for
                        // size 2 at the last point, .07 + 2*1*.12 = .31.
                        if (i % 3 == 0) pebble(out,m,p, .07+e.size()*t*.12, 0xECE2BA,alpha); last=p; }
                } }
            case QUICKLIME_BIND -> {
                // Four stacked rings of twelve pebbles 30 degrees apart; each layer rises .25 and
                // shrinks by 8 percent, so layer 3 sits at height .85 with radius .76 of size.
                for (int layer = 0; layer < 4; layer++) for (int i=0;i<12;i++) {
                    double a=i*Math.PI/6, r=e.size()*(1-layer*.08);
                    Vec3 p=new Vec3(Math.cos(a)*r,.1+layer*.25,Math.sin(a)*r);
                    pebble(out,m,p,.18,e.color(),alpha); }
            }
            case RUBBER_BARRIER -> {
                // The rotation is applied to pose itself and not undone here; m is read again so
                // the wall quads use the rotated matrix.
                pose.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(delta.f_82479_,delta.f_82481_)));
                m = pose.m_85850_().m_252922_();
                for (int side=-1; side<=1; side+=2)
                    for (int x=0;x<12;x++) for (int y=0;y<10;y++) {
                        // Two walls near z = ±.53, each 12 by 10 tiles spanning x about -2.5 to
                        // 2.5 and y -2 to 2; tiles are .42 wide on a 5/12 step, so neighbours
                        // overlap slightly, and z ripples by ±.05 with time.
                        double px=-2.5+x*5D/12, py=-2+y*.4, z=side*(.53+.05*Math.sin(time*.16+x*.6+y*.4));
                        JutsuEffectRenderer.quad(out,m,new Vec3(px,py,z),new Vec3(px+.42,py,z),
                            new Vec3(px+.42,py+.4,z),new Vec3(px,py+.4,z),((x+y)%4==0)?0xCF8954:0xA96840,alpha); }
            }
            case LAVA_POOL -> pool(out,m,e.size(),alpha,time);
            case LAVA_ERUPTION -> {
                pool(out,m,e.size(),alpha,time);
                // Ten arcs at 36-degree steps run from the centre out to size, peaking at height
                // 4.15 halfway, with tubes tapering from .305 to .08.
                for (int i=0;i<10;i++) {
                    double a=i*Math.PI/5; Vec3 last=Vec3.f_82478_;
                    for (int j=1;j<=10;j++) { double t=j/10D,r=t*e.size();
                        Vec3 p=new Vec3(Math.cos(a)*r,Math.sin(t*Math.PI)*4+.15,Math.sin(a)*r);
                        JutsuEffectRenderer.tube(out,m,last,p,.25*(1-t)+.08,0xE65011,alpha);
                        if(j%3==0) pebble(out,m,p,.2,0xFFB72E,alpha); last=p; }
                    // Each arc's boulder cycles its phase from 0 to 1 about every 18 time units,
                    // offset .27 per arc, rising to height 5 at phase .5 before wrapping back to
                    // the centre.
                    double phase=(time*.055+i*.27)%1D;
                    Vec3 rock=new Vec3(Math.cos(a)*phase*e.size(),Math.sin(phase*Math.PI)*5,Math.sin(a)*phase*e.size());
                    boulder(out,m,rock,.28,alpha,time+i);
                }
            }
            // Both time-driven rotations also stay on pose, and the matrix is fetched after them
            // so the boulder tumbles in place.
            case LAVA_BOULDER -> { pose.m_252781_(Axis.f_252529_.m_252961_(time*.14F)); pose.m_252781_(Axis.f_252403_.m_252961_(time*.07F));
                boulder(out,pose.m_85850_().m_252922_(),Vec3.f_82478_,.55,alpha,time); }
            case MOLTEN_LANCE -> {
                // When delta's m_82556_ is under 1e-6, e.direction() supplies the orientation
                // instead.
                Vec3 axis=(delta.m_82556_()<1e-6)?e.direction():delta.m_82541_();
                JutsuEffectRenderer.tube(out,m,axis.m_82490_(-.9),axis.m_82490_(.5),.16,0x4A3129,alpha);
                JutsuEffectRenderer.tube(out,m,axis.m_82490_(-.7),axis.m_82490_(.8),.09,0xFF8520,alpha);
                JutsuEffectRenderer.tube(out,m,axis.m_82490_(.4),axis.m_82490_(1.1),.035,0xFFDC72,alpha);
                for (int i=0;i<5;i++) pebble(out,m,axis.m_82490_(-i*.24),.07,0xFF761D,alpha/2);
            }
            case LAVA_ARMOUR -> {
                // Height is one of delta's components but at least 1; seven bands of eight
                // pebbles, each band twisted .2 radians, climb from .15 to .15 plus 6/7 of the
                // height, each with a .16 spike.
                double height=Math.max(1,delta.f_82480_); double width=e.size()*.65;
                for (int band=0;band<7;band++) for(int i=0;i<8;i++) {
                    double a=i*Math.PI/4+band*.2,y=.15+band*height/7;
                    Vec3 p=new Vec3(Math.cos(a)*width,y,Math.sin(a)*width);
                    pebble(out,m,p,.1,((i+band)%3==0)?0xFFB52D:0x9C341D,alpha);
                    JutsuEffectRenderer.tube(out,m,p,p.m_82520_(0,.16,0),.025,0xFF7519,alpha);
                }
            }
            case LAVA_BURST -> {
                // progress runs 0 to 1, so the ring radius grows from .15 to 1.15 times size (size
                // 2 at halfway gives 1.3); every third boulder stays at height 0, and boulders
                // shrink from .21 to .09.
                double progress=age/e.ticks(), r=e.size()*(.15+progress);
                for(int i=0;i<24;i++){ double a=i*Math.PI/12;
                    Vec3 p=new Vec3(Math.cos(a)*r,Math.sin(progress*Math.PI)*(i%3)*.6,Math.sin(a)*r);
                    boulder(out,m,p,.09+(1-progress)*.12,alpha,time+i);
                    JutsuEffectRenderer.tube(out,m,p.m_82490_(.8),p,.04,0xFFA42B,alpha); }
            }
            default -> {}
        }
        return true;
    }

    private static void pool(VertexConsumer out, Matrix4f m, double radius, int alpha, float time) {
        // Alpha and time are not passed on here, so the fade and ripple apply only to the fallback
        // rings.
        if (out instanceof LavaJutsuTexture lava) {
            // The lava texture consumer draws the pool itself.
            lava.pool(m, radius);
            return;
        }
        // Four bands of 32 sectors of 11.25 degrees; the innermost band has inner radius 0, and
        // the colour test checks modulo 4 before modulo 3, so a sum of 12 takes the first colour.
        for (int ring=0;ring<4;ring++) for (int i=0;i<32;i++) {
            double a=i*Math.PI/16,b=(i+1)*Math.PI/16,r=radius*(ring+1)/4.0,inner=radius*ring/4.0;
            double y=.03+Math.sin(time*.13+i*.5+ring)*.015;
            JutsuEffectRenderer.quad(out,m,new Vec3(Math.cos(a)*inner,y,Math.sin(a)*inner),
                new Vec3(Math.cos(a)*r,y,Math.sin(a)*r),new Vec3(Math.cos(b)*r,y,Math.sin(b)*r),
                new Vec3(Math.cos(b)*inner,y,Math.sin(b)*inner),((i+ring)%4==0)?0x642E23:(((i+ring)%3==0)?0xFFB22F:0xE95713),alpha);
        }
    }

    private static void boulder(VertexConsumer out, Matrix4f m, Vec3 c, double r, int alpha, float time) {
        pebble(out,m,c,r,0xFF7919,alpha);
        // Seven dark pebbles at .42 of the radius ring the core at 2.4-radian steps, pushed out
        // .65r sideways and up to .6r vertically.
        for(int i=0;i<7;i++){ double a=i*2.4;
            Vec3 p=c.m_82520_(Math.cos(a)*r*.65,Math.sin(i*1.7)*r*.6,Math.sin(a)*r*.65);
            pebble(out,m,p,r*.42,0x48332C,alpha); }
    }

    private static void pebble(VertexConsumer out, Matrix4f m, Vec3 c, double r, int color, int alpha) {
        // Four rim points at 90 degrees plus apices r above and below form eight faces; each quad
        // repeats its apex, and the lower faces list the rim points in reverse.
        Vec3 top=c.m_82520_(0,r,0), bottom=c.m_82520_(0,-r,0);
        for(int i=0;i<4;i++){ double a=i*Math.PI/2,b=(i+1)*Math.PI/2;
            Vec3 p=c.m_82520_(Math.cos(a)*r,0,Math.sin(a)*r), q=c.m_82520_(Math.cos(b)*r,0,Math.sin(b)*r);
            JutsuEffectRenderer.quad(out,m,top,p,q,top,color,alpha);
            JutsuEffectRenderer.quad(out,m,bottom,q,p,bottom,color,alpha); }
    }
}
