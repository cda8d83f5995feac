/*
 * Manages the "senjutsu" power, which holds the nature-energy bar and the sage-mode lessons. A
 * learned lesson is saved as a boolean in a compound inside the player's persisted NBT. restore
 * runs on every server tick and copies each saved flag onto the ability's BOUGHT property. migrate
 * turns the three legacy per-mode powers into lessons at login and every 20 ticks. restore also
 * sets SIX_PATHS_TAG while the player has hosted all nine beasts or is the Ten-Tails source
 * jinchuriki, and clears it otherwise. A clone carries the saved lessons and the selected sage
 * mode over to the new player.
 */
package com.galdetra;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.util.property.SyncType;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SenjutsuProgression {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "senjutsu");
    public static final String NATURE_ENERGY = "nature_energy";
    private static final String SAVED = "galdetra:senjutsu_lessons";
    static final String SIX_PATHS_TAG = "galdetra_six_paths_sage_unlocked";
    /**
     * Each legacy power id is also a lesson id, and migrate relies on this.
     */
    private static final List<String> LEGACY_POWERS = List.of("toad_sage_mode","snake_sage_mode","slug_sage_mode");
    /**
     * learn accepts only these ids, and restore walks through them.
     */
    static final List<String> LESSONS = List.of("toad_sage_mode","snake_sage_mode","slug_sage_mode","enderman_sage_mode","creeper_sage_mode","wolf_sage_mode","axolotl_sage_mode");
    /**
     * Returns null when the entity has no power handler or has no senjutsu holder.
     */
    private static IPowerHolder holder(LivingEntity entity){return PowerManager.getPowerHandler(entity).map(handler->handler.getPowerHolders().get(POWER)).orElse(null);}
    public static EnergyBar natureEnergy(LivingEntity entity){IPowerHolder senjutsu=holder(entity);return senjutsu==null?null:senjutsu.getEnergyBars().get(NATURE_ENERGY);}
    /**
     * Returns the bar only when at least one SageModeNetwork mode has an unlocked lesson, looked
     * up by the path of mode.power; otherwise it returns null even if the bar exists.
     */
    public static EnergyBar visibleNatureEnergy(LivingEntity entity){IPowerHolder senjutsu=holder(entity);if(senjutsu==null)return null;Map<String,AbilityInstance>abilities=senjutsu.getAbilities();for(SageModeNetwork.Mode mode:SageModeNetwork.Mode.values()){AbilityInstance lesson=abilities.get(mode.power.m_135815_());if(lesson!=null&&lesson.isUnlocked())return senjutsu.getEnergyBars().get(NATURE_ENERGY);}return null;}
    /**
     * Returns true if either the saved flag or the ability's BOUGHT property is set.
     */
    static boolean learned(Player player,String id){AbilityInstance a=new AbilityReference(POWER,id).getEntry(player);return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(SAVED).m_128471_(id)||a!=null&&a.getProperty(BuyableCondition.BOUGHT);}
    static boolean unlocked(Player player,String id){AbilityInstance a=new AbilityReference(POWER,id).getEntry(player);return a!=null&&a.isUnlocked();}
    /**
     * Fails for ids outside LESSONS or when the power can't be granted. Both compounds are put
     * back into the player's data, so the flag is kept whichever compounds the lookups returned.
     * restore then sets BOUGHT right away.
     */
    static boolean learn(Player player,String id){if(!LESSONS.contains(id))return false;if(!SuperpowerUtil.hasSuperpower(player,POWER)&&!SuperpowerUtil.addSuperpower(player,POWER))return false;CommandPowerRemoval.restore(player,POWER);CompoundTag persisted=player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG),saved=persisted.m_128469_(SAVED);saved.m_128379_(id,true);persisted.m_128365_(SAVED,saved);player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG,persisted);restore(player);return true;}
    /**
     * The power is granted only if it wasn't removed by command. Abilities that are missing are
     * skipped and tried again on the next tick. The sync goes only to the player.
     */
    static void restore(Player player){if(TailedBeastReleaseEvents.hostedAllNine(player)||TenTailsSourceState.sourceForJinchuriki(player)!=null){player.m_20049_(SIX_PATHS_TAG);if(!SuperpowerUtil.hasSuperpower(player,POWER)&&!CommandPowerRemoval.isRemoved(player,POWER))SuperpowerUtil.addSuperpower(player,POWER);}else player.m_20137_(SIX_PATHS_TAG);CompoundTag saved=player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(SAVED);for(String id:LESSONS){var ability=new AbilityReference(POWER,id).getEntry(player);if(saved.m_128471_(id)&&ability!=null&&!ability.getProperty(BuyableCondition.BOUGHT)){ability.setUniqueProperty(BuyableCondition.BOUGHT,true);ability.syncProperty(BuyableCondition.BOUGHT,player,SyncType.SELF);}}}
    /**
     * A legacy power is removed only after learn succeeds, so a failed grant leaves the old power
     * in place.
     */
    static void migrate(Player player){if(CommandPowerRemoval.isRemoved(player,POWER))return;for(String id:LEGACY_POWERS){ResourceLocation old=new ResourceLocation("galdetra",id);if(SuperpowerUtil.hasSuperpower(player,old)&&learn(player,id))SuperpowerUtil.removeSuperpower(player,old);}restore(player);}
    /**
     * Only server players in the END phase are handled. On ticks that are multiples of 20, restore
     * runs twice, once through migrate and once directly.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event){if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer player))return;if(player.f_19797_%20==0)migrate(player);restore(player);}
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){migrate(event.getEntity());}
    /**
     * Does nothing if the original player has no saved lessons. Otherwise it copies the lessons
     * compound (m_6426_) and the selected sage-mode string.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){CompoundTag old=event.getOriginal().getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);if(!old.m_128441_(SAVED))return;CompoundTag persisted=event.getEntity().getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);persisted.m_128365_(SAVED,old.m_128469_(SAVED).m_6426_());persisted.m_128359_("galdetra:selected_sage_mode",old.m_128461_("galdetra:selected_sage_mode"));event.getEntity().getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG,persisted);}
}
