/*
 * Runs an age-stage system for the mod's NPCs, using persistent-data keys as the shared state.
 * When a mob spawns by a natural, chunk-generation or structure reason, only types that are
 * already their own childhood form (or bosses) may appear, and any mob with a next form gets a
 * growth start stamp. On the server, every mob is checked every 20 ticks by tryGrow, which
 * compares the time since that stamp with a configured number of days. When enough time has
 * passed, tryGrow replaces the mob with its next form, carries over its state, and restarts the
 * timer for the following stage.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class NpcGrowth {
    /**
     * Only read once, to seed DAY_START when that key is missing; tryGrow removes it afterwards
     * and strips it from the grown mob.
     */
    static final String START = "galdetra:growth_started";
    static final String DAY_START = "galdetra:growth_day_started";

    private NpcGrowth() {
    }

    /**
     * Maps any later form back to its earliest form, so TEEN_HANABI gives HANABI and each of the
     * four Sasuke variants gives KID_SASUKE; a type that is already a childhood form, or is
     * unlisted, comes back unchanged, which callers use as the "may spawn" test.
     */
    static EntityType<?> childhoodForm(EntityType<?> type) {
        if (type == GaldeTra.GAARA.get()) {
            return GaldeTra.KID_GAARA.get();
        }
        if (type == GaldeTra.TEEN_HANABI.get()) {
            return GaldeTra.HANABI.get();
        }
        if (type == GaldeTra.NARUTO.get() || type == GaldeTra.ADULT_NARUTO.get()) {
            return GaldeTra.KID_NARUTO.get();
        }
        if (type == GaldeTra.SAKURA.get() || type == GaldeTra.ADULT_SAKURA.get()) {
            return GaldeTra.KID_SAKURA.get();
        }
        if (type == GaldeTra.HINATA.get()) {
            return GaldeTra.KID_HINATA.get();
        }
        if (type == GaldeTra.NEJI.get()) {
            return GaldeTra.KID_NEJI.get();
        }
        if (type == GaldeTra.ROCK_LEE.get()) {
            return GaldeTra.KID_ROCK_LEE.get();
        }
        if (type == GaldeTra.ADULT_SASUKE.get() || type == GaldeTra.FRIENDLY_SASUKE.get() || type == GaldeTra.SASUKE.get() || type == GaldeTra.RINNEGAN_SASUKE.get()) {
            return GaldeTra.KID_SASUKE.get();
        }
        return type;
    }

    static boolean natural(net.minecraft.world.entity.MobSpawnType reason) {
        return reason == net.minecraft.world.entity.MobSpawnType.NATURAL
                || reason == net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION
                || reason == net.minecraft.world.entity.MobSpawnType.STRUCTURE;
    }

    @SubscribeEvent
    public static void spawning(net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn event) {
        if (!natural(event.getSpawnType())) {
            return;
        }
        Mob mob = event.getEntity();
        // A non-boss type whose childhood form differs from itself is a grown form, so its natural
        // spawn is cancelled; bosses are exempt even when they map to a kid form.
        if (!BossProgression.isBoss(mob.m_6095_()) && childhoodForm(mob.m_6095_()) != mob.m_6095_()) {
            event.setSpawnCancelled(true);
            return;
        }
        // Stamps the clock value at spawn so growth is counted from this moment; final forms get
        // no stamp because they never grow.
        if (nextForm(mob) != null) {
            mob.getPersistentData().m_128356_(DAY_START, event.getLevel().m_6018_().m_7654_().m_129783_().m_46468_());
        }
    }

    @SubscribeEvent
    public static void position(net.minecraftforge.event.entity.living.MobSpawnEvent.PositionCheck event) {
        // Mirrors the spawn check at the position stage, denying placement for grown non-boss
        // forms, so they are filtered before finalizing as well.
        if (!natural(event.getSpawnType()) || BossProgression.isBoss(event.getEntity().m_6095_()) || childhoodForm(event.getEntity().m_6095_()) == event.getEntity().m_6095_()) {
            return;
        }
        event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }

    /**
     * Returns the stage that follows the current type, forming chains such as KID_NARUTO to NARUTO
     * to ADULT_NARUTO and KID_SASUKE to FRIENDLY_SASUKE to ADULT_SASUKE; SASUKE leads to
     * RINNEGAN_SASUKE instead, and null marks a type that does not grow.
     */
    static EntityType<? extends Mob> nextForm(Mob mob) {
        EntityType<?> type = mob.m_6095_();
        if (type == GaldeTra.KID_GAARA.get()) {
            return GaldeTra.GAARA.get();
        }
        if (type == GaldeTra.HANABI.get()) {
            return GaldeTra.TEEN_HANABI.get();
        }
        if (type == GaldeTra.NARUTO.get()) {
            return GaldeTra.ADULT_NARUTO.get();
        }
        if (type == GaldeTra.KID_NARUTO.get()) {
            return GaldeTra.NARUTO.get();
        }
        if (type == GaldeTra.SAKURA.get()) {
            return GaldeTra.ADULT_SAKURA.get();
        }
        if (type == GaldeTra.KID_SAKURA.get()) {
            return GaldeTra.SAKURA.get();
        }
        if (type == GaldeTra.KID_HINATA.get()) {
            return GaldeTra.HINATA.get();
        }
        if (type == GaldeTra.KID_NEJI.get()) {
            return GaldeTra.NEJI.get();
        }
        if (type == GaldeTra.KID_ROCK_LEE.get()) {
            return GaldeTra.ROCK_LEE.get();
        }
        if (type == GaldeTra.KID_SASUKE.get()) {
            return GaldeTra.FRIENDLY_SASUKE.get();
        }
        if (type == GaldeTra.FRIENDLY_SASUKE.get()) {
            return GaldeTra.ADULT_SASUKE.get();
        }
        if (type == GaldeTra.SASUKE.get()) {
            return GaldeTra.RINNEGAN_SASUKE.get();
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // The 20-tick modulo spreads the cost so each mob is tested about once per 20 of its own
        // ticks, and only when the level's f_46443_ flag is false.
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_ && mob.f_19797_ % 20 == 0) {
            tryGrow(mob);
        }
    }

    static Mob tryGrow(Mob mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_() || mob.m_213877_()) {
            return null;
        }
        EntityType<? extends Mob> next = nextForm(mob);
        if (next == null) {
            return null;
        }
        // A mob carrying a quest owner entry is held at its current stage for as long as that
        // entry exists.
        if (mob.getPersistentData().m_128403_("galdetra:quest_owner")) {
            return null;
        }
        long now = level.m_7654_().m_129783_().m_46468_();
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128441_(DAY_START)) {
            // Converts an older START stamp into elapsed time on a second clock; for example,
            // START 1000 read when that clock shows 25000 gives elapsed 24000, so DAY_START
            // becomes now minus 24000 and a full day already counts, while a negative difference
            // is clamped to 0.
            long elapsed = data.m_128441_(START) ? Math.max(0L, level.m_7654_().m_129783_().m_46467_() - data.m_128454_(START)) : 0L;
            data.m_128356_(DAY_START, now - elapsed);
            data.m_128473_(START);
        }
        // Pulls a stamp that lies ahead of the current clock back to now, so the elapsed time
        // below can never be negative.
        if (data.m_128454_(DAY_START) > now) {
            data.m_128356_(DAY_START, now);
        }
        // Each configured day is 24000 ticks; with kidGrowthDays set to 3, a kid must wait 72000
        // ticks, while the four adult and Rinnegan steps use their own settings.
        long duration = 24000L * (mob.m_6095_() == GaldeTra.SASUKE.get()
                ? Config.sasukeRinneganGrowthDays : mob.m_6095_() == GaldeTra.FRIENDLY_SASUKE.get()
                ? Config.sasukeAdultGrowthDays : mob.m_6095_() == GaldeTra.NARUTO.get()
                ? Config.narutoAdultGrowthDays : mob.m_6095_() == GaldeTra.SAKURA.get()
                ? Config.sakuraAdultGrowthDays : Config.kidGrowthDays);
        // Besides the timer, growth waits while any of these mob state checks holds or while the
        // mob has a target that is still alive; all are retried on the next 20-tick check.
        if (now - data.m_128454_(DAY_START) < duration || mob.m_20159_() || mob.m_20160_() || mob.m_21523_() || mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return null;
        }
        Mob grown = next.m_20615_(level);
        if (grown == null) {
            return null;
        }
        grown.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_146908_(), mob.m_146909_());
        // The grown form is larger in some cases, so it is only created if its bounding box at the
        // old position collides with nothing; otherwise growth is retried later.
        if (!level.m_186434_(grown, grown.m_20191_()).iterator().hasNext()) {
            grown.getPersistentData().m_128391_(data.m_6426_());
            // Resetting DAY_START after the merge makes the next stage's timer start from now
            // instead of inheriting the old stamp.
            grown.getPersistentData().m_128356_(DAY_START, now);
            grown.getPersistentData().m_128473_(START);
            grown.m_6593_(mob.m_7770_());
            grown.m_20340_(mob.m_20151_());
            grown.m_21557_(mob.m_21525_());
            grown.m_20331_(mob.m_20147_());
            grown.m_20225_(mob.m_20067_());
            grown.m_21530_();
            grown.m_21553_(mob.m_21531_());
            for (String tag : mob.m_19880_()) {
                grown.m_20049_(tag);
            }
            for (net.minecraft.world.effect.MobEffectInstance effect : mob.m_21220_()) {
                grown.m_7292_(new net.minecraft.world.effect.MobEffectInstance(effect));
            }
            net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
            // The old mob is written to a tag only to read its per-slot drop chances, which are
            // copied alongside each non-empty equipment item.
            mob.m_20240_(saved);
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                if (!mob.m_6844_(slot).m_41619_()) {
                    grown.m_8061_(slot, mob.m_6844_(slot).m_41777_());
                    // 5 is the float tag type
                    net.minecraft.nbt.ListTag chances = saved.m_128437_(slot.m_20743_() == net.minecraft.world.entity.EquipmentSlot.Type.HAND ? "HandDropChances" : "ArmorDropChances", 5);
                    // The bounds check skips slots whose index has no entry in the saved list.
                    if (slot.m_20749_() < chances.size()) {
                        grown.m_21409_(slot, chances.m_128775_(slot.m_20749_()));
                    }
                }
            }
            if (grown instanceof AdultSasukeEntity adultSasuke) {
                adultSasuke.equipAdultKatana();
            }
            if (mob instanceof net.minecraft.world.entity.TamableAnimal oldPet && grown instanceof net.minecraft.world.entity.TamableAnimal newPet) {
                newPet.m_7105_(oldPet.m_21824_());
                newPet.m_21816_(oldPet.m_21805_());
                newPet.m_21839_(oldPet.m_21827_());
            }
            if (SasukeCompanions.isSasuke(grown)) {
                SasukeCompanions.inheritFriendship(mob, grown);
            }
            if (mob.m_21536_()) {
                grown.m_21446_(mob.m_21534_(), Math.round(mob.m_21535_()));
            }
            // Keeps the same health fraction; for example, 10 of 20 health becomes 20 on a form
            // with 40 maximum health.
            grown.m_21153_(grown.m_21233_() * mob.m_21223_() / mob.m_21233_());
            // If adding the new mob fails, the old mob is left in place and null is returned, so
            // nothing is lost.
            if (!level.m_7967_(grown)) {
                return null;
            }
            // Moves team membership by adding the grown mob before removing the old one's entry.
            if (mob.m_5647_() instanceof net.minecraft.world.scores.PlayerTeam team) {
                level.m_6188_().m_6546_(grown.m_6302_(), team);
                level.m_6188_().m_6519_(mob.m_6302_(), team);
            }
            mob.m_146870_();
            return grown;
        }
        return null;
    }
}
