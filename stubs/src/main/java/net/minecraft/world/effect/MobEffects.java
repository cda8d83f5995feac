// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffects, as the mod uses it. Not the real class.
// Plain static instances, each registered under its vanilla id as the game does. The attribute effects carry their modifiers; regeneration,
// poison, wither, instant health/damage and absorption do their work on the entity.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    private static MobEffect register(String id, MobEffect effect) {
        return net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraftforge.registries.ForgeRegistries.Keys.MOB_EFFECTS),
                new net.minecraft.resources.ResourceLocation(id), effect);
    }
    private static MobEffect plain(MobEffectCategory c, int color) { return new MobEffect(c, color) {}; }
    private static MobEffect ticking(MobEffectCategory c, int color, int base, java.util.function.BiConsumer<LivingEntity, Integer> work) {
        return new MobEffect(c, color) {
            @Override public boolean m_6584_(int duration, int amp) { int k = base >> amp; return k <= 0 || duration % k == 0; }
            @Override public void m_6742_(LivingEntity e, int amp) { work.accept(e, amp); }
        };
    }
    private static MobEffect instant(MobEffectCategory c, int color, java.util.function.BiConsumer<LivingEntity, Integer> work) {
        return new MobEffect(c, color) {
            @Override public boolean m_8093_() { return true; }
            @Override public boolean m_6584_(int duration, int amp) { return duration >= 1; }
            @Override public void m_6742_(LivingEntity e, int amp) { work.accept(e, amp); }
        };
    }
    public static final MobEffect f_19596_ = register("speed", plain(MobEffectCategory.BENEFICIAL, 0x33EBFF).m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19597_ = register("slowness", plain(MobEffectCategory.HARMFUL, 0x8BAFE0).m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19598_ = register("haste", plain(MobEffectCategory.BENEFICIAL, 0xD9C043).m_19472_(Attributes.f_22283_, "AF8B6E3F-3328-4C0A-AA36-5BA2BB9DBEF3", 0.1, Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19599_ = register("mining_fatigue", plain(MobEffectCategory.HARMFUL, 0x4A4217).m_19472_(Attributes.f_22283_, "55FCED67-E92A-486E-9800-B47F202C4386", -0.1, Operation.MULTIPLY_TOTAL));
    public static final MobEffect f_19600_ = register("strength", plain(MobEffectCategory.BENEFICIAL, 0xFFC700).m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, Operation.ADDITION));
    public static final MobEffect f_19601_ = register("instant_health", instant(MobEffectCategory.BENEFICIAL, 0xF82423, (e, a) -> { if (e.m_21222_()) e.m_6469_(e.m_269291_().m_269425_(), 6 << a); else e.m_5634_(Math.max(4 << a, 0)); }));
    public static final MobEffect f_19602_ = register("instant_damage", instant(MobEffectCategory.HARMFUL, 0xA9656A, (e, a) -> { if (e.m_21222_()) e.m_5634_(Math.max(4 << a, 0)); else e.m_6469_(e.m_269291_().m_269425_(), 6 << a); }));
    public static final MobEffect f_19603_ = register("jump_boost", plain(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final MobEffect f_19604_ = register("nausea", plain(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final MobEffect f_19605_ = register("regeneration", ticking(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, (e, a) -> { if (e.m_21223_() < e.m_21233_()) e.m_5634_(1.0F); }));
    public static final MobEffect f_19606_ = register("resistance", plain(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final MobEffect f_19607_ = register("fire_resistance", plain(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final MobEffect f_19608_ = register("water_breathing", plain(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final MobEffect f_19609_ = register("invisibility", plain(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final MobEffect f_19610_ = register("blindness", plain(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final MobEffect f_19611_ = register("night_vision", plain(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    /**
     * Hunger does nothing here; in the game it adds 0.005 exhaustion per level to a player on
     * every tick.
     */
    public static final MobEffect f_19612_ = register("hunger", plain(MobEffectCategory.HARMFUL, 0x587653));
    public static final MobEffect f_19613_ = register("weakness", plain(MobEffectCategory.HARMFUL, 0x484D48).m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, Operation.ADDITION));
    public static final MobEffect f_19614_ = register("poison", ticking(MobEffectCategory.HARMFUL, 0x87A363, 25, (e, a) -> { if (e.m_21223_() > 1.0F) e.m_6469_(e.m_269291_().m_269425_(), 1.0F); }));
    public static final MobEffect f_19615_ = register("wither", ticking(MobEffectCategory.HARMFUL, 0x736156, 40, (e, a) -> e.m_6469_(e.m_269291_().m_269251_(), 1.0F)));
    public static final MobEffect f_19616_ = register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23) {
        @Override public void m_6386_(LivingEntity e, AttributeMap m, int a) { super.m_6386_(e, m, a); if (e.m_21223_() > e.m_21233_()) e.m_21153_(e.m_21233_()); }
    }.m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0, Operation.ADDITION));
    public static final MobEffect f_19617_ = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        // Absorption is raised here to at least 4 per level, whereas the game adds 4 per level to
        // the amount already there.
        @Override public void m_6385_(LivingEntity e, AttributeMap m, int a) { e.m_7911_(Math.max(e.m_6103_(), 4 * (1 + a))); super.m_6385_(e, m, a); }
        @Override public void m_6386_(LivingEntity e, AttributeMap m, int a) { e.m_7911_(Math.max(0, e.m_6103_() - 4 * (1 + a))); super.m_6386_(e, m, a); }
    });
    /**
     * Saturation feeds no one here; in the game each application gives a player amplifier + 1 food
     * with a saturation factor of 1.
     */
    public static final MobEffect f_19618_ = register("saturation", instant(MobEffectCategory.BENEFICIAL, 0xF82423, (e, a) -> {}));
    public static final MobEffect f_19619_ = register("glowing", plain(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final MobEffect f_19620_ = register("levitation", plain(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final MobEffect f_19621_ = register("luck", plain(MobEffectCategory.BENEFICIAL, 0x339900).m_19472_(Attributes.f_22286_, "03C3C89D-7037-4B42-869F-B146BCB64D2E", 1.0, Operation.ADDITION));
    public static final MobEffect f_19590_ = register("unluck", plain(MobEffectCategory.HARMFUL, 0xC0A44D).m_19472_(Attributes.f_22286_, "CC5AF142-2BD2-4215-B636-2605AED11727", -1.0, Operation.ADDITION));
    public static final MobEffect f_19591_ = register("slow_falling", plain(MobEffectCategory.BENEFICIAL, 0xFFEFD1));
    public static final MobEffect f_19592_ = register("conduit_power", plain(MobEffectCategory.BENEFICIAL, 0x1DC2D1));
    public static final MobEffect f_19593_ = register("dolphins_grace", plain(MobEffectCategory.BENEFICIAL, 0x88A3BE));
    public static final MobEffect f_19594_ = register("bad_omen", plain(MobEffectCategory.NEUTRAL, 0x0B6138));
    public static final MobEffect f_19595_ = register("hero_of_the_village", plain(MobEffectCategory.BENEFICIAL, 0x44FF44));
    public static final MobEffect f_216964_ = register("darkness", plain(MobEffectCategory.HARMFUL, 0x292721));
    public static final MobEffect MOVEMENT_SPEED = f_19596_, MOVEMENT_SLOWDOWN = f_19597_, DAMAGE_BOOST = f_19600_, REGENERATION = f_19605_,
            DAMAGE_RESISTANCE = f_19606_, FIRE_RESISTANCE = f_19607_, INVISIBILITY = f_19609_, BLINDNESS = f_19610_, WEAKNESS = f_19613_,
            POISON = f_19614_, WITHER = f_19615_, GLOWING = f_19619_, LEVITATION = f_19620_, SLOW_FALLING = f_19591_;
}
