/*
 * Runs a set of earth techniques on the server. A player tick notices when one of the listed
 * chakra abilities becomes enabled and calls cast. cast checks unlock, cooldown, chakra, a
 * per-owner limit and placement, then builds a Cast and queues it in PENDING. Each level tick
 * moves PENDING into ACTIVE and calls update on every cast of that level; a cast whose update
 * returns false is disposed, which removes its display entities, restores its temporary blocks and
 * strips the hardening modifiers. Logout, dimension change and server stop clear the shared lists.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class EarthReleaseJutsus {
    /**
     * Each technique carries its chakra cost and its cooldown in ticks. id() is the lower-case
     * constant name, used both as the ability key in the power holder and inside the cooldown key.
     */
    enum Move {
        EARTH_DRAGON_ATTACK(150,100), MUD_WALL(80,100), EARTH_DRAGON_BULLET(120,160), BOULDER_HURL(75,60),
        HARDENING_TECHNIQUE(100,600), SEISMIC_SENSE(50,200), FAULT_LINE(110,200), SWAMP_OF_THE_UNDERWORLD(150,300),
        ADDED_WEIGHT_ROCK(80,200), EARTH_MAUSOLEUM_DUMPLING(120,240), DROPPING_LID(120,280),
        EARTH_SANDWICH(130,280), MOVING_EARTH_CORE(90,240), LIGHT_WEIGHT_ROCK(70,240),
        SUPER_ADDED_WEIGHT(140,280), MUD_SPORE(108,260);
        final int cost, cooldown; Move(int cost,int ticks){this.cost=cost;this.cooldown=ticks;}
        String id() { return name().toLowerCase(Locale.ROOT); }
    }
    /**
     * Lookup from id to Move, filled once from every constant; handles answers from it.
     */
    private static final Map<String, Move> MOVES = new HashMap<>();
    static { for (Move m : Move.values()) { MOVES.put(m.id(),m); } }

    static boolean handles(String id) { return MOVES.containsKey(id); }

    /**
     * Hardening counts as active exactly when the ARMOR modifier id sits on the player's f_22284_
     * attribute instance, which cast adds and dispose removes.
     */
    static boolean hardeningActive(Player player) { AttributeInstance armor = player.m_21051_(Attributes.f_22284_); return armor != null && armor.m_22111_(ARMOR) != null; }

    /**
     * One running technique. Owner, origin, direction, pos and velocity stay mutable because a
     * FullCounter capture rewrites them in place on the same object.
     */
    private static final class Cast implements AdvancedJutsuEvents.SolidChakra {
        /**
         * Drawn from a static counter, so every cast, including each spawned bullet shot, gets its
         * own key for the JutsuVisuals refresh calls.
         */
        final int visualKey = nextProjectileVisual++;
        /**
         * counterSource and counterScale are set by FullCounter captures. A scale other than 1
         * also exempts the cast from the bought check in updateBorrowed.
         */
        LivingEntity owner; LivingEntity counterSource; float counterScale = 1F;
        LivingEntity redRinneganSource; float redRinneganScale = 1F;
        final ServerLevel level; final Move move; Vec3 origin, direction, pos, velocity;
        /**
         * age counts update calls, and the cast ends once age exceeds duration. raised counts
         * platform layers already placed; struck marks the one-off SUPER_ADDED_WEIGHT hit.
         */
        int age, duration, raised; float damage; double radius; boolean struck;
        /**
         * blocks holds temporary blocks actually placed, which dispose restores. plan holds mud
         * wall cells chosen at cast time and placed later, row by row.
         */
        final List<Piece> blocks = new ArrayList<>(), plan = new ArrayList<>();
        /**
         * visuals are the display entities made by box, indexed by closeTrap. hit stores UUIDs
         * already damaged, so each entity takes a technique's damage once.
         */
        final List<Entity> visuals = new ArrayList<>(); final Set<UUID> hit = new HashSet<>();
        LivingEntity target;
        /**
         * pos starts equal to origin and direction comes from the caster's m_20154_ vector. The
         * level cast assumes a server-side owner.
         */
        Cast(LivingEntity p, Move m, Vec3 pos, int ticks) {
            this.owner = p; this.level = (ServerLevel) p.m_9236_(); move = m; this.origin = pos;
            this.pos = pos; direction = p.m_20154_(); duration = ticks;
        }
    }
    private record Piece(BlockPos pos, BlockState state) {}
    /**
     * Every new cast goes into PENDING and is merged into ACTIVE at the start of tickEffects.
     * Casts created during the update loop (bullet shots, redirected boulders) therefore never
     * touch ACTIVE while removeIf iterates it.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>(), PENDING = new ArrayList<>();
    /**
     * Per player, the moves whose ability was enabled on the last tick, so a move fires only on
     * the change to enabled.
     */
    private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>();
    private static final UUID ARMOR = ChakraEvents.HARDENING_ARMOR_MODIFIER_ID;
    private static final UUID KB = ChakraEvents.HARDENING_KNOCKBACK_MODIFIER_ID;
    private static int nextProjectileVisual = 1_600_000_000;
    private EarthReleaseJutsus() {}

    /**
     * A move casts once when its ability becomes unlocked and enabled. It then stays in PRESSED
     * until disabled, so a failed cast is not retried until the ability is turned off and on
     * again.
     */
    @SubscribeEvent public static void input(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // A player failing the owner checks, or without a chakra holder, loses all running casts.
        if (!p.m_6084_() || p.m_5833_()) { clear(p); return; }
        IPowerHolder holder = FiftyJutsuEvents.holder(p,"chakra"); if (holder == null) { clear(p); return; }
        Set<Move> pressed = PRESSED.computeIfAbsent(p.m_20148_(), k -> EnumSet.noneOf(Move.class));
        for (Move m : Move.values()) {
            AbilityInstance a = holder.getAbilities().get(m.id());
            boolean down = a != null && a.isUnlocked() && a.isEnabled();
            if (down && pressed.add(m)) { cast(p,m); } if (!down) { pressed.remove(m); }
        }
    }
    /**
     * Normal casts need the ability unlocked and pay chakra. castBorrowed skips the unlock check
     * and costs 0, but still needs the caster's chakra bar to exist.
     */
    static boolean cast(LivingEntity p, Move m) { return cast(p,m,false); }
    static boolean castBorrowed(LivingEntity p, Move m) { return cast(p,m,true); }
    private static boolean cast(LivingEntity p, Move m, boolean borrowed) {
        IPowerHolder h = FiftyJutsuEvents.holder(p,"chakra");
        AbilityInstance ability = h == null ? null : h.getAbilities().get(m.id());
        if (!p.m_6084_() || p.m_5833_() || (!borrowed && (ability == null || !ability.isUnlocked()))) return false;
        // MOVING_EARTH_CORE works as a toggle: casting again while one runs sets its duration to 0
        // and disposes it, before cooldown or chakra are checked. The Cast stays in its list until
        // the next tick, when age exceeds 0 and it is removed.
        if (m == Move.MOVING_EARTH_CORE) {
            Cast existing = Stream.concat(ACTIVE.stream(), PENDING.stream()).filter(c -> c.owner == p && c.move == m && c.duration > 0).findFirst().orElse(null);
            if (existing != null) { existing.duration = 0; dispose(existing); return true; }
        }
        // The cooldown is stored in the caster's persistent data as an absolute value: m_46467_ at
        // cast time plus the move's cooldown.
        String key = "galdetra:earth_cooldown_" + m.id();
        if (p.getPersistentData().m_128454_(key) > p.m_9236_().m_46467_()) return false;
        EnergyBar bar = h == null ? null : h.getEnergyBars().get("chakra");
        int cost = borrowed ? 0 : JutsuMastery.cost(p,"chakra",m.id(),m.cost);
        // The message recomputes the full cost, so a borrowed cast with no bar still reports the
        // normal price.
        if (bar == null || bar.get() < cost) return fail(p, "Not enough chakra (" + JutsuMastery.cost(p,"chakra",m.id(),m.cost) + " required).");
        // Casts by this owner in both lists count; above 32, the cast is refused without a
        // message.
        long active = ACTIVE.stream().filter(c -> c.owner == p).count() + PENDING.stream().filter(c -> c.owner == p).count();
        if (active > 32) return false;
        // Body techniques act on a living entity and skip the ground check below. All other
        // techniques need the caster's y within 0.6 of the floor found by ground.
        boolean body = EnumSet.of(Move.HARDENING_TECHNIQUE, Move.ADDED_WEIGHT_ROCK, Move.SUPER_ADDED_WEIGHT, Move.LIGHT_WEIGHT_ROCK).contains(m);
        BlockPos ground = ground((ServerLevel) p.m_9236_(), p.m_20182_());
        if (!body && (ground == null || Math.abs(p.m_20186_() - ground.m_123342_()) > 0.6)) return fail(p, "Stand on solid ground to shape the earth.");
        // Weight techniques aim at 5 blocks and the rest at 20. A target that is not an enemy is
        // dropped, and for a weight move with p.m_6144_() true the caster targets itself.
        LivingEntity target = CanonExpansionEvents.aimed(p, (m == Move.ADDED_WEIGHT_ROCK || m == Move.SUPER_ADDED_WEIGHT) ? 5 : 20);
        if (target != null && !enemy(p, target)) target = null;
        if ((m == Move.ADDED_WEIGHT_ROCK || m == Move.SUPER_ADDED_WEIGHT) && p.m_6144_()) target = p;
        // The swamp is centred on the floor under the point where a 16-block ray along the
        // caster's direction stops, not on the caster.
        Vec3 origin = p.m_20182_(); if (m == Move.SWAMP_OF_THE_UNDERWORLD) {
            Vec3 end = clip(p,p.m_146892_(),p.m_146892_().m_82549_(p.m_20154_().m_82490_(16))).m_82450_();
            BlockPos floor = ground((ServerLevel) p.m_9236_(), end); if (floor == null) return fail(p, "Aim at exposed ground within 16 blocks."); origin = Vec3.m_82539_(floor);
        }
        if (m == Move.DROPPING_LID || m == Move.EARTH_SANDWICH) {
            // Both traps are anchored on the floor near the target's feet or the aimed point. The
            // open-space box is 4 by 8 by 4 above the floor for the lid; for the sandwich it is 7
            // along x, 3 up and 4 along z, because its walls close along the world x axis.
            BlockPos floor = ground((ServerLevel) p.m_9236_(), JutsuAim.feetOrPoint(p,target,20)); if (floor == null) return fail(p,"Aim near solid ground."); origin = Vec3.m_82539_(floor);
            if (!p.m_9236_().m_45772_(new AABB(origin.m_82520_(m==Move.DROPPING_LID ? -2 : -3.5,0,-2), origin.m_82520_(m==Move.DROPPING_LID ? 2 : 3.5,m==Move.DROPPING_LID ? 8 : 3,2)))) return fail(p,"There is not enough open space around the target.");
        }
        // Durations in ticks: added weight 120, super weight 80, light rock 200, hardening 300,
        // swamp and spore 140, sense 160, wall and platform 200. Every other move, including the
        // projectiles and ground waves, gets 80.
        Cast c = new Cast(p,m,origin,switch (m) { case ADDED_WEIGHT_ROCK -> 120; case LIGHT_WEIGHT_ROCK -> 200; case SUPER_ADDED_WEIGHT -> 80; case HARDENING_TECHNIQUE -> 300; case SWAMP_OF_THE_UNDERWORLD, MUD_SPORE -> 140; case SEISMIC_SENSE -> 160; case MUD_WALL, MOVING_EARTH_CORE -> 200; default -> 80; });
        c.target = target;
        if ((m==Move.ADDED_WEIGHT_ROCK||m==Move.SUPER_ADDED_WEIGHT) && target==null) JutsuAim.miss(p, JutsuAim.point(p,5), 0xA58A62);
        // The wall plan is a 7 by 5 grid laid across the facing direction, centred on the floor 3
        // blocks ahead. Only cells TemporaryJutsuBlocks accepts are planned, and at least 10 of
        // the 35 must fit.
        if (m == Move.MUD_WALL) {
            Vec3 forward = flat(c.direction); Vec3 side = side(forward); BlockPos center = ground(c.level, origin.m_82549_(forward.m_82490_(3)));
            if (center == null) return fail(p,"No solid ground for the wall."); c.pos = Vec3.m_82539_(center);
            for (int x=-3;x<=3;x++) for (int y=0;y<5;y++) { BlockPos pos = BlockPos.m_274446_(c.pos.m_82549_(side.m_82490_(x))).m_6630_(y); if (TemporaryJutsuBlocks.canPlace(c.level,pos)) c.plan.add(new Piece(pos,Blocks.f_220843_.m_49966_())); }
            if (c.plan.size() < 10) return fail(p,"Not enough open space for a mud wall.");
        }
        // The platform needs a solid block under each of its 9 columns and three free cells above
        // each, all checked before anything is spent.
        if (m == Move.MOVING_EARTH_CORE && !platformClear(c,1)) return fail(p,"The 3 by 3 platform needs clear space above solid ground.");
        // Setting velocity makes updateBorrowed treat the cast as a projectile. Boulder: speed
        // 1.3, damage 14, radius 0.6. Dumpling: spawned 0.7 higher, speed 0.8, damage 18, radius
        // 1.7. Both get 0.25 added upward.
        if (m == Move.BOULDER_HURL || m == Move.EARTH_MAUSOLEUM_DUMPLING) { c.pos = p.m_146892_().m_82549_(c.direction.m_82490_(.5)).m_82520_(0,m==Move.EARTH_MAUSOLEUM_DUMPLING ? .7 : 0,0); c.velocity = c.direction.m_82490_(m==Move.BOULDER_HURL ? 1.3 : .8).m_82520_(0,.25,0); c.damage = m==Move.BOULDER_HURL ? 14 : 18; c.radius = m==Move.BOULDER_HURL ? .6 : 1.7; }
        // The lid starts as a 4 by 0.8 by 4 display 7 blocks above the floor, which closeTrap
        // lowers as visuals.get(0). The sandwich adds two 1 by 3 by 4 stone slabs 3 blocks to
        // either side along x, as visuals 0 and 1.
        if (m == Move.DROPPING_LID) box(c, origin.m_82520_(0,7,0), 4, .8f, 4, Blocks.f_220843_.m_49966_());
        if (m == Move.EARTH_SANDWICH) { box(c, origin.m_82520_(-3,0,0), 1, 3, 4, Blocks.f_50069_.m_49966_()); box(c, origin.m_82520_(3,0,0), 1, 3, 4, Blocks.f_50069_.m_49966_()); }
        // The head sits 2 blocks ahead at ground level and needs a clear line from the caster. The
        // boxes are only its look; the damaging shots are spawned later by update.
        if (m == Move.EARTH_DRAGON_BULLET) {
            c.pos = origin.m_82549_(flat(c.direction).m_82490_(2)); if (!clearLine(p,p.m_146892_(),c.pos.m_82520_(0,1,0))) return fail(p,"No room to form the dragon head.");
            box(c,c.pos,1.5f,1.4f,1.5f,Blocks.f_220864_.m_49966_());
            box(c,c.pos.m_82549_(flat(c.direction).m_82490_(.8)).m_82520_(0,.4,0),1,.45f,1,Blocks.f_220843_.m_49966_());
            for (int sign : new int[]{-1,1}) {
                box(c,c.pos.m_82549_(side(c.direction).m_82490_(sign*.6)).m_82520_(0,1.3,0),.2f,.6f,.2f,Blocks.f_220843_.m_49966_());
                box(c,c.pos.m_82549_(flat(c.direction).m_82490_(.76)).m_82549_(side(c.direction).m_82490_(sign*.42)).m_82520_(0,1,0),.18f,.18f,.18f,Blocks.f_50730_.m_49966_());
            }
        }
        // The effect lasts 300 ticks, matching the hardening duration. update keeps re-adding both
        // modifiers and dispose removes them.
        if (m == Move.HARDENING_TECHNIQUE) { modifier(p,Attributes.f_22284_,ARMOR,8); modifier(p,Attributes.f_22278_,KB,.75); p.m_7292_(new MobEffectInstance(MobEffects.f_19606_,300,1,false,false,true)); if (p instanceof Player player) TransformationStats.refresh(player); }
        // Chakra and cooldown are charged only after every placement check has passed, so a
        // refused cast costs nothing.
        PENDING.add(c); bar.set(bar.get() - cost); p.getPersistentData().m_128356_(key, p.m_9236_().m_46467_() + m.cooldown);
        // Borrowed casts are reported through AbilityPresentation under NormalChakra.POWER, normal
        // ones through SharinganJutsuCopying.
        if (!borrowed) SharinganJutsuCopying.performed(p,"chakra",m.id()); else AbilityPresentation.performed(p,NormalChakra.POWER,m.id());
        p.m_9236_().m_5594_(null,p.m_20183_(),SoundEvents.f_12447_,SoundSource.PLAYERS,.8f,.7f);
        return true;
    }
    /**
     * Sends the text to a server player through m_5661_ and returns false, so a check can return
     * fail(...) directly.
     */
    private static boolean fail(LivingEntity p, String message) { if (p instanceof ServerPlayer player) player.m_5661_(Component.m_237113_(message), true); return false; }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent e) { if (e.phase == TickEvent.Phase.END && e.level instanceof ServerLevel l) tickEffects(l); }
    static void tickEffects(ServerLevel l) {
        // Casts of other levels are kept untouched. A cast of this level stays while update
        // returns true; otherwise it is disposed and removed.
        ACTIVE.addAll(PENDING); PENDING.clear(); ACTIVE.removeIf(c -> { if (c.level != l || update(c)) return false; dispose(c); return true; });
    }
    private static boolean update(Cast c) {
        // The FullCounter scope stays open for the whole update and is closed by
        // try-with-resources even if the update throws.
        try (FullCounter.Scope ignored = FullCounter.source(c.owner, c)) { return updateBorrowed(c); }
    }
    private static boolean updateBorrowed(Cast c) {
        // Any of these ends the cast: age past duration, the owner checks failing, the owner in
        // another level, or the cast position failing m_46805_.
        if (++c.age > c.duration || !c.owner.m_6084_() || c.owner.m_213877_() || c.owner.m_5833_() || c.owner.m_9236_()!=c.level || !c.level.m_46805_(BlockPos.m_274446_(c.pos))) return false;
        IPowerHolder h = FiftyJutsuEvents.holder(c.owner,"chakra");
        AbilityInstance a = h == null ? null : h.getAbilities().get(c.move.id());
        // A cast whose two scales are still 1 continues only while the owner's ability reports
        // BuyableCondition.BOUGHT as true. Counter-redirected or red-Rinnegan-scaled casts skip
        // this check.
        if (c.counterScale == 1F && c.redRinneganScale == 1F && (a == null || !Boolean.TRUE.equals(a.getProperty(BuyableCondition.BOUGHT)))) return false;
        if (c.velocity != null) return projectile(c);
        switch (c.move) {
            // Re-adding the modifiers every tick does not stack them, because modifier adds only a
            // missing id.
            case HARDENING_TECHNIQUE -> { modifier(c.owner,Attributes.f_22284_,ARMOR,8); modifier(c.owner,Attributes.f_22278_,KB,.75); if (c.owner.f_19797_%5==0) c.level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_50069_.m_49966_()),c.owner.m_20185_(),c.owner.m_20186_()+c.owner.m_20206_()*.5,c.owner.m_20189_(),3,.35,.65,.35,.015); }
            // These effects are renewed every tick with short durations, so they lapse a few ticks
            // after the cast ends.
            case LIGHT_WEIGHT_ROCK -> { effect(c.owner,MobEffects.f_19596_,6,1); effect(c.owner,MobEffects.f_19603_,6,1); effect(c.owner,MobEffects.f_19591_,20,0); c.owner.f_19789_ = 0; }
            // The target must stay valid every tick. Horizontal motion is halved and, while
            // m_20096_ is false, pushed down by 0.35 or 0.15. SUPER_ADDED_WEIGHT deals its 18
            // damage once, on the first tick an enemy target is grounded.
            case ADDED_WEIGHT_ROCK,SUPER_ADDED_WEIGHT -> { if(c.target==null||c.target.m_9236_()!=c.level||!c.target.m_6084_()||(c.target!=c.owner&&!enemy(c.owner,c.target)))return false; boolean heavy=c.move==Move.SUPER_ADDED_WEIGHT; effect(c.target,MobEffects.f_19597_,6,heavy?5:3); motion(c.target,c.target.m_20184_().m_82542_(.5,1,.5).m_82520_(0,c.target.m_20096_()?0:(heavy?-.35:-.15),0)); if(c.target==c.owner)effect(c.owner,MobEffects.f_19600_,6,heavy?2:1); if(heavy&&c.target!=c.owner&&!c.struck&&grounded(c.target)){hurt(c,c.target,18);c.struck=true;} dust(c,c.target.m_20182_(),.5); }
            // This works only while the caster is grounded. Enemies within 24 blocks that are
            // grounded and within 4 blocks vertically get the effect for 10 ticks, with no line of
            // sight needed.
            case SEISMIC_SENSE -> { if (!grounded(c.owner)) return false; for (LivingEntity e : enemies(c,c.owner.m_20182_(),24,false)) if (grounded(e) && Math.abs(e.m_20186_()-c.owner.m_20186_()) < 4) effect(e,MobEffects.f_19619_,10,0); }
            // The radius grows by 0.25 per tick and reaches its cap of 5 at age 20. Only enemies
            // standing within 0.6 of their floor are held, with horizontal motion cut to 6
            // percent.
            case SWAMP_OF_THE_UNDERWORLD -> { double r=Math.min(5,c.age*.25); if(c.age%2==0)JutsuVisuals.refreshOriented(c.owner,JutsuVisuals.Shape.MUD_POOL,c.origin,c.direction,0x625246,r,4,c.visualKey); for(LivingEntity e:enemies(c,c.origin,r,true)){BlockPos floor=ground(c.level,e.m_20182_());if(floor==null||Math.abs(e.m_20186_()-floor.m_123342_())>.6)continue;effect(e,MobEffects.f_19597_,6,5);motion(e,e.m_20184_().m_82542_(.06,1,.06));dust(c,e.m_20182_(),.4);} }
            case MUD_SPORE,FAULT_LINE,EARTH_DRAGON_ATTACK -> groundAttack(c);
            // Raises one layer every 8 ticks, up to 3 layers (ages 8, 16 and 24). A layer that
            // cannot be raised ends the cast.
            case MOVING_EARTH_CORE -> { if (c.age%8==0 && c.raised<3 && !raise(c)) return false; }
            // layer = (age-1)/3 places the bottom row on ages 1 to 3, the next on 4 to 6, and so
            // on up to row 4 on ages 13 to 15. Rows are counted by height above the wall centre,
            // and each block lasts the remaining duration.
            case MUD_WALL -> { int layer=(c.age-1)/3; for(Piece b:c.plan)if(b.pos.m_123342_()-BlockPos.m_274446_(c.pos).m_123342_()==layer&&TemporaryJutsuBlocks.place(c.level,b.pos,b.state,c.duration-c.age))c.blocks.add(b); }
            // Every 6 ticks from age 12 to 60 (nine shots), a separate 40-tick Cast is queued 1
            // block above the head, with speed 1.5, damage 5 and radius 0.3.
            case EARTH_DRAGON_BULLET -> { if(c.age>=10&&c.age%6==0&&c.age<=60){Cast shot=new Cast(c.owner,c.move,c.pos.m_82520_(0,1,0),40);shot.velocity=c.direction.m_82490_(1.5);shot.damage=5;shot.radius=.3;PENDING.add(shot);} dust(c,c.pos,.8); }
            case DROPPING_LID,EARTH_SANDWICH -> closeTrap(c);
            default -> {}
        }
        return true;
    }
    private static void closeTrap(Cast c) {
        // t is the closing fraction for this tick and old the one for the previous tick, both
        // clamped to 0..1, so closing runs from age 10 to 25. At age 18, t is 8/15 and the lid's
        // bottom is 7 - 3.73 = 3.27 above the floor.
        boolean lid=c.move==Move.DROPPING_LID; double t=Math.max(0,Math.min(1,(c.age-10)/15D)), old=Math.max(0,Math.min(1,(c.age-11)/15D));
        if(lid)c.visuals.get(0).m_146884_(c.origin.m_82520_(0,7-t*7,0)); else for(int i=0;i<2;i++)c.visuals.get(i).m_146884_(c.origin.m_82520_((i==0?-1:1)*(3-t*2.5),0,0));
        // The visuals move from the first tick, but nothing is hurt until age 11.
        if(c.age<=10)return;
        // The hit box covers the strip swept between the previous and current positions, so a fast
        // wall cannot skip over an entity between ticks. Damage (16 for the lid, 18 for the
        // sandwich) is dealt once per entity, while the effect and motion damping repeat on every
        // tick the entity is caught.
        for(int side=0;side<(lid?1:2);side++){ AABB body; if(lid){double low=7-t*7,high=7-old*7+.8;body=new AABB(c.origin.m_82520_(-2,low,-2),c.origin.m_82520_(2,high,2));}else{double sign=side==0?-1:1,a=sign*(3-t*2.5),b=sign*(3-old*2.5);body=new AABB(c.origin.m_82520_(Math.min(a,b)-.5,0,-2),c.origin.m_82520_(Math.max(a,b)+.5,3,2));} for(LivingEntity e:c.level.m_6443_(LivingEntity.class,body,e->enemy(c.owner,e)&&clearLine(c.owner,c.origin.m_82520_(0,1,0),e.m_20191_().m_82399_()))){if(c.hit.add(e.m_20148_()))hurt(c,e,lid?16:18);effect(e,MobEffects.f_19597_,6,5);motion(e,e.m_20184_().m_82542_(.1,1,.1));}}
    }
    private static void groundAttack(Cast c) {
        // The wave front moves speed blocks per tick, up to 20 blocks. EARTH_DRAGON_ATTACK at 0.65
        // reaches 20 at age 31; MUD_SPORE at 0.3 reaches it at age 67.
        double speed=c.move==Move.MUD_SPORE?.3:.65, distance=Math.min(20,c.age*speed);
        Vec3 point=c.origin.m_82549_(flat(c.direction).m_82490_(distance)); BlockPos floor=ground(c.level,point);
        // If the next floor is missing or a block stands between the last front and the new one,
        // setting duration to age ends the cast on the next update.
        if(floor==null||!clearLine(c.owner,c.pos.m_82520_(0,.7,0),Vec3.m_82539_(floor).m_82520_(0,.7,0))){c.duration=c.age;return;}
        // Hit radius is 0.8 for the fault line, 3 for the spore and 1.4 for the dragon.
        c.pos=Vec3.m_82539_(floor); double r=c.move==Move.FAULT_LINE?.8:c.move==Move.MUD_SPORE?3:1.4;
        if(c.age%2==0){Vec3 forward=flat(c.direction);switch(c.move){case MUD_SPORE->JutsuVisuals.refreshOriented(c.owner,JutsuVisuals.Shape.MUD_FLOW,c.pos,forward,0x78614B,r,4,c.visualKey);case FAULT_LINE->{Vec3 across=side(forward);for(int sign:new int[]{-1,1}){Vec3 root=c.pos.m_82549_(across.m_82490_(sign*.17));JutsuVisuals.stoneSpike(c.owner,root,root.m_82549_(across.m_82490_(sign*.32)).m_82549_(forward.m_82490_(.2*sign)).m_82520_(0,.38,0),.3,9);}}case EARTH_DRAGON_ATTACK->{Vec3 base=c.pos.m_82520_(0,.2,0);JutsuVisuals.send(c.owner,JutsuVisuals.Shape.EARTH_DRAGON,base,base.m_82549_(forward),0x8C7253,r,4);}default->{}}}
        // Only grounded enemies within 1.5 vertically of the front are hit. Damage of 12, 8 or 20
        // lands once per entity, while the 60-tick effect is reapplied as long as they stay in
        // range.
        dust(c,c.pos,r); for(LivingEntity e:enemies(c,c.pos,r,true))if(Math.abs(e.m_20186_()-c.pos.f_82480_)<1.5&&grounded(e)){if(c.hit.add(e.m_20148_()))hurt(c,e,c.move==Move.FAULT_LINE?12:c.move==Move.MUD_SPORE?8:20);effect(e,MobEffects.f_19597_,60,2);if(c.move==Move.MUD_SPORE||c.move==Move.EARTH_DRAGON_ATTACK)motion(e,flat(c.direction).m_82490_(.65).m_82520_(0,.12,0));} if(distance>=20)c.duration=c.age;
    }
    private static boolean projectile(Cast c) {
        // On the first tick the target is resolved, and further down the start is lifted clear of
        // the ground before the launch velocity is set. Steering through trackVelocity happens
        // every tick.
        if(c.age==1)c.target=NpcJutsuCasting.rangedTarget(c.owner,c.target);
        double clearance=JutsuVisualBounds.projectileClearance(JutsuVisuals.Shape.EARTH_BOULDER,c.velocity,c.radius);
        c.velocity=NpcJutsuCasting.trackVelocity(c.owner,c.target,c.pos,c.velocity,clearance);
        double collisionRadius=JutsuVisualBounds.projectileRadius(JutsuVisuals.Shape.EARTH_BOULDER,c.radius);
        if(c.age==1){c.pos=ElementalVisualBounds.liftAboveGround(c.owner,c.pos,Math.max(collisionRadius,clearance));c.velocity=NpcJutsuCasting.launchVelocity(c.owner,c.target,c.pos,c.velocity,clearance);} Vec3 path=c.pos.m_82549_(c.velocity);
        // When FullCounter captures the boulder, the callback turns the same Cast around: new
        // owner, start and direction, age 0, duration at least 60, doubled counterScale, and the
        // first owner kept in counterSource. It then re-queues itself in PENDING, so returning
        // false here only drops it from ACTIVE.
        if(FullCounter.capture(c.owner,c.pos,AbilityCollision.sweepBlock(c.level,c.owner,c.pos,path,collisionRadius).m_82450_(),collisionRadius,(p,start,direction)->{LivingEntity original=c.owner;if(c.counterSource==null)c.counterSource=original;c.counterScale*=2F;c.owner=p;c.origin=start;c.direction=direction;c.pos=start;c.velocity=direction.m_82490_(Math.max(.6,c.velocity.m_82553_()));c.age=0;c.duration=Math.max(60,c.duration);c.hit.clear();c.target=null;c.visuals.clear();PENDING.add(c);return true;}))return false;
        Vec3 from=c.pos, block=from.m_82549_(c.velocity);
        BlockHitResult wall=AbilityCollision.sweepBlock(c.level,c.owner,from,block,collisionRadius); Vec3 end=wall.m_82450_(); boolean blocked=wall.m_6662_()!=HitResult.Type.MISS; Vec3 stop=end;
        // The target is the nearest enemy whose box meets the capsule from this step's start to
        // the wall hit and that has a clear line to it. end is then pulled back to where the
        // sphere first touches that enemy.
        LivingEntity target=c.level.m_6443_(LivingEntity.class,new AABB(from,end).m_82400_(collisionRadius),e->enemy(c.owner,e)&&AbilityCollision.intersectsCapsule(e.m_20191_(),from,stop,collisionRadius)&&clearLine(c.owner,from,e.m_20191_().m_82399_())).stream().min(Comparator.comparingDouble(e->e.m_20238_(from))).orElse(null);
        // Boulder visuals go through JutsuVisuals keyed by visualKey. The colour marks
        // red-Rinnegan, counter-redirected or normal boulders.
        if(target!=null)end=AbilityCollision.sphereContact(target.m_20191_(),from,end,collisionRadius).orElse(end); c.pos=end; for(Entity v:c.visuals)v.m_146884_(end.m_82520_(0,-c.radius,0)); if(c.visuals.isEmpty())JutsuVisuals.projectile(c.owner,JutsuVisuals.Shape.EARTH_BOULDER,from,end,c.redRinneganScale>1?0xFF3028:c.counterScale>1?0xB45CFF:0x836344,c.radius,c.visualKey);
        // A target, a swept block hit or a plain block clip ends the projectile. The dumpling
        // damages every enemy within 4 blocks of the impact that has a clear line to it; other
        // projectiles damage only the target.
        if(target!=null||blocked||clip(c.owner,from,block).m_6662_()!=HitResult.Type.MISS){if(c.move==Move.EARTH_MAUSOLEUM_DUMPLING)for(LivingEntity e:enemies(c,end,4,true))hurt(c,e,c.damage);else if(target!=null)hurt(c,target,c.damage);dust(c,end,c.radius);return false;}
        // Boulder and dumpling lose 0.045 vertical speed per tick; bullet shots fly straight.
        if(c.move!=Move.EARTH_DRAGON_BULLET)c.velocity=c.velocity.m_82520_(0,-.045,0);
        // A squared distance of 1600 means the projectile ends 40 blocks from its origin.
        return c.pos.m_82557_(c.origin)<1600;
    }
    /**
     * For each cell of the 3 by 3 footprint, the block below must pass m_60838_. The cells from
     * raised up to height+1 must be loaded, pass the m_6857_ check, not be flagged by m_151570_
     * and pass m_60795_. With raised 0 and height 1, that is three cells per column.
     */
    private static boolean platformClear(Cast c,int height){BlockPos base=BlockPos.m_274446_(c.origin);for(int x=-1;x<=1;x++)for(int z=-1;z<=1;z++){if(!c.level.m_8055_(base.m_7918_(x,-1,z)).m_60838_(c.level,base.m_7918_(x,-1,z)))return false;for(int y=c.raised;y<height+2;y++){BlockPos pos=base.m_7918_(x,y,z);if(!c.level.m_46805_(pos)||!c.level.m_6857_().m_61937_(pos)||c.level.m_151570_(pos)||!c.level.m_8055_(pos).m_60795_())return false;}}return true;}
    /**
     * Entities in the three-block space above the current layer, plus the owner if its box
     * overlaps that space, must each fit one block higher, or the whole raise fails. All of them
     * are moved up 1 before the stone layer is placed at height raised under them.
     */
    private static boolean raise(Cast c){if(!platformClear(c,c.raised+1))return false;BlockPos base=BlockPos.m_274446_(c.origin);List<LivingEntity> riders=new ArrayList<>(c.level.m_45976_(LivingEntity.class,new AABB(base.m_7918_(-1,c.raised,-1),base.m_7918_(2,c.raised+3,2))));if(c.owner.m_20191_().m_82381_(new AABB(base.m_7918_(-1,c.raised,-1),base.m_7918_(2,c.raised+3,2)))&&!riders.contains(c.owner))riders.add(c.owner);for(LivingEntity rider:riders)if(!c.level.m_45756_(rider,rider.m_20191_().m_82386_(0,1,0)))return false;for(LivingEntity rider:riders){rider.m_6021_(rider.m_20185_(),rider.m_20186_()+1,rider.m_20189_());rider.f_19789_=0;}for(int x=-1;x<=1;x++)for(int z=-1;z<=1;z++){BlockPos pos=base.m_7918_(x,c.raised,z);if(TemporaryJutsuBlocks.place(c.level,pos,Blocks.f_50069_.m_49966_(),c.duration-c.age))c.blocks.add(new Piece(pos,Blocks.f_50069_.m_49966_()));}c.raised++;return true;}
    /**
     * Searches the column from one block above to three below and returns the first position that
     * passes m_60795_ over a block passing m_60838_, or null if none does.
     */
    private static BlockPos ground(ServerLevel l, Vec3 at){BlockPos c=BlockPos.m_274446_(at);for(int y=1;y>=-3;y--){BlockPos pos=c.m_7918_(0,y,0);if(l.m_46805_(pos)&&l.m_8055_(pos).m_60795_()&&l.m_8055_(pos.m_7495_()).m_60838_(l,pos.m_7495_()))return pos;}return null;}
    /**
     * An entity counts as grounded when such a floor exists and its y is within 0.6 of it.
     */
    private static boolean grounded(LivingEntity e){if(!(e.m_9236_() instanceof ServerLevel l))return false;BlockPos floor=ground(l,e.m_20182_());return floor!=null&&Math.abs(e.m_20186_()-floor.m_123342_())<.6;}
    /**
     * The translation shifts the model by half its width and depth, making pos the bottom centre
     * of the box; both rotations are identity quaternions. The tag lets loaded cancel these
     * entities later, and only displays that actually joined the level are tracked for removal.
     */
    private static void box(Cast c,Vec3 pos,float x,float y,float z,BlockState block){Display.BlockDisplay display=EntityType.f_268573_.m_20615_(c.level);if(display==null)return;CompoundTag tag=new CompoundTag();tag.m_128365_("block_state",NbtUtils.m_129202_(block));CompoundTag transform=new CompoundTag();transform.m_128365_("scale",floats(x,y,z));transform.m_128365_("translation",floats(-x/2,0,-z/2));transform.m_128365_("left_rotation",floats(0,0,0,1));transform.m_128365_("right_rotation",floats(0,0,0,1));tag.m_128365_("transformation",transform);display.m_20258_(tag);display.m_146884_(pos);display.m_20049_("galdetra:earth_visual");if(c.level.m_7967_(display))c.visuals.add(display);}
    private static ListTag floats(float... values){ListTag list=new ListTag();for(float value:values)list.add(FloatTag.m_128566_(value));return list;}
    /**
     * A vertical vector has almost no horizontal part, so flat falls back to +z to keep direction
     * maths defined.
     */
    private static Vec3 flat(Vec3 v){Vec3 f=v.m_82542_(1,0,1);return f.m_82556_()<.001?new Vec3(0,0,1):f.m_82541_();} private static Vec3 side(Vec3 v){return flat(v).m_82537_(new Vec3(0,1,0));}
    private static BlockHitResult clip(LivingEntity p,Vec3 a,Vec3 b){return p.m_9236_().m_45547_(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));}private static boolean clearLine(LivingEntity p,Vec3 a,Vec3 b){return clip(p,a,b).m_6662_()==HitResult.Type.MISS;}
    /**
     * Queries a cube of the given radius, then keeps the enemies whose box meets the sphere. When
     * sight is set, they also need a clear line from 0.3 above the centre.
     */
    private static boolean enemy(LivingEntity p,LivingEntity e){return WaterReleaseJutsus.enemy(p,e)&&!TenTailsMadaraEntity.blocksNinjutsu(e,p);}private static List<LivingEntity> enemies(Cast c,Vec3 center,double radius,boolean sight){return c.level.m_6443_(LivingEntity.class,new AABB(center,center).m_82400_(radius),e->enemy(c.owner,e)&&AbilityCollision.intersectsSphere(e,center,radius)&&(!sight||clearLine(c.owner,center.m_82520_(0,.3,0),e.m_20191_().m_82399_())));}
    /**
     * hurt re-checks the enemy rule at damage time, so a redirected boulder is tested against its
     * new owner.
     */
    private static void hurt(Cast c,LivingEntity e,float damage){if(enemy(c.owner,e))e.m_6469_(JutsuDamage.typed(c.owner.m_269291_().m_269104_(c.owner,c.owner),AbilityVisualProfile.Family.EARTH),strength(c,damage));} private static void motion(LivingEntity e,Vec3 v){e.m_20256_(v);e.f_19864_=true;} private static void effect(LivingEntity e,MobEffect m,int ticks,int amp){e.m_7292_(new MobEffectInstance(m,ticks,amp,false,false,true));}
    /**
     * Dust is emitted only on every fourth tick of a cast's age, and the fault line takes its
     * particle state from the block just under the point. modifier adds only when the id is
     * absent, so repeated calls never stack.
     */
    private static void dust(Cast c,Vec3 p,double size){if(c.age%4!=0)return;BlockState s=switch(c.move){case MUD_SPORE,SWAMP_OF_THE_UNDERWORLD->Blocks.f_220864_.m_49966_();case FAULT_LINE->c.level.m_8055_(BlockPos.m_274446_(p.m_82520_(0,-.1,0)));default->Blocks.f_50493_.m_49966_();};c.level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,s),p.f_82479_,p.f_82480_,p.f_82481_,10,size,.3,size,.04);} private static void modifier(LivingEntity e,Attribute a,UUID id,double v){var i=e.m_21051_(a);if(i!=null&&i.m_22111_(id)==null)i.m_22118_(new AttributeModifier(id,"galdetra.earth_hardening",v,AttributeModifier.Operation.ADDITION));}
    /**
     * Both lists are emptied after being undone, so a second call on the same cast only repeats
     * the hardening cleanup.
     */
    private static void dispose(Cast c){c.visuals.forEach(Entity::m_146870_);c.visuals.clear();for(Piece b:c.blocks)TemporaryJutsuBlocks.restore(c.level,b.pos,b.state);c.blocks.clear();if(c.move==Move.HARDENING_TECHNIQUE){var armor=c.owner.m_21051_(Attributes.f_22284_);var knockback=c.owner.m_21051_(Attributes.f_22278_);if(armor!=null)armor.m_22120_(ARMOR);if(knockback!=null)knockback.m_22120_(KB);if(c.owner instanceof Player player)TransformationStats.refresh(player);}}
    /**
     * Disposes and drops every cast this entity owns in either list, and forgets its pressed
     * moves.
     */
    static void clear(LivingEntity p){for(List<Cast> list:List.of(ACTIVE,PENDING))list.removeIf(c->{if(c.owner!=p)return false;dispose(c);return true;});PRESSED.remove(p.m_20148_());}
    /**
     * Display entities tagged by box are cancelled when they load back from disk, since no Cast
     * tracks them any more. For strength, a red-Rinnegan source scales by its own mastery;
     * otherwise FullCounter combines the owner, the first counter source and the scale.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&e.getEntity().m_19880_().contains("galdetra:earth_visual"))e.setCanceled(true);} @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){clear(e.getEntity());}@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){clear(e.getEntity());}@SubscribeEvent public static void stop(ServerStoppingEvent e){ACTIVE.forEach(EarthReleaseJutsus::dispose);PENDING.forEach(EarthReleaseJutsus::dispose);ACTIVE.clear();PENDING.clear();PRESSED.clear();} private static float strength(Cast c,float base){if(c.redRinneganSource!=null)return JutsuMastery.strength(c.redRinneganSource,"chakra",c.move.id(),base)*c.redRinneganScale;return FullCounter.strength(c.owner,c.counterSource,c.counterScale,c.move.id(),base);}
}
