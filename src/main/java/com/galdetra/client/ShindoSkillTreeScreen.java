/*
 * Draws one power tab's abilities as a pannable, zoomable technique tree, with a details panel and
 * buttons down the left side. The constructor picks a Shape. refresh() then collects the visible
 * abilities, and buildLayout() turns them into Nodes in tree units. refresh() must run first
 * because add() drops any id missing from abilities. fit(), scale and panX/panY map tree units to
 * the screen through cx/cy/sx/sy, which rendering, hit testing and zoom all share. Every tenth
 * tick the ability set is re-read and the layout rebuilt if it changed. Learning goes through a
 * RequestAbilityBuyScreenMessage sent for the selected ability.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.AbilityVisualProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.client.screen.power.TreeAbilityWidget;
import net.threetag.palladium.client.screen.power.TreePowerTab;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.network.RequestAbilityBuyScreenMessage;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;

import org.joml.Matrix4f;

public final class ShindoSkillTreeScreen extends PowersScreen {
    /**
     * ARGB colours shared by buttons, the details panel and labels.
     */
    private static final int TEXT = 0xFFE6E5DF;
    private static final int MUTED = 0xFF929EAC;
    private static final int GOLD = 0xFFD5AD85;
    private final PowersScreen parent;
    private final TreePowerTab sourceTab;
    private final List<TreeAbilityWidget> entries;
    private final Component treeTitle;
    enum Shape { RASENGAN, NATURES, BODY, ORIGINAL }
    /**
     * Tree-unit bounding box of all nodes, padded by 48, and the smallest distance between any two
     * nodes; both are recomputed by buildLayout() and feed fit() and nodeSize().
     */
    private final Shape shape; private double minX, maxX, minY, maxY, minGap = 100;

    private Map<String, AbilityInstance> abilities;
    private final List<Node> nodes = new ArrayList<>();
    private final List<Button> controls = new ArrayList<>();
    /**
     * Id of the highlighted node; buildLayout() resets it to the first node, or to "" when there
     * are none, if it no longer names a visible ability.
     */
    private String selected = "rasengan";
    /**
     * panel is the left column width, ticks drives the periodic refresh, and detailScroll is the
     * first visible wrapped line of the description.
     */
    private int panel, ticks, detailScroll;
    private double scale, panX, panY;
    private Button learn;

    public ShindoSkillTreeScreen(PowersScreen parent, TreePowerTab tab, List<TreeAbilityWidget> entries) {
        this.parent = parent; this.sourceTab = tab; this.entries = entries; this.selectedTab = tab; this.treeTitle = tab.getTitle();
        // RASENGAN and RELEASES tab groups get dedicated layouts and other groups fall back to
        // grid placement. A non-technique tab becomes BODY when the first entry's power id
        // m_135815_() equals "chakra_body_enhancement", and ORIGINAL otherwise.
        this.shape = tab instanceof ChakraTechniqueTab c ? switch(c.group()) { case RASENGAN -> Shape.RASENGAN; case RELEASES -> Shape.NATURES; default -> Shape.ORIGINAL; } : entries.get(0).abilityInstance.getHolder().getPower().getId().m_135815_().equals("chakra_body_enhancement") ? Shape.BODY : Shape.ORIGINAL;
        refresh(); buildLayout();
    }

    /**
     * Rebuilds the id-to-instance map in entry order, skipping abilities flagged HIDDEN_IN_GUI. A
     * new LinkedHashMap is made each time so the tick handler can compare the old key set against
     * the new one.
     */
    private void refresh() { abilities = new LinkedHashMap<>(); for (TreeAbilityWidget entry : entries) if (!entry.abilityInstance.getProperty(Ability.HIDDEN_IN_GUI)) this.abilities.put(entry.abilityInstance.id, entry.abilityInstance); }

    private void buildLayout() {
        nodes.clear();
        // Every branch adds nodes through add() or directly, so only abilities present in the map
        // end up placed.
        if (shape == Shape.RASENGAN) rasengan();
        else if (shape == Shape.NATURES) natures();
        else if (shape == Shape.BODY) body();
        else if (sourceTab instanceof ChakraTechniqueTab c && c.group() == ChakraTechniqueTab.Group.MISUNDERSTOOD) {
            // Three columns at x = -115, 0 and 115 and rows 90 apart, so the fourth ability (i=3)
            // lands at (-115, 90).
            int i = 0; for (String id : abilities.keySet()) add(id, (i % 3 - 1) * 115, (i++ / 3) * 90);
        } else entries.forEach(e -> { if (abilities.containsKey(e.abilityInstance.id)) add(e.abilityInstance.id, e.gridX * 100.0, e.gridY * 100.0); });
        // Nudge overlapping nodes to the right until they clear every earlier node.
        for (int i = 0; i < nodes.size(); i++) {
            // Each node is compared only with nodes before it, so earlier nodes keep their spots
            // and later ones move.
            Node n = nodes.get(i); double x = n.x, y = n.y;
            for (boolean moved = true; moved; ) {
                moved = false;
                // Any earlier node closer than 40 units pushes this one 50 to the right, and the
                // break restarts the scan. A shifted node is thus rechecked against every earlier
                // node until it clears them all.
                for (int j = 0; j < i; j++) if (Math.hypot(x - nodes.get(j).x, y - nodes.get(j).y) < 40) { x += 50; moved = true; break; }
            }
            nodes.set(i, new Node(n.id, x, y, n.outer, n.angle));
        }
        // With no nodes, orElse(0) gives bounds of -48..48, so fit() never divides by zero.
        minX = nodes.stream().mapToDouble(Node::x).min().orElse(0) - 48;
        maxX = nodes.stream().mapToDouble(Node::x).max().orElse(0) + 48;
        minY = nodes.stream().mapToDouble(Node::y).min().orElse(0) - 48;
        maxY = nodes.stream().mapToDouble(Node::y).max().orElse(0) + 48;
        minGap = 1000;
        // Pairwise minimum over all nodes, which is O(n²), starting from 1000 as a cap.
        for (int i=0;i<nodes.size();i++) for (int j=i+1;j<nodes.size();j++) minGap = Math.min(minGap, Math.hypot(nodes.get(i).x-nodes.get(j).x,nodes.get(i).y-nodes.get(j).y));
        // A single node or an empty tree has no pair, so 100 is used to keep nodeSize() from
        // inflating.
        if (nodes.size()<2) minGap=100;
        if (!abilities.containsKey(selected)) selected = nodes.isEmpty() ? "" : nodes.get(0).id;
    }

    /**
     * angle is set only for RASENGAN outer-ring nodes, where it gives the spoke direction used to
     * draw their connector.
     */
    record Node(String id, double x, double y, boolean outer, double angle) {}

    private void rasengan() {
        // The core ability sits at the centre and eleven named variants are spaced evenly on a
        // 180-unit ring, starting at the top (angle -π/2).
        add("rasengan", 0, 0); String[] inner = {"rasenshuriken", "big_ball_rasenshuriken", "melee_rasenshuriken", "earth_release_rasengan", "fire_release_rasengan", "lightning_release_rasengan", "water_release_rasengan", "magnet_rasengan", "odama_rasengan", "rasengan_barrage", "wind_release_rasengan"};
        for (int i=0;i<inner.length;i++) { double a=-Math.PI/2+Math.PI*2*i/inner.length; add(inner[i], Math.cos(a)*180, Math.sin(a)*180); }
        Set<String> used = new HashSet<>(); nodes.forEach(n -> used.add(n.id));
        // Abilities not placed yet go on an outer 340-unit ring, ordered by display name ignoring
        // case.
        List<String> outer = abilities.keySet().stream().filter(id -> !used.contains(id)).sorted(Comparator.comparing(id -> abilities.get(id).getConfiguration().getDisplayName().getString(), String.CASE_INSENSITIVE_ORDER)).toList();
        // Math.max(1, …) only guards the division; the loop does not run for an empty list. These
        // nodes bypass add() because their ids come from abilities already.
        for (int i=0;i<outer.size();i++) { double a=-Math.PI/2+Math.PI*2*i/Math.max(1,outer.size()); nodes.add(new Node(outer.get(i), Math.cos(a)*340, Math.sin(a)*340, true, a)); }
    }

    private void natures() {
        String[] basic = {"fire_release","wind_release","lightning_release","earth_release","water_release"};
        // The five basic natures form a pentagon of radius 105, starting at the top.
        for(int i=0;i<basic.length;i++){double a=-Math.PI/2+i*Math.PI*2/5;add(basic[i],Math.cos(a)*105,Math.sin(a)*105);} // Fire is the apex.
        String[] combined = {"ice_release","scorch_release","magnet_release","explosion_release","storm_release","wood_release","lava_release","boil_release"};
        // Eight combined natures sit 45° apart on a 235-unit ring, also starting at the top.
        for(int i=0;i<combined.length;i++){double a=-Math.PI/2+i*Math.PI/4;add(combined[i],Math.cos(a)*235,Math.sin(a)*235);}
        add("dust_release",0,0); add("yin_release",-115,340); add("yin_yang_release",0,340); add("yang_release",115,340);
        // Leftover abilities fill rows of six below, with x from (0-2.5)*100 = -250 to (5-2.5)*100
        // = 250 and rows starting at y = 480, 100 apart.
        Set<String> used=new HashSet<>(); nodes.forEach(n->used.add(n.id)); int i=0; for(String id:abilities.keySet()) if(!used.contains(id)){add(id,(i%6-2.5)*100,480+(i/6)*100);i++;}
    }

    private void body() {
        bodyLayout(abilities).forEach((id,p) -> add(id,p[0],p[1]));
    }

    // Each ability sits on the spoke of its topmost ancestor, spaced outward by depth between the inner and outer ring.
    static Map<String,double[]> bodyLayout(Map<String,AbilityInstance> abilities) {
        // root is the topmost ancestor reached, and depth is 1 for an ability with no qualifying
        // parent, plus one per step climbed.
        record Branch(String root,int depth){}
        LinkedHashMap<String,Branch> paths=new LinkedHashMap<>(); LinkedHashMap<String,Integer> maxima=new LinkedHashMap<>();
        for(AbilityInstance a:abilities.values()) {
            if(a.id.equals("body_enhancement")) continue;
            AbilityInstance cur=a; int depth=1; Set<String> seen=new HashSet<>(); seen.add(cur.id);
            // Climbs through the first parent that is visible, not the hub and not already seen.
            // The seen set ends the climb on a parent cycle instead of looping forever.
            for(AbilityInstance parent; (parent=Ability.findParentsWithinHolder(cur.getConfiguration(),cur.getHolder()).stream().filter(p->abilities.containsKey(p.id)&&!p.id.equals("body_enhancement")&&!seen.contains(p.id)).findFirst().orElse(null))!=null;depth++) { cur=parent; seen.add(cur.id); }
            // maxima keeps the deepest depth found per root, which sets how that spoke's span is
            // divided.
            paths.put(a.id,new Branch(cur.id,depth)); maxima.merge(cur.id,depth,Math::max);
        }
        var clusters=new ArrayList<>(maxima.keySet());
        // The inner radius grows so that about 48 units of arc fall to each spoke. With 30 roots
        // it is max(160, 1440/2π ≈ 229.2), and the outer shell sits 980 further out.
        double first=Math.max(160,clusters.size()*48/(2*Math.PI)), shell=first+980;
        LinkedHashMap<String,double[]> positions=new LinkedHashMap<>(); if(abilities.containsKey("body_enhancement")) positions.put("body_enhancement",new double[]{0,0});
        // Spokes are spread evenly by root order. On a spoke whose deepest depth is 3, depths 1, 2
        // and 3 land at first, first + 490 and shell. A root that has no descendants (max 1) is
        // placed on the shell.
        paths.forEach((id,p)->{ double a=-Math.PI/2+Math.PI*2*clusters.indexOf(p.root())/clusters.size(); int max=maxima.get(p.root()); double r=max==1?shell:first+(p.depth()-1)*(shell-first)/(max-1); positions.put(id,new double[]{Math.cos(a)*r,Math.sin(a)*r});});
        return positions;
    }

    /**
     * Silently skips ids not in the visible ability map, so the fixed name lists in the layouts
     * may name abilities that don't exist.
     */
    private void add(String id,double x,double y){if(abilities.containsKey(id))nodes.add(new Node(id,x,y,false,0));}

    @Override protected void m_7856_() {
        // panel is a quarter of f_96543_, clamped to 150..220. For example 1000 gives 220 and 480
        // gives 150. Everything is rebuilt on each call, so controls is cleared first.
        controls.clear(); panel = Math.min(220, Math.max(150, f_96543_ / 4));
        this.learn = button(20, f_96544_ - 69, panel - 40, "Inspect / Learn", b -> inspect());
        button(20, f_96544_ - 36, panel - 40, "Back", b -> m_7379_());
        button(f_96543_ - 86, 18, 66, "Fit tree", b -> fit());
        Button p = button(f_96543_ - 142, 18, 22, "<", b -> SkillTreeNavigation.adjacent(parent, sourceTab, -1));
        Button q = button(f_96543_ - 116, 18, 22, ">", b -> SkillTreeNavigation.adjacent(parent, sourceTab, 1));
        // The previous and next tree buttons are active only when SkillTreeNavigation reports more
        // than one tree. fit() re-centres the view, and an open overlay receives the same
        // dimensions.
        p.f_93623_=q.f_93623_=SkillTreeNavigation.trees(parent).size()>1; fit(); if(overlayScreen!=null)overlayScreen.m_6575_(f_96541_,f_96543_,f_96544_);
    }

    private Button button(int x, int y, int w, String label, Button.OnPress action) {
        Button b = new Button(x, y, w, 22, Component.m_237113_(label), action, Supplier::get) {
            // Custom look: the border turns GOLD when m_198029_() is true, and the fill and label
            // dim when f_93623_ is false.
            @Override protected void m_87963_(GuiGraphics g,int x,int y,float p){int border=m_198029_()?GOLD:0xFF566477;g.m_280509_(m_252754_(),m_252907_(),m_252754_()+m_5711_(),m_252907_()+m_93694_(),border);g.m_280509_(m_252754_()+1,m_252907_()+1,m_252754_()+m_5711_()-1,m_252907_()+m_93694_()-1,f_93623_?0xFF202A37:0xFF181E27);g.m_280653_(ShindoSkillTreeScreen.this.f_96547_,m_6035_(),m_252754_()+m_5711_()/2,m_252907_()+7,f_93623_?TEXT:0xFF647080);}
        }; controls.add(m_142416_(b)); return b;
    }

    /**
     * The tree area is f_96543_ - panel - 48 by f_96544_ - 146. The zoom is the smaller ratio of
     * area to padded bounds, clamped to 0.025..1.25. A 776-unit-wide rasengan tree in a 600×500
     * area with a 776 height gives min(0.773, 0.644) = 0.644.
     */
    void fit() { double w=f_96543_-panel-48,h=f_96544_-146; scale=Math.max(.025,Math.min(1.25,Math.min(w/(maxX-minX),h/(maxY-minY)))); panX=panY=0; }
    /**
     * Screen origin of tree coordinate 0,0: the centre of the tree bounds is placed at the middle
     * of the area right of the panel, then shifted by the drag offset.
     */
    private double cx(){return panel+(f_96543_-panel)/2.0-(minX+maxX)*scale/2+panX;} private double cy(){return(f_96544_+10)/2.0-(minY+maxY)*scale/2+panY;}
    private double sx(Node n){return cx()+n.x*scale;} private double sy(Node n){return cy()+n.y*scale;}
    private Node node(String id){return nodes.stream().filter(n->n.id.equals(id)).findFirst().orElse(null);} 
    /**
     * Parents in the same holder that are not yet unlocked; an empty list means the prerequisites
     * are met.
     */
    private List<AbilityInstance> missing(AbilityInstance a){return Ability.findParentsWithinHolder(a.getConfiguration(),a.getHolder()).stream().filter(p->!p.isUnlocked()).toList();}
    /**
     * Counts as learned when the ability is unlocked or bought, so bought-but-locked abilities
     * show as learned too.
     */
    private boolean learned(AbilityInstance a){return a.isUnlocked()||Boolean.TRUE.equals(a.getProperty(BuyableCondition.BOUGHT));}

    /**
     * Re-reads abilities every tenth tick. The layout is rebuilt and refit only when the key set
     * differs; set equality ignores order, so reordering alone does not reset the view.
     */
    @Override public void m_86600_() { if(++ticks%10==0){var old=new LinkedHashSet<>(abilities.keySet());refresh();if(!old.equals(abilities.keySet())){buildLayout();fit();}} }

    @Override public void m_88315_(GuiGraphics g,int mx,int my,float delta) {
        RenderSystem.setShaderColor(1,1,1,1); g.m_280024_(0,0,f_96543_,f_96544_,0xFF171D28,0xFF0C111B); g.m_280588_(panel + 8, 52, f_96543_ - 8, f_96544_ - 42);
        // Decorative rings. The brighter 270-unit ring is the circle that outer RASENGAN nodes
        // connect to.
        if(shape==Shape.RASENGAN){for(int r=90;r<=420;r+=60)arc(g,cx(),cy(),r*scale,0,Math.PI*2,0xFF293342,1);arc(g,cx(),cy(),270*scale,0,Math.PI*2,0xFF586578,1.2);}
        else if(shape==Shape.BODY){for(int r:new int[]{80,110,140})arc(g,cx(),cy(),r*scale,0,Math.PI*2,0xFFAE8353,1.3);for(int i=0;i<28;i++){double a=i*Math.PI/14;line(g,cx()+Math.cos(a)*115*scale,cy()+Math.sin(a)*115*scale,cx()+Math.cos(a)*140*scale,cy()+Math.sin(a)*140*scale,0xFFAE8353,1);}}
        Node base=node("rasengan"), outerBase=node("rasenshuriken");
        // Connections are drawn before any node so that the lines pass under the discs.
        for(Node n:nodes){ AbilityInstance a=abilities.get(n.id); if(a==null)continue; int col=learned(a)?(shape==Shape.BODY?0xFFEBC68A:0xFFDCE6EE):0xFF586578;
            // An outer ring node gets one line from the 270 ring, along its own angle, instead of
            // lines to its parents.
            if(shape==Shape.RASENGAN&&n.outer&&outerBase!=null){double bx=cx()+Math.cos(n.angle)*270*scale,by=cy()+Math.sin(n.angle)*270*scale;line(g,bx,by,sx(n),sy(n),col,1.5);continue;}
            List<Node> ps=Ability.findParentsWithinHolder(a.getConfiguration(),a.getHolder()).stream().map(p->node(p.id)).filter(Objects::nonNull).toList();
            // A RASENGAN node with no placed parent is tied to the central "rasengan" node; in
            // NATURES, links are colour-coded curves.
            for(Node p:ps) if(shape==Shape.NATURES)natureCurve(g,p,n);else line(g,sx(p),sy(p),sx(n),sy(n),col,1.3); if(ps.isEmpty()&&shape==Shape.RASENGAN&&base!=null&&base!=n)line(g,sx(base),sy(base),sx(n),sy(n),col,1.3);} 
        // Links the rasenshuriken node up to the top of the 270 ring, joining the outer spokes to
        // the inner tree.
        if(shape==Shape.RASENGAN&&outerBase!=null)line(g,sx(outerBase),sy(outerBase),cx(),cy()-270*scale,0xFF9EACBC,1.5);
        // Node radii scale with nodeSize(), so crowded trees draw smaller discs at the same zoom.
        Node hover=hit(mx,my); double sz=nodeSize();
        for(Node n:nodes){ AbilityInstance a=abilities.get(n.id);if(a==null)continue;int x=(int)sx(n),y=(int)sy(n);boolean sel=n.id.equals(selected);boolean ok=learned(a);
            AbilityVisualProfile v=AbilityVisualProfile.forAbility(a.getReference().powerId().m_135815_(),n.id);
            int c=v.color();
            // The selected or hovered node gets a translucent halo in its profile colour; learned
            // nodes get a pale fill, and a GOLD outline marks the selection.
            if(sel||n==hover){disc(g,x,y,19*sz,(sel?0x38000000:0x20000000)|c);arc(g,x,y,16*sz,0,Math.PI*2,0xFF000000|v.accent(),1.5);}disc(g,x,y,12*sz,ok?0xFFECEDE8:0xFF202937);arc(g,x,y,12*sz,0,Math.PI*2,sel?GOLD:(ok?0xFF000000|c:0xFF6E7B8D),1.1);
            // The icon is drawn in a pushed pose, translated to the disc's corner and scaled by
            // sz, then popped; the shader colour is reset afterwards in case the icon changed it.
            g.m_280262_(); g.m_280168_().m_85836_(); g.m_280168_().m_85837_(x-8*sz,y-8*sz,0); g.m_280168_().m_85841_((float)sz,(float)sz,1); a.getProperty(Ability.ICON).draw(f_96541_,g,DataContext.forAbility(f_96541_.f_91074_,a),0,0); g.m_280168_().m_85849_(); RenderSystem.setShaderColor(1,1,1,1);
            // Locked nodes get a dark translucent overlay on top of their icon.
            if(!ok)disc(g,x,y,10*sz,0x35111923);
            // Labels appear only at zoom 0.4 or more. Each id is turned into a title, so
            // "yin_yang_release" becomes "Yin Yang Release".
            if(shape==Shape.NATURES && scale>=.4){String title=n.id.replace("_release","").replace('_',' ');String[] w=title.split(" ");for(int i=0;i<w.length;i++)w[i]=Character.toUpperCase(w[i].charAt(0))+w[i].substring(1);title=String.join(" ",w)+" Release";g.m_280168_().m_85836_();g.m_280168_().m_85837_(x,y+12*sz+4,0);g.m_280168_().m_85841_(.65f,.65f,1);g.m_280137_(f_96547_,title,0,0,MUTED);g.m_280168_().m_85849_();}
        }
        // The left panel is painted after the tree, so nodes panned under it are covered.
        g.m_280262_(); g.m_280618_(); g.m_280509_(0,0,panel,f_96544_,0xEE101620); g.m_280509_(panel,20,panel + 1,f_96544_ - 20,0xFF394554);
        // The tree title is trimmed to the width left beside the top-right buttons, with a floor
        // of 40.
        g.m_280056_(f_96547_, f_96547_.m_92834_(treeTitle.getString().toUpperCase(Locale.ROOT),Math.max(40,f_96543_-panel-175)),panel+22,22,GOLD,false); g.m_280056_(f_96547_,"TECHNIQUE TREE",panel+22,35,MUTED,false); drawDetails(g);
        int count=(int)abilities.values().stream().filter(this::learned).count(); g.m_280137_(f_96547_,count+" / "+abilities.size()+" techniques learned",panel+(f_96543_-panel)/2,f_96544_-31,GOLD);
        g.m_280137_(f_96547_, f_96543_-panel>=430 ? "Click: select   Drag: pan   Wheel: zoom   Enter: learn   R: fit" : "Drag: pan  Wheel: zoom  R: fit",panel+(f_96543_-panel)/2,f_96544_-17,MUTED);
        // Buttons are drawn explicitly in the order chosen here. The tooltip is suppressed while
        // an overlay is open.
        for(Button b:controls) b.m_88315_(g,mx,my,delta); if(hover!=null&&overlayScreen==null)g.m_280557_(f_96547_,abilities.get(hover.id).getConfiguration().getDisplayName(),mx,my);
        // The overlay is dimmed behind and drawn 500 units forward so it sits over everything
        // else.
        if(overlayScreen!=null){g.m_280509_(0,0,f_96543_,f_96544_,0xB0000000);g.m_280168_().m_85836_();g.m_280168_().m_252880_(0,0,500);overlayScreen.m_88315_(g,mx,my,delta);g.m_280168_().m_85849_();}
    }

    /**
     * The display name wraps to panel - 40, and y advances 12 per line.
     */
    private void drawDetails(GuiGraphics g){ AbilityInstance a=abilities.get(selected);if(a==null)return;g.m_280056_(f_96547_,"SELECTED TECHNIQUE",20,23, MUTED,false);int y=46;for(var line:f_96547_.m_92923_(a.getConfiguration().getDisplayName(),panel-40)){g.m_280649_(f_96547_,line,20,y,TEXT,false);y+=12;}
        var v=AbilityVisualProfile.forAbility(a.getReference().powerId().m_135815_(),a.id); g.m_280509_(20,y+3,panel-20,y+4,0xFF000000|v.color()); y+=15;
        // Three states: learned; not learned with every parent unlocked; or locked by missing
        // parents.
        boolean ok=learned(a);List<AbilityInstance> miss=missing(a);g.m_280056_(f_96547_,ok?"LEARNED":miss.isEmpty()?"NOT LEARNED":"LOCKED",20,y,ok?0xFF9FC6AD:GOLD,false);y+=17;
        // A buy condition shows its amount and description. A buyable ability with no such
        // condition shows a generic notice instead.
        var buy=a.getConfiguration().findBuyCondition();if(buy!=null){var data=buy.createData();for(var line:f_96547_.m_92923_(Component.m_237113_("Cost: "+data.amount+" ").m_7220_(data.description),panel-40)){g.m_280649_(f_96547_,line,20,y,GOLD,false);y+=11;}y+=10;}else if(a.getConfiguration().isBuyable()){for(var line:f_96547_.m_92923_(Component.m_237113_("XP cost: shown on confirmation"),panel-40)){g.m_280649_(f_96547_,line,20,y,GOLD,false);y+=11;}y+=10;}
        // Each block is followed by a blank line. The scroll offset is clamped so the last page
        // stays full. With 30 wrapped lines and 20 visible, detailScroll stays within 0..10.
        List<Component> blocks=new ArrayList<>();if(!miss.isEmpty())blocks.add(Component.m_237113_("Requires: "+String.join(", ",miss.stream().map(m->m.getConfiguration().getDisplayName().getString()).toList())));blocks.add(AbilityLoadout.abilityDescription(a));List<FormattedCharSequence> wrapped=new ArrayList<>();for(Component c:blocks){wrapped.addAll(f_96547_.m_92923_(c,panel-40));wrapped.add(net.minecraft.network.chat.Component.m_237119_().m_7532_());}int visible=Math.max(0,(f_96544_-100-y)/11);detailScroll=Mth.m_14045_(detailScroll,0,Math.max(0,wrapped.size()-visible));g.m_280588_(18,y,panel-18,Math.max(y,f_96544_-96));for(int i=detailScroll;i<Math.min(wrapped.size(),detailScroll+visible);i++)g.m_280649_(f_96547_,wrapped.get(i),20,y+(i-detailScroll)*11,MUTED,false);g.m_280618_();if(wrapped.size()>visible)g.m_280056_(f_96547_,"Scroll for details",20,f_96544_-90,MUTED,false);
        // Button state mirrors the checks in inspect(), so a click only sends a request the
        // details panel shows as allowed.
        learn.f_93623_=!ok&&miss.isEmpty()&&a.getConfiguration().isBuyable();learn.m_93666_(Component.m_237113_(ok?"Learned":miss.isEmpty()?"Inspect / Learn":"Locked"));
    }

    /**
     * Hit radius is 14 × nodeSize(), and only inside the tree viewport. When discs overlap, the
     * node earliest in the list wins.
     */
    private double nodeSize(){ return Math.min(1,scale*minGap/44); } Node hit(double mx,double my){if(mx<panel+8||mx>=f_96543_-8||my<52||my>=f_96544_-42)return null;for(Node n:nodes)if(Math.hypot(mx-sx(n),my-sy(n))<=14*nodeSize())return n;return null;}
    /**
     * Sends a buy-screen request for the selected ability only if it is not learned, has no
     * missing parents and is buyable.
     */
    private void inspect(){AbilityInstance a=abilities.get(selected);if(a!=null&&!learned(a)&&missing(a).isEmpty()&&a.getConfiguration().isBuyable())new RequestAbilityBuyScreenMessage(a.getReference()).send();}

    /**
     * An open overlay takes all clicks. Buttons are tested before nodes, and picking a node clears
     * focus so Enter is not swallowed by a button.
     */
    @Override public boolean m_6375_(double mx,double my,int button){if(overlayScreen!=null)return overlayScreen.m_6375_(mx,my,button);for(Button b:controls)if(b.m_6375_(mx,my,button)){this.m_7522_(b);return true;}if(button==0){Node n=hit(mx,my);if(n!=null){this.m_7522_(null);selected=n.id;detailScroll=0;return true;}}return false;}
    /**
     * Left-drag pans only within the tree area, and dx/dy are added directly in screen pixels.
     */
    @Override public boolean m_7979_(double mx,double my,int button,double dx,double dy){if(overlayScreen!=null)return overlayScreen.m_7979_(mx,my,button,dx,dy);if(button==0&&mx>panel&&my>=52&&my<f_96544_-42){panX+=dx;panY+=dy;return true;}return false;}
    @Override public boolean m_6348_(double mx,double my,int button){if(overlayScreen!=null)return overlayScreen.m_6348_(mx,my,button);for(Button b:controls)b.m_6348_(mx,my,button);return false;}
    /**
     * Over the panel the wheel scrolls details by two lines per notch. Elsewhere it zooms by 1.12
     * per notch, within 0.025..2, and shifts the pan so the tree point under the cursor stays put.
     */
    @Override public boolean m_6050_(double mx,double my,double d){if(overlayScreen!=null)return overlayScreen.m_6050_(mx,my,d);if(mx<panel){detailScroll=Math.max(0,detailScroll+(d>0?-2:2));return true;}double old=scale;double ox=cx(),oy=cy();scale=Mth.m_14008_(scale*Math.pow(1.12,d),.025,2);panX+=mx-(mx-ox)*(scale/old)-cx();panY+=my-(my-oy)*(scale/old)-cy();return true;}
    /**
     * An open overlay gets every key, with 256 closing it first. 82 and 268 refit. 257 learns only
     * while no button has focus. 262 and 263 step through nodes in layout order, wrapping with
     * floorMod.
     */
    @Override public boolean m_7933_(int key,int scan,int mods){if(overlayScreen!=null){if(key==256){closeOverlayScreen();return true;}return overlayScreen.m_7933_(key,scan,mods);}if(key==256){m_7379_();return true;}if(key==82||key==268){fit();return true;}if(key==257&&m_7222_()==null){inspect();return true;}if((key==262||key==263)&&!nodes.isEmpty()){int i=0;for(int j=0;j<nodes.size();j++)if(nodes.get(j).id.equals(selected))i=j;selected=nodes.get(Math.floorMod(i+(key==262?1:-1),nodes.size())).id;detailScroll=0;return true;}return super.m_7933_(key,scan,mods);}    @Override public void m_7379_(){SkillTreeNavigation.back(parent);}
    @Override public net.minecraft.network.chat.Component m_96636_(){return treeTitle.m_6881_().m_130946_(" Skill Tree");}
    @Override public boolean m_7043_(){return false;}

    /**
     * Colour follows the parent node's id. The curve bows sideways by up to 12% of its length,
     * capped at 25 units, following a sine profile across 24 segments; a 130-unit link bows about
     * 15.6.
     */
    private void natureCurve(GuiGraphics g,Node a,Node b){int c=switch(a.id){case "fire_release"->0xFFE85035;case "wind_release"->0xFF28BA88;case "lightning_release"->0xFFE9C632;case "earth_release","dust_release"->0xFFAF792C;case "water_release"->0xFF239FDF;case "yin_release"->0xFF8874AD;case "yang_release"->0xFFE4DECC;default->0xFFADB9C9;};double dx=b.x-a.x,dy=b.y-a.y,d=Math.max(1,Math.hypot(dx,dy));double ox=Math.min(25,d*.12),prevX=sx(a),prevY=sy(a);for(int i=1;i<=24;i++){double t=i/24.0,arc=Math.sin(t*Math.PI)*ox;double nx=cx()+(a.x+dx*t-dy/d*arc)*scale;double ny=cy()+(a.y+dy*t+dx/d*arc)*scale;line(g,prevX,prevY,nx,ny,c,1.25);prevX=nx;prevY=ny;}}
    /**
     * Splits the arc into chords of about 5 pixels, with at least 2. A full circle of radius 100
     * takes ceil(628.3/5) = 126.
     */
    private static void arc(GuiGraphics g,double x,double y,double r,double a0,double a1,int c,double t){int steps=Math.max(2,(int)Math.ceil(Math.abs(a1-a0)*r/5));for(int i=1;i<=steps;i++){double p0=a0+(a1-a0)*(i-1)/steps,p1=a0+(a1-a0)*i/steps;line(g,x+Math.cos(p0)*r,y+Math.sin(p0)*r,x+Math.cos(p1)*r,y+Math.sin(p1)*r,c,t);}}
    /**
     * Each segment becomes a quad offset by half the thickness along the perpendicular. Near-zero
     * lengths are skipped to avoid dividing by zero.
     */
    private static void line(GuiGraphics g,double x0,double y0,double x1,double y1,int c,double t){double len=Math.hypot(x1-x0,y1-y0);if(len<.001)return;double nx=-(y1-y0)/len*t/2,ny=(x1-x0)/len*t/2;VertexConsumer v=g.m_280091_().m_6299_(RenderType.m_285907_());Matrix4f m=g.m_280168_().m_85850_().m_252922_();v.m_252986_(m,(float)(x0+nx),(float)(y0+ny),0).m_193479_(c).m_5752_();v.m_252986_(m,(float)(x1+nx),(float)(y1+ny),0).m_193479_(c).m_5752_();v.m_252986_(m,(float)(x1-nx),(float)(y1-ny),0).m_193479_(c).m_5752_();v.m_252986_(m,(float)(x0-nx),(float)(y0-ny),0).m_193479_(c).m_5752_();}
    /**
     * Fills the disc as 32 wedges, each sent as a quad that repeats the centre vertex, so it is a
     * triangle.
     */
    private static void disc(GuiGraphics g,double cx,double cy,double r,int c){VertexConsumer v=g.m_280091_().m_6299_(RenderType.m_285907_());Matrix4f m=g.m_280168_().m_85850_().m_252922_();for(int i=0;i<32;i++){double a0=i*Math.PI/16,a1=(i+1)*Math.PI/16;v.m_252986_(m,(float)cx,(float)cy,0).m_193479_(c).m_5752_();v.m_252986_(m,(float)(cx+Math.cos(a1)*r),(float)(cy+Math.sin(a1)*r),0).m_193479_(c).m_5752_();v.m_252986_(m,(float)(cx+Math.cos(a0)*r),(float)(cy+Math.sin(a0)*r),0).m_193479_(c).m_5752_();v.m_252986_(m,(float)cx,(float)cy,0).m_193479_(c).m_5752_();}}
}
