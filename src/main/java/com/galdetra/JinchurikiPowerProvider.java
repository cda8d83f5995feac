package com.galdetra;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.provider.PowerProvider;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Grants the Palladium power of each sealed beast worn in the Curios "soul" slot,
 * for as long as that seal stays worn and usable, and the karma power of a worn karma mark.
 */
public final class JinchurikiPowerProvider extends PowerProvider {

    /**
     * Registers into Palladium's provider registry under the "galdetra" namespace. It is static
     * so that the static block below can add its entry before register(bus) runs.
     */
    private static final DeferredRegister<PowerProvider> PROVIDERS =
            DeferredRegister.create(PowerProvider.REGISTRY.getRegistryKey(), "galdetra");

    static {
        // Adds the "active_jinchuriki" entry. This happens when the class is initialised, which is
        // always before register() can run, so the entry exists before the register is attached to
        // the bus.
        PROVIDERS.register("active_jinchuriki", JinchurikiPowerProvider::new);
    }

    /**
     * Attaches both this provider and TrustedTailedBeastCondition to the same bus.
     */
    public static void register(IEventBus bus) {
        PROVIDERS.register(bus);
        TrustedTailedBeastCondition.register(bus);
    }

    static final ResourceLocation DRAGON =
            new ResourceLocation("galdetra", "ender_dragon_jinchuriki");
    static final ResourceLocation WITHER =
            new ResourceLocation("galdetra", "wither_jinchuriki");
    static final ResourceLocation ELDER_GUARDIAN =
            new ResourceLocation("galdetra", "elder_guardian_jinchuriki");
    static final ResourceLocation WARDEN =
            new ResourceLocation("galdetra", "warden_jinchuriki");

    static final ResourceLocation TEN_TAILS =
            new ResourceLocation("galdetra", "ten_tails_jinchuriki");

    /**
     * The Tailed Beast whose chakra the player draws on: an actively hosted beast
     * first, then a sealed beast in the soul slot that still holds chakra, then a
     * granted beast power (preferring the one that is currently active).
     */
    static GedoBijuu tailedBeastHost(Player player) {
        // Same early-out as providePowers and its keep-condition.
        if (!player.m_6084_() || player.m_5833_()) return null;
        // These forms never answer with a tailed beast.
        int mode = ChakraModeEvents.mode(player);
        if (ChakraModeEvents.isJeanImperfectForm(mode)
                || ChakraModeEvents.isWitherForm(mode)
                || ChakraModeEvents.isElderGuardianForm(mode)
                || ChakraModeEvents.isWardenForm(mode)) return null;
        // An actively hosted beast decides on its own, even if the player no longer hosts it.
        int grown = ChakraModeEvents.activeHostedTails(player);
        if (grown > 0) {
            // grown counts from 1, so grown 3 selects values()[2]. If the player no longer hosts
            // that beast, the result is null, with no fallback to the seal or grant search.
            GedoBijuu bijuu = GedoBijuu.values()[grown - 1];
            return hosts(player, bijuu.power) ? bijuu : null;
        }

        // 1. A sealed beast in the soul slot, only while it still holds chakra.
        ICurioStacksHandler soul = CuriosApi.getCuriosInventory(player)
                .resolve().flatMap(i -> i.getStacksHandler("soul")).orElse(null);
        if (soul != null) {
            IDynamicStackHandler stacks = soul.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack seal = stacks.getStackInSlot(i);
                GedoBijuu bijuu = GedoBijuu.fromStack(seal);
                // A beast removed by command is skipped, so a later slot may still answer.
                if (bijuu == null || CommandPowerRemoval.isRemoved(player, bijuu.power)) continue;
                // The first slot in order whose seal holds chakra wins. A drained seal falls
                // through to the grant search.
                if (SealedTailedBeastItem.chakra(seal, player.m_9236_()) > 0) return bijuu;
            }
        }

        // 2. A granted beast power: the active one if any, else the first found.
        Collection<ResourceLocation> grants = SuperpowerUtil.getSuperpowerIds(player);
        GedoBijuu first = null;
        // Each granted beast is matched to the active power by string. With no match, the first
        // granted beast in enum order is returned, or null if none is granted.
        String active = BeastRasenganAccess.activePower(player);
        for (GedoBijuu bijuu : GedoBijuu.values()) {
            if (!grants.contains(bijuu.power) || CommandPowerRemoval.isRemoved(player, bijuu.power)) continue;
            if (bijuu.power.m_135815_().equals(active)) return bijuu;
            if (first == null) first = bijuu;
        }
        return first;
    }

    /** Whether the player has the power, by worn seal or by grant, and it was not removed by command. */
    static boolean hosts(Player player, ResourceLocation power) {
        // Removal by command overrides both the worn seal and the grant.
        return !CommandPowerRemoval.isRemoved(player, power)
                && (equipped(player, power) || SuperpowerUtil.hasSuperpower(player, power));
    }

    /** The power a sealed item grants, or {@code null}. */
    private static ResourceLocation sealedPower(ItemStack stack) {
        if (stack.m_41619_()) return null;
        GedoBijuu gedo = GedoBijuu.fromStack(stack);
        // GedoBijuu seals are checked before the fixed seals. A stack matching both therefore
        // yields the beast power, and the Ten Tails seal is checked last.
        if (gedo != null) return gedo.power;
        if (stack.m_150930_(GaldeTra.SEALED_ENDER_DRAGON.get())) return DRAGON;
        if (stack.m_150930_(GaldeTra.SEALED_WITHER.get())) return WITHER;
        if (stack.m_150930_(GaldeTra.SEALED_ELDER_GUARDIAN.get())) return ELDER_GUARDIAN;
        if (stack.m_150930_(GaldeTra.SEALED_WARDEN.get())) return WARDEN;
        if (TenTailsSourceState.isSeal(stack)) return TEN_TAILS;
        return null;
    }

    private static boolean usableSeal(Player player, ItemStack stack) {
        // A Ten Tails seal is usable only while a source is equipped, whatever its own chakra.
        // Every other seal needs chakra above zero.
        if (TenTailsSourceState.isSeal(stack))
            return TenTailsSourceState.equippedSource(player) != null;
        return SealedTailedBeastItem.chakra(stack, player.m_9236_()) > 0;
    }

    /** Powers of the usable seals worn in the soul slot. No seal, no power. */
    static Set<ResourceLocation> equippedPowers(Player player) {
        ICurioStacksHandler souls = CuriosApi.getCuriosInventory(player)
                .resolve().flatMap(i -> i.getStacksHandler("soul")).orElse(null);
        // No soul slot handler means an empty, immutable set.
        if (souls == null) return Set.of();
        IDynamicStackHandler stacks = souls.getStacks();
        // A HashSet, so two seals for the same power give a single entry.
        Set<ResourceLocation> powers = new HashSet<>();
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            ResourceLocation power = sealedPower(stack);
            if (power != null && usableSeal(player, stack)) powers.add(power);
        }
        return powers;
    }

    /** Whether a usable seal for this power is worn in the soul slot. */
    static boolean equipped(Player player, ResourceLocation power) {
        // Same test as equippedPowers, for one power. A missing inventory or soul slot answers
        // false. The keep-condition calls this on every check, so taking off or draining the seal
        // drops the power.
        return CuriosApi.getCuriosInventory(player).map(inv ->
                inv.getStacksHandler("soul").map(s -> {
                    IDynamicStackHandler st = s.getStacks();
                    for (int i = 0; i < st.getSlots(); i++) {
                        ItemStack stack = st.getStackInSlot(i);
                        if (power.equals(sealedPower(stack)) && usableSeal(player, stack)) return true;
                    }
                    return false;
                }).orElse(false)).orElse(false);
    }

    @Override
    public void providePowers(LivingEntity living, IPowerHandler handler, PowerCollector collector) {
        if (!(living instanceof Player player) || !player.m_6084_() || player.m_5833_()) return;
        PowerManager manager = PowerManager.getInstance(player.m_9236_());
        for (ResourceLocation id : equippedPowers(player)) {
            Power p = manager.getPower(id);
            // Ids the PowerManager does not know are skipped without error.
            if (p == null) continue;
            // Keep the power only while this player still wears a usable seal for it.
            collector.addPower(p, () -> (o, power) -> o instanceof Player pl
                    && pl.m_6084_() && !pl.m_5833_()
                    && power.getId().equals(id) && equipped(pl, id));
        }
        // A karma mark worn in the soul slot grants its karma power (Kaguya's or Momoshiki's) while it stays worn.
        Power karma = KaguyaKarma.unlocked(player) ? manager.getPower(KaguyaKarma.power(player)) : null;
        if (karma != null) collector.addPower(karma, () -> (o, power) -> o instanceof Player pl
                && KaguyaKarma.unlocked(pl) && power.getId().equals(KaguyaKarma.power(pl)));
    }
}
