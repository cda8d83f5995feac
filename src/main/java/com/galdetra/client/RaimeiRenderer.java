/*
 * Draws the purple and black lightning visuals for the RAIMEI_ family of jutsu shapes. Every shape
 * is built from thin tube segments that JutsuEffectRenderer.tube draws. Limb strands and armor
 * crackle are routed through bentLine so they follow a part's surface bend when one exists. Free
 * arcs, sparks and rings go straight to line. renderEffect sets up the scale and endpoints for a
 * world effect, then calls arc directly or delegates to model.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

public final class RaimeiRenderer {
    private static final int BLACK = 0x08040F, VIOLET = 0x9B46E6;

    private RaimeiRenderer() {}

    /**
     * Matches on the enum constant's name, so any constant given the RAIMEI_ prefix is accepted
     * here even if no case below draws it.
     */
    public static boolean supports(JutsuVisuals.Shape shape) { return shape.name().startsWith("RAIMEI_"); }
    public static boolean attached(JutsuVisuals.Shape shape) { return shape == JutsuVisuals.Shape.RAIMEI_BODY || shape == JutsuVisuals.Shape.RAIMEI_ARMOR || shape == JutsuVisuals.Shape.RAIMEI_BINDING; }

    /**
     * Draws jagged white-cored crackle along a limb, redrawn whenever the time-based frame index
     * changes.
     */
    public static void armorLimb(PoseStack pose, VertexConsumer out, ModelPart part, double x, double width, double y, double height, float time, int color, double surfaceDepth) {
        if (!part.f_104207_) return;
        pose.m_85836_();
        part.m_104299_(pose);
        PalBendCuboid bend=PalBendRendering.surfaceBend(part);
        // The frame index advances about 1.2 times per unit of time, for example time 5 gives
        // frame 6. Between steps the jitter stays fixed, so the bolt jumps rather than sliding.
        int frame=(int)Math.floor(time*1.2F);
        // Side faces sit outside the limb by surfaceDepth minus 0.125. For example, a depth of
        // 0.25 gives a padding of 0.125.
        double padding=surfaceDepth-0.125;
        // Faces 0 and 1 lie on the back and front planes at z = ∓surfaceDepth and jitter across
        // the width. Faces 2 and 3 lie on the left and right sides and jitter in z instead.
        for(int face=0;face<4;face++){
            Vec3 previous=null;
            // Eight points make seven segments, spanning 4.5% to 95.5% of the height, so the ends
            // stop short of the limb's ends.
            for(int step=0;step<=7;step++){
                double t=step/7.0;
                double jitter=Math.sin(step*9.3+frame*2.71+face*4.1)*0.18;
                double along=y+height*(0.045+t*0.91);
                Vec3 next= face<2
                    ? new Vec3(x+width*(0.5+jitter),along,(face==0?-1:1)*surfaceDepth)
                    : new Vec3(face==2?x-padding:x+width+padding,along,surfaceDepth*jitter*1.8);
                if(previous!=null){
                    // Each segment is drawn twice: a wider translucent coloured tube, then a thin
                    // near-white core on top.
                    bentLine(pose,out,bend,previous,next,0.011,color,0x96);
                    bentLine(pose,out,bend,previous,next,0.0038,0xEDF8FF,0xF5);
                    // Only the fourth and seventh points sprout a short branch that angles
                    // downward.
                    if(step==3||step==6){
                        Vec3 branch= face<2?next.m_82520_(width*0.28,-0.07,0):next.m_82520_(0,-0.07,surfaceDepth*0.55);
                        bentLine(pose,out,bend,next,branch,0.006,color,0x000000D2);
                        bentLine(pose,out,bend,next,branch,0.002,0xDDF4FF,0x000000EB);
                    }
                }
                previous=next;
            }
        }
        pose.m_85849_();
    }

    /**
     * Draws vertical strands on both depth planes of a limb. When binding is set, it also draws
     * two rectangular bands around the limb.
     */
    public static void limb(PoseStack pose, VertexConsumer out, ModelPart part, double x, double width, double height, float time, int intensity, boolean binding, double surfaceDepth) {
        if (!part.f_104207_) return;
        pose.m_85836_();
        part.m_104299_(pose);
        PalBendCuboid bend=PalBendRendering.surfaceBend(part);
        // The strand count is 1 + intensity, capped at 4. Intensity 0 gives one strand at
        // mid-width, and intensity 5 gives four strands at 1/5 to 4/5 of the width.
        for(int side=0; side<2; side++) for(int strand=0; strand<Math.min(4,1+intensity); strand++) {
            double z=side==0?-surfaceDepth:surfaceDepth;
            Vec3 previous=new Vec3(x+width*(strand+1)/(Math.min(4,1+intensity)+1),0.025,z);
            for(int step=1; step<=10; step++) {
                double y=height*step/10.0;
                // The sideways offset uses a slow time term, 0.08 per unit, so the strands drift
                // smoothly instead of flickering.
                double dx=Math.sin(step*5.7+strand*2+time*0.08)*width*0.11;
                Vec3 next=new Vec3(x+width*(strand+1)/(Math.min(4,1+intensity)+1)+dx,y,z);
                bentLine(pose,out,bend,previous,next,0.009,0x9B46E6,0x000000E6);
                bentLine(pose,out,bend,previous,next,0.004,0x08040F,0x000000FF);
                previous=next;
            }
        }
        if(binding) for(int band=0; band<2; band++) {
            // The bands sit at 30% and 75% of the height.
            double y=height*(0.30+band*0.45);
            Vec3[]corners={
                new Vec3(x-(surfaceDepth-0.125),y,-surfaceDepth),new Vec3(x+width+(surfaceDepth-0.125),y,-surfaceDepth),
                new Vec3(x+width+(surfaceDepth-0.125),y,surfaceDepth),new Vec3(x-(surfaceDepth-0.125),y,surfaceDepth)
            };
            // Taking the corner index modulo 4 closes the rectangle by joining the last corner
            // back to the first.
            for(int i=0;i<4;i++)bentLine(pose,out,bend,corners[i],corners[(i+1)%4],0.012,0x9B46E6,0x000000F0);
        }
        pose.m_85849_();
    }

    private static void bentLine(PoseStack pose, VertexConsumer out, PalBendCuboid bend, Vec3 a, Vec3 b, double width, int color, int alpha) {
        // With no bend the segment is straight. Otherwise the bend splits it into pieces, and each
        // piece is drawn with the same style.
        if(bend==null)line(pose,out,a,b,width,color,alpha);
        else bend.surfaceSegment(a,b,(from,to)->line(pose,out,from,to,width,color,alpha));
    }

    private static void line(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, double width, int color, int alpha) {
        JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), a, b, width, color, alpha);
    }

    private static void arc(PoseStack pose, VertexConsumer out, Vec3 start, Vec3 end, double width, float time, int seed) {
        arc(pose, out, start, end, width, time, seed, 0x9B46E6, 0x08040F);
    }

    /**
     * Builds a 12-segment lightning bolt from start to end. It is displaced along two axes
     * perpendicular to the direction, with an edge tube under a core tube.
     */
    private static void arc(PoseStack pose, VertexConsumer out, Vec3 start, Vec3 end, double width, float time, int seed, int edge, int core) {
        Vec3 direction=end.m_82546_(start);
        // If the side vector comes out near zero length, as for a vertical direction, it falls
        // back to (1,0,0).
        Vec3 side=direction.m_82537_(new Vec3(0,1,0)).m_82541_();if(side.m_82556_()<0.01)side=new Vec3(1,0,0);
        Vec3 up=direction.m_82541_().m_82537_(side);
        Vec3 previous=start;
        // The sine envelope is zero at t=0 and t=1, so the bolt stays pinned to both endpoints and
        // bulges most at the middle. The floored time term makes the main shape jump in steps, and
        // the second term adds a small continuous shimmer.
        for(int i=1;i<=12;i++){double t=i/12.0,envelope=Math.sin(t*Math.PI),wiggle=Math.sin(i*7.3+seed+Math.floor(time*0.18)*0.41)*0.15+Math.sin(time*0.10+seed+i)*0.025;Vec3 next=start.m_82549_(direction.m_82490_(t)).m_82549_(side.m_82490_(wiggle*envelope)).m_82549_(up.m_82490_(Math.cos(i*5.1+seed)*envelope*0.12));line(pose,out,previous,next,width*1.45,edge,0xD2);line(pose,out,previous,next,width,core,0xFF);
            // The branches at segments 4 and 8 point to opposite sides.
            if(i==4||i==8){Vec3 branch=next.m_82549_(side.m_82490_(i==4?0.35:-0.35)).m_82549_(direction.m_82541_().m_82490_(0.18));line(pose,out,next,branch,width*0.70,edge,0xDC);line(pose,out,next,branch,width*0.40,core,0xFF);}
            // One segment per step gets a bright flare, chosen as 2 + floorMod(int(time*0.35) +
            // seed, 9), so always within 2..10. For example, time 10 and seed 4 give 3 + 4 = 7,
            // which selects segment 9.
            if(i==(2+Math.floorMod((int)(time*0.35)+seed,9))){Vec3 flare=previous.m_165921_(next,0.60);Vec3 tip=flare.m_82549_(up.m_82490_(0.07)).m_82549_(side.m_82490_(0.03));line(pose,out,previous,next,Math.max(0.002,width*0.16),0xD8A7FF,0xF5);line(pose,out,flare,tip,Math.max(0.002,width*0.12),0xC287FF,0xC8);}
            previous=next;}
    }

    /**
     * Returns false for shapes outside this family so the caller can try other renderers. Bolt and
     * spear are drawn in local space from the origin toward to - from.
     */
    public static boolean renderEffect(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect, float age, float time) {
        if(!supports(effect.shape()))return false;
        if(effect.shape()==JutsuVisuals.Shape.RAIMEI_ARMOR){
            pose.m_85841_(effect.size(),effect.size(),effect.size());
            // Doubling the time makes the armor arcs flicker twice as fast, and the effect's
            // colour is used as the edge around a near-white core.
            for(int i=0;i<8;i++){double angle=i*2.4;Vec3 start=new Vec3(Math.cos(angle)*0.36,-0.8+(i%3)*0.4,Math.sin(angle)*0.36);arc(pose,out,start,start.m_82520_(Math.sin(angle)*0.15,0.65,Math.cos(angle)*0.15),0.008,time*2F,i,effect.color(),0xEDF8FF);}
            return true;
        }
        // Progress is pinned to 0 when rightHandEntity is -2, and otherwise it is age divided by
        // the effect's tick count. Only the body reads intensity from the colour value, capped at
        // 10, while the other shapes get 4.
        if(effect.shape()!=JutsuVisuals.Shape.RAIMEI_BOLT&&effect.shape()!=JutsuVisuals.Shape.RAIMEI_SPEAR){pose.m_85841_(effect.size(),effect.size(),effect.size());model(pose,out,effect.shape(),time,effect.rightHandEntity()==-2?0:age/effect.ticks(),effect.shape()==JutsuVisuals.Shape.RAIMEI_BODY?Math.min(10,effect.color()):4);return true;}
        Vec3 delta=effect.to().m_82546_(effect.from());
        if(effect.shape()==JutsuVisuals.Shape.RAIMEI_SPEAR){
            // The spear runs from 1.3 units short of the target to 0.7 beyond it, and two barbs
            // reach back from the tip.
            Vec3 axis=delta.m_82541_();Vec3 tip=delta.m_82549_(axis.m_82490_(0.7));Vec3 tail=delta.m_82546_(axis.m_82490_(1.3));
            arc(pose,out,tail,tip,effect.size(),time,2);Vec3 side=axis.m_82537_(new Vec3(0,1,0)).m_82541_();if(side.m_82556_()<0.01)side=new Vec3(1,0,0);
            line(pose,out,tip,delta.m_82549_(side.m_82490_(0.25)),0.04,0x9B46E6,0xE6);line(pose,out,tip,delta.m_82546_(side.m_82490_(0.25)),0.04,0x9B46E6,0xE6);
        }else arc(pose,out,Vec3.f_82478_,delta,effect.size(),time,4);
        return true;
    }

    public static void model(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape, float time, float progress, int intensity) {
        switch(shape) {
            case RAIMEI_BODY, RAIMEI_ARMOR, RAIMEI_BINDING -> {
                // Stepping the angle by 2.4 radians spreads the arcs around the circle without
                // lining them up, and the i%3 term staggers their heights across three levels.
                int count=shape==JutsuVisuals.Shape.RAIMEI_ARMOR?8:4+intensity;
                for(int i=0;i<count;i++){double angle=i*2.4,rad=0.35;Vec3 start=new Vec3(Math.cos(angle)*rad,-0.75+(i%3)*0.4,Math.sin(angle)*rad);Vec3 end=start.m_82520_(Math.sin(angle)*0.18,0.60,Math.cos(angle)*0.15);arc(pose,out,start,end,0.016+intensity*0.002,time,i);}
                // Four octagon rings of radius 0.15 are drawn: two low at y -0.65 with x ±0.18,
                // and two high at y 0.25 with x ±0.40.
                if(shape==JutsuVisuals.Shape.RAIMEI_BINDING)for(int band=0;band<4;band++){double y=band<2?-0.65:0.25,x=(band%2==0?-1:1)*(band<2?0.18:0.40);for(int i=0;i<8;i++){double angle=i*Math.PI/4,next=angle+Math.PI/4;line(pose,out,new Vec3(x+Math.cos(angle)*0.15,y,Math.sin(angle)*0.15),new Vec3(x+Math.cos(next)*0.15,y,Math.sin(next)*0.15),0.025,0x9B46E6,0xE6);}}
                // Each spark's t cycles from 0 to 1, rising from -0.5 to 0.5 and moving outward
                // while its alpha fades from 200 to 0.
                for(int i=0;i<4;i++){double t=(time*0.035+i*0.25)%1.0,angle=i*2.4;Vec3 spark=new Vec3(Math.cos(angle)*(0.35+t*0.2),t-0.5,Math.sin(angle)*(0.35+t*0.2));line(pose,out,spark,spark.m_82520_(0.025,0.06,0.02),0.012,0x9B46E6,(int)(200*(1-t)));}
            }
            case RAIMEI_CLOUD -> {
                // Seven flattened spheres fade out as progress goes from 0 to 1.
                for(int i=0;i<7;i++){double angle=i*2.4;pose.m_85836_();pose.m_85837_(Math.cos(angle)*0.55,Math.sin(time*0.015+i)*0.04,Math.sin(angle)*0.55);pose.m_85841_(0.50F,0.12F,0.50F);JutsuEffectRenderer.sphere(out,pose.m_85850_().m_252922_(),Vec3.f_82478_,1.0,0x14101D,(int)(170F*(1F-progress)));pose.m_85849_();}
                for(int i=0;i<3;i++)arc(pose,out,new Vec3(-0.65,-0.08,i*0.3-0.3),new Vec3(0.65,-0.08,i*0.3-0.3),0.008,time,i);
            }
            // The radius grows as 0.2 + progress while the arc width shrinks to 0.002 at full
            // progress.
            case RAIMEI_PULSE -> { double r=0.2+progress; for(int i=0;i<14;i++){double angle=i*2.4,y=Math.sin(i*1.9);Vec3 dir=new Vec3(Math.cos(angle),y,Math.sin(angle)).m_82541_();arc(pose,out,dir.m_82490_(r*0.55),dir.m_82490_(r),0.020*(1F-progress)+0.002,time,i);} }
            case RAIMEI_BOLT,RAIMEI_SPEAR -> arc(pose,out,Vec3.f_82478_,new Vec3(0,0,2),0.05,time,0);
            default -> {}
        }
    }
}
