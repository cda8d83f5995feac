/*
 * Lays out and draws a pannable, zoomable graph of a power's abilities for tree power tabs whose
 * power is in the "galdetra" namespace. create builds one Node per widget, positioned from a body
 * layout, fixed release rings or the scaled grid. It then adds a Link for each dependency found in
 * an ability's configuration and unlocking conditions, and finally fits zoom and pan. Views are
 * cached per tab, so zoom and pan persist until reset. draw, zoom, pan, click and tooltip take
 * coordinates relative to the view's top-left, and a world point maps to view space as
 * world*zoom+pan.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.threetag.palladium.client.screen.power.TreeAbilityWidget;
import net.threetag.palladium.client.screen.power.TreePowerTab;
import net.threetag.palladium.condition.AndCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.OrCondition;
import net.threetag.palladium.network.RequestAbilityBuyScreenMessage;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityDescription;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;

import org.joml.Matrix4f;

public final class PowerTreeCanvas {
    /**
     * Weak keys let an entry drop once its tab is no longer strongly reachable; until then create
     * hands back the same view, so layout runs once per tab.
     */
    private static final Map<TreePowerTab, PowerTreeCanvas> VIEWS = new WeakHashMap<>();
    /**
     * The view size in screen pixels, used for drawing, hit testing and fitting;
     * PowerTreeZoomEvents checks the same 234×169 bounds.
     */
    private static final int W = 234;
    private static final int H = 169;
    private static final int INK = 0xFF231E22;
    private final List<Node> nodes = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    /**
     * Lower clamp for both fitting and wheel zoom: .05 for the body tree, .2 otherwise.
     */
    private final double minZoom;
    private double zoom = .65;
    private double panX;
    private double panY;

    /**
     * x and y are the node's world-space center; lines holds the label wrapped once at 95 pixels,
     * so draw never re-wraps it.
     */
    private record Node(AbilityInstance ability, double x, double y, int color, String label, List<FormattedCharSequence> lines) {
        Node(AbilityInstance ability, double x, double y, int color, String label) {
            this(ability, x, y, color, label, Minecraft.m_91087_().f_91062_.m_92923_(Component.m_237113_(label), 95));
        }
    }

    /**
     * The curve is sampled once at construction, which holds because node positions never change
     * after layout.
     */
    private record Link(Node parent, Node child, double[] curve) {
        Link(Node parent, Node child) { this(parent, child, curve(parent, child)); }
        // Samples a gently bowed curve between the two nodes as 17 points (x, y pairs).
        private static double[] curve(Node from, Node to) {
            double[] points = new double[34];
            // Clamping len to at least 1 keeps coincident nodes from dividing by zero. Example:
            // from (0,0) to (100,0) gives len 100 and side min(25, 12) = 12, so the midpoint t=.5
            // lands at (50, 12); at t=0 and t=1 the sine is 0, so both ends touch the node
            // centers.
            double dx = to.x-from.x, dy=to.y-from.y, len=Math.max(1, Math.hypot(dx,dy));
            double side = Math.min(25, len*.12);
            for (int i=0;i<=16;i++) {
                double t=i/16.0, bend=Math.sin(t*Math.PI)*side;
                points[i*2]=from.x+dx*t - dy/len*bend;
                points[i*2+1]=from.y+dy*t + dx/len*bend;
            }
            return points;
        }
    }

    /**
     * Null until create has accepted this tab, and again after reset.
     */
    public static PowerTreeCanvas get(TreePowerTab tab) { return VIEWS.get(tab); }
    public static void reset(TreePowerTab tab) { VIEWS.remove(tab); }

    public static PowerTreeCanvas create(TreePowerTab tab, List<TreeAbilityWidget> entries) {
        // Returns null for an empty list or for a power outside the "galdetra" namespace.
        if (entries.isEmpty() || !entries.get(0).abilityInstance.getHolder().getPower().getId().m_135827_().equals("galdetra")) {
            return null;
        }
        // An existing view is returned as is and the new entries are ignored, so reset must be
        // called for a changed ability list to be laid out again.
        return VIEWS.computeIfAbsent(tab, ignored -> new PowerTreeCanvas(entries));
    }

    private PowerTreeCanvas(List<TreeAbilityWidget> entries) {
        // The body tree uses tighter grid spacing (27×23) and takes positions from
        // ShindoSkillTreeScreen.bodyLayout by ability id; ids absent from that map keep their grid
        // position.
        boolean body = entries.get(0).abilityInstance.getHolder().getPower().getId().m_135815_().equals("chakra_body_enhancement");
        this.minZoom = body ? .05 : .2;
        LinkedHashMap<String, AbilityInstance> bodyAbilities = new LinkedHashMap<>();
        if (body) for (TreeAbilityWidget entry:entries) bodyAbilities.put(entry.abilityInstance.id, entry.abilityInstance);
        Map<String,double[]> bodyPositions = body ? ShindoSkillTreeScreen.bodyLayout(bodyAbilities) : Map.of();
        boolean releases = entries.stream().anyMatch(e -> e.abilityInstance.id.equals("fire_release"));
        // The dark_release layout applies only when fire_release is absent. It places nodes in
        // rows of three at x -115, 0, 115, with rows 90 apart; for example, the fifth node
        // (extra=4) goes to (0, 90).
        boolean misunderstood = !releases && entries.stream().anyMatch(e -> e.abilityInstance.id.equals("dark_release"));
        List<String> inner = List.of("fire_release","wind_release","lightning_release","earth_release","water_release");
        List<String> outer = List.of("ice_release","scorch_release","magnet_release","explosion_release","storm_release","wood_release","lava_release","boil_release");
        int extra = 0;
        for (TreeAbilityWidget entry:entries) {
            AbilityInstance ability=entry.abilityInstance;
            double x=entry.gridX*(body?27:85), y=entry.gridY*(body?23:85);
            if (body) { double[] p=bodyPositions.get(ability.id); if(p!=null){x=p[0];y=p[1];} }
            if (misunderstood) { x=(extra%3-1)*115; y=(extra/3)*90; extra++; }
            // Release tree: basic natures on an inner ring, advanced ones on an outer ring, the rest below.
            if (releases) {
                // Inner ring: radius 105, starting at the top (-π/2), with the 5 entries 72°
                // apart, so fire_release sits at (0, -105). Outer ring: radius 235 with 8 entries
                // 45° apart. Ids in neither ring go below in rows of five from y=430, sharing the
                // extra counter.
                int i=inner.indexOf(ability.id), o=outer.indexOf(ability.id);
                if (i>=0) { double a=-Math.PI/2+i*Math.PI*2/inner.size(); x=Math.cos(a)*105; y=Math.sin(a)*105; }
                else if (o>=0) { double a=-Math.PI/2+o*Math.PI*2/outer.size(); x=Math.cos(a)*235; y=Math.sin(a)*235; }
                else if (ability.id.equals("dust_release")) { x=0; y=0; }
                else if (ability.id.equals("yin_release")) { x=-115; y=340; }
                else if (ability.id.equals("yin_yang_release")) { x=0; y=340; }
                else if (ability.id.equals("yang_release")) { x=115; y=340; }
                else { x=(extra%5-2)*115; y=430+(extra/5)*85; extra++; }
            }
            // Release ids are title-cased from the id itself; every other ability uses its
            // configured display name.
            String label = ability.id.endsWith("_release") ? title(ability.id) : ability.getConfiguration().getDisplayName().getString();
            nodes.add(new Node(ability,x,y,color(ability.id),label));
        }
        // Lookup is by reference, so a dependency becomes a link only if the holder's ability map
        // returns the same instance a widget carried.
        Map<AbilityInstance,Node> byAbility=new IdentityHashMap<>(); nodes.forEach(n -> byAbility.put(n.ability,n));
        for (Node node:nodes) {
            AbilityConfiguration config=node.ability.getConfiguration();
            // The set removes duplicate ids, so an ability named both directly and inside a
            // condition yields one link; insertion order keeps link order stable.
            Set<String> dependencies=new LinkedHashSet<>(config.getDependencies());
            for (Condition condition:config.getUnlockingConditions()) collectDependencies(condition, dependencies);
            for (String id:dependencies) {
                Node from=byAbility.get(node.ability.getHolder().getAbilities().get(id));
                // Ids with no matching node, and self-dependencies, produce no link.
                if (from!=null && from!=node) links.add(new Link(from,node));
            }
        }
        // The release layout is centered on the world origin (dust_release), so pan is fixed at
        // the view center, W/2 and H/2.
        if (releases) { zoom=.40; panX=117; panY=84.5; }
        else {
            // Fit the whole tree into the view and center it.
            double minX=nodes.stream().mapToDouble(Node::x).min().orElse(0), maxX=nodes.stream().mapToDouble(Node::x).max().orElse(0);
            double minY=nodes.stream().mapToDouble(Node::y).min().orElse(0), maxY=nodes.stream().mapToDouble(Node::y).max().orElse(0);
            // Fits the padded bounding box (extent plus 85 by 65 world units) into the view minus
            // 35 by 25 pixels, clamped to [minZoom, 1]. A single node gives min(199/85, 144/65) ≈
            // 2.22, which is clamped to 1.
            zoom=Math.max(minZoom,Math.min(1,Math.min((W-35)/(maxX-minX+85), (H-25)/(maxY-minY+65))));
            // Puts the bounding box midpoint at the view center.
            panX=W/2.0-(minX+maxX)*zoom/2; panY=H/2.0-(minY+maxY)*zoom/2;
        }
    }

    /**
     * Recurses only through And and Or conditions; any other condition contributes just its own
     * dependent abilities.
     */
    private static void collectDependencies(Condition condition, Set<String> dependencies) {
        dependencies.addAll(condition.getDependentAbilities());
        if (condition instanceof AndCondition and) for (Condition child:and.conditions) collectDependencies(child, dependencies);
        else if (condition instanceof OrCondition or) for (Condition child:or.conditions) collectDependencies(child, dependencies);
    }

    /**
     * Example: "yin_yang_release" becomes "Yin Yang Release"; it is only called for ids ending in
     * "_release".
     */
    private static String title(String id) {
        String[] words=id.replace('_',' ').split(" ");
        for (int i=0;i<words.length;i++) words[i]=Character.toUpperCase(words[i].charAt(0))+words[i].substring(1);
        return String.join(" ", words);
    }
    /**
     * Unlisted ids fall back to a tan default; the color fills a node's ring when unlocked and
     * colors every link drawn from that node as parent.
     */
    private static int color(String id) { return switch(id) { case "fire_release","scorch_release"->0xFFE85035; case "water_release"->0xFF239FDF; case "wind_release","typhoon_release"->0xFF28BA88; case "lightning_release"->0xFFE9C632; case "earth_release","mud_release","dust_release"->0xFFAF792C; case "wood_release"->0xFF538C32; case "ice_release"->0xFF63DFDC; case "lava_release","explosion_release","dragon_blaze_release"->0xFFEC7B28; case "magnet_release","crystal_release"->0xFFAF62D8; case "storm_release","dark_release","yin_release"->0xFF655077; case "yang_release","yin_yang_release"->0xFFD7D2BD; default->0xFFBA8753; }; }

    public void draw(GuiGraphics g, int x, int y) {
        Minecraft mc = Minecraft.m_91087_();
        RenderSystem.setShaderColor(1,1,1,1);
        g.m_280588_(x, y, x+W, y+H); g.m_280024_(x,y,x+W,y+H,0xFFEAD7AE,0xFFDAC296);
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(x+panX,y+panY,0); g.m_280168_().m_85841_((float)zoom,(float)zoom,1);
        // The visible world rectangle, found by inverting view = world*zoom + pan; links and nodes
        // outside it are skipped.
        double minX=-panX/zoom,minY=-panY/zoom,maxX=(W-panX)/zoom,maxY=(H-panY)/zoom;
        for (Link link:links) {
            Node a=link.parent,b=link.child;
            // The curve bows at most 25 units off the straight line between centers, so a 27-unit
            // margin around the endpoint box is enough to cull.
            if (Math.max(a.x,b.x)+27<minX || Math.min(a.x,b.x)-27>maxX || Math.max(a.y,b.y)+27<minY || Math.min(a.y,b.y)-27>maxY) continue;
            double[] p=link.curve; for (int i=2;i<p.length;i+=2) line(g,p[i-2],p[i-1],p[i],p[i+1],a.color);
        }
        for (Node n:nodes) {
            // The margins match what a node covers: 20 above for the outer octagon, down to y+44
            // for two label rows, and about 50 each side for a 95-pixel label.
            if (n.x+50<minX||n.x-50>maxX||n.y+45<minY||n.y-21>maxY) continue;
            // Three nested octagons make an ink outline, a ring colored only when unlocked
            // (grey-brown when locked) and a background-colored center for the icon.
            int nx=(int)n.x, ny=(int)n.y; octagon(g,nx,ny,20,INK); octagon(g,nx,ny,17,n.ability.isUnlocked()?n.color:0xFF938675); octagon(g,nx,ny,14,0xFFEAD7AE);
            g.m_280262_(); n.ability.getProperty(Ability.ICON).draw(mc,g,DataContext.forAbility(mc.f_91074_,n.ability),nx-8,ny-8);
            RenderSystem.setShaderColor(1,1,1,1); List<FormattedCharSequence> label=n.lines;
            // At most two label rows are drawn, each centered under the node, 10 units apart, on a
            // backing box 2 units wider on each side.
            for (int i=0;i<Math.min(2,label.size());i++) { FormattedCharSequence row=label.get(i); int lw=mc.f_91062_.m_92724_(row); g.m_280509_(nx-lw/2-2,ny+24+i*10,nx+(lw+1)/2+2,ny+34+i*10,0xEEDAC296); g.m_280649_(mc.f_91062_,row,nx-lw/2,ny+25+i*10,INK,false); }
        }
        g.m_280262_();
        // The hint is drawn after the tree's pose is popped, so pan and zoom don't move it; it
        // sits at 0.65 scale in the bottom-left corner.
        g.m_280168_().m_85849_(); g.m_280618_(); String hint="Wheel: zoom  Drag: pan  "+Math.round(zoom*100)+"%";
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x+4,y+H-9,200); g.m_280168_().m_85841_(.65f,.65f,1); g.m_280509_(-2,-1,mc.f_91062_.m_92895_(hint)+2,9,0xEEDAC296); g.m_280056_(mc.f_91062_,hint,0,0,INK,false); g.m_280168_().m_85849_();
    }

    private static void octagon(GuiGraphics g, int x, int y, int r, int color) {
        // With s = r/2 the vertices fall at (±r/2, ±r) and (±r, ±r/2).
        double s=r*.5;
        double[] px={-s,s,r,r,s,-s,-r,-r}, py={-r,-r,-s,s,r,r,s,-s};
        VertexConsumer out=g.m_280091_().m_6299_(RenderType.m_285907_()); Matrix4f matrix=g.m_280168_().m_85850_().m_252922_();
        // Each side is drawn as a degenerate quad fanning out from the center.
        for (int i=0;i<8;i++) { int n=(i+1)%8;
            out.m_252986_(matrix,x,y,0).m_193479_(color).m_5752_();
            out.m_252986_(matrix,(float)(x+px[n]),(float)(y+py[n]),0).m_193479_(color).m_5752_();
            out.m_252986_(matrix,(float)(x+px[i]),(float)(y+py[i]),0).m_193479_(color).m_5752_();
            out.m_252986_(matrix,x,y,0).m_193479_(color).m_5752_();
        }
    }
    private static void line(GuiGraphics g, double x1,double y1,double x2,double y2,int color) {
        // Each segment is a quad offset one unit to each side along the perpendicular, so it is 2
        // world units thick and scales with zoom; segments under .001 long are skipped to avoid
        // dividing by nearly zero.
        double len=Math.hypot(x2-x1,y2-y1); if (len<.001) return; double ox=-(y2-y1)/len, oy=(x2-x1)/len;
        VertexConsumer out=g.m_280091_().m_6299_(RenderType.m_285907_()); Matrix4f matrix=g.m_280168_().m_85850_().m_252922_();
        out.m_252986_(matrix,(float)(x1+ox),(float)(y1+oy),0).m_193479_(color).m_5752_(); out.m_252986_(matrix,(float)(x2+ox),(float)(y2+oy),0).m_193479_(color).m_5752_();
        out.m_252986_(matrix,(float)(x2-ox),(float)(y2-oy),0).m_193479_(color).m_5752_(); out.m_252986_(matrix,(float)(x1-ox),(float)(y1-oy),0).m_193479_(color).m_5752_();
    }

    /**
     * Each wheel step scales by 1.15, clamped to [minZoom, 2.5], and pan moves so the world point
     * under the cursor stays put. At zoom 1, pan 0 and cursor x=100, one step gives zoom 1.15 and
     * panX -15, and world x 100 still maps to 100.
     */
    public void zoom(double delta, double x, double y) { double next=Mth.m_14008_(zoom*Math.pow(1.15,delta),minZoom,2.5); panX=x-(x-panX)*next/zoom; panY=y-(y-panY)*next/zoom; zoom=next; }
    public void pan(double x, double y) { panX+=x; panY+=y; }
    /**
     * The hit area is the 20-unit square around each center, bounding the outer octagon; the first
     * node in list order wins, and points outside the view never hit.
     */
    private Node hovered(double x, double y) { if (x<0||y<0||x>=W||y>=H) return null; double mx=(x-panX)/zoom,my=(y-panY)/zoom; for (Node n:nodes) if(Math.abs(mx-n.x)<=20&&Math.abs(my-n.y)<=20) return n; return null; }
    /**
     * Clicks on abilities that aren't buyable do nothing.
     */
    public void click(double x, double y) { Node n=hovered(x,y); if (n!=null && n.ability.getConfiguration().isBuyable()) new RequestAbilityBuyScreenMessage(n.ability.getReference()).send(); }
    public void tooltip(GuiGraphics g,int x,int y,int originX,int originY) {
        Node n=hovered(x,y); if (n==null) return; AbilityInstance ability=n.ability; Minecraft mc=Minecraft.m_91087_();
        List<FormattedCharSequence> lines=new ArrayList<>();
        // The tooltip shows the wrapped name, the lock state, then the description variant for the
        // current unlock state, all wrapped at 200 pixels.
        lines.addAll(mc.f_91062_.m_92923_(ability.getConfiguration().getDisplayName(),200));
        lines.add(Component.m_237113_(ability.isUnlocked()?"Unlocked":"Locked - inspect requirements").m_7532_());
        AbilityDescription description=ability.getProperty(Ability.DESCRIPTION);
        if (description!=null) lines.addAll(mc.f_91062_.m_92923_(description.get(ability.isUnlocked()),200));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(-originX,-originY,0); g.m_280245_(mc.f_91062_,lines,originX+x,originY+y); g.m_280168_().m_85849_();
    }
}
