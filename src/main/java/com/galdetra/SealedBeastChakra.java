/*
 * Works out the largest bonus from the sealed tailed-beast items in a player's Curios "soul" slots
 * and folds it into the maximum of the player's NormalChakra bar. bonus turns an item id into a
 * flat amount. equippedBonus takes the best qualifying seal. apply combines that bonus with the
 * form bonus, the clan reserve multiplier and the sage or cursed-seal scaling. This runs at login,
 * at logout and when the player is cloned.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid="galdetra")
public final class SealedBeastChakra{private static final String APPLIED="galdetra:sealed_beast_chakra_bonus";
/**
 * Returns 0 unless the item is a SealedTailedBeastItem with a non-zero ledger snapshot. Known
 * paths give 1000 up to 10000, and any other path gives 1000. For iron armour the amount is halved
 * with integer division, so sealed_kokuo gives 2500.
 */
public static int bonus(ItemStack stack){if(!(stack.m_41720_()instanceof SealedTailedBeastItem)||BijuuChakraLedger.snapshot(stack)==0)return 0;ResourceLocation id=ForgeRegistries.ITEMS.getKey(stack.m_41720_());if(id==null)return 0;int bonus=switch(id.m_135815_()){case"sealed_shukaku"->1000;case"sealed_matatabi"->2000;case"sealed_isobu"->3000;case"sealed_son_goku"->4000;case"sealed_kokuo"->5000;case"sealed_saiken"->6000;case"sealed_chomei"->7000;case"sealed_gyuki"->8000;case"sealed_kurama"->9000;case"sealed_ten_tails"->10000;default->1000;};return IronArmourSealing.isIronArmour(stack)?bonus/2:bonus;}
/**
 * Seals don't add up; only the largest bonus counts. A seal with chakra ≤ 0 is ignored, and so is
 * a Ten-Tails seal while the player has no equipped source. It returns 0 during beast cooldown or
 * when there is no soul handler.
 */
static int equippedBonus(Player player){if(ChakraModeEvents.beastCoolingDown(player))return 0;return CuriosApi.getCuriosInventory(player).map(inventory->inventory.getStacksHandler("soul").map(soul->{int bonus=0;for(int i=0;i<soul.getStacks().getSlots();i++){ItemStack seal=soul.getStacks().getStackInSlot(i);if(TenTailsSourceState.isSeal(seal)&&TenTailsSourceState.equippedSource(player)==null)continue;if(SealedTailedBeastItem.chakra(seal,player.m_9236_())>0)bonus=Math.max(bonus,bonus(seal));}return bonus;}).orElse(0)).orElse(0);}
/**
 * Does nothing while TransformationStats reports that the player is switching.
 */
static void refresh(Player player){if(!TransformationStats.switching(player))refresh(player,TransformationStats.bonus(player));}
static void refresh(Player player,double formBonus){apply(player,equippedBonus(player),formBonus);}
/**
 * Starts from the larger of the configured max and the body-enhancement maximum. Active sage mode
 * multiplies the scalar by 1.5; otherwise cursed-seal stage 1 adds 0.25 to it. For example, a base
 * of 1000, a reserve multiplier of 1, a bonus of 2000, a form bonus of 0.5 and sage mode give 3000
 * × 2.25 = 6750. The current value is then clamped down to the new max, and APPLIED is set only
 * while the bonus is positive.
 */
private static void apply(Player player,int bonus,double formBonus){if(ChakraBodyEnhancementEvents.isRestoringUpgrades(player))return;var bar=NormalChakra.get(player);if(bar==null)return;int old=Math.max(bar.getConfiguration().maxValue().get(player),ChakraBodyEnhancementEvents.getChakraMaximum(player));double scalar=1+formBonus;if(player.m_6084_()&&!player.m_5833_()&&SageModeNetwork.hasActiveMode(player))scalar*=1.5;else if(CursedSealHeaven.stage(player)==1)scalar+=.25;int n=(int)((old*PlayerClans.reserveMultiplier(player)+bonus)*scalar);if(bar.getMax()!=n)bar.setMax(n);bar.setOverriddenMaxValue(n);if(bar.get()>n)bar.set(n);if(bonus>0)player.getPersistentData().m_128379_(APPLIED,true);else player.getPersistentData().m_128473_(APPLIED);}
@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){refresh(event.getEntity());}
@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){refresh(event.getEntity());}
/**
 * Recomputes the original player with no seal bonus and no form bonus, then sets APPLIED on the
 * new player's data.
 */
@SubscribeEvent public static void clone(PlayerEvent.Clone event){apply(event.getOriginal(),0,0);event.getEntity().getPersistentData().m_128379_(APPLIED,true);}}
