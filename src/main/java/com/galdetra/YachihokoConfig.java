/*
 * Declares a Forge config spec on one shared builder: six technique sections, each with a chakra
 * cost and a cooldown in ticks, then top-level mark, duration, drain and range limits. Static
 * fields initialise in textual order, so SPEC must stay last to capture every value defined before
 * it.
 */
package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

public final class YachihokoConfig {
    private static final ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();
    public record Technique(ForgeConfigSpec.IntValue cost, ForgeConfigSpec.IntValue cooldown) {}
    /**
     * Push and pop must stay paired, or every later value would nest inside this technique's
     * section; costs are clamped to 0..100000 and cooldowns to 1..72000 ticks.
     */
    private static Technique move(String n,int cost,int cd){B.push(n);Technique result=new Technique(B.defineInRange("chakraCost",cost,0,100000),B.defineInRange("cooldownTicks",cd,1,72000));B.pop();return result;}
    public static final Technique BRAND=move("branding",35,60), ABSORB=move("absorption",15,160), CONTROL=move("domination",90,300), TRANSFER=move("transfer",10,80), ERASE=move("memoryErasure",45,200), MOON=move("engravedTsukuyomi",300,1600);
    public static final ForgeConfigSpec.IntValue MARK_TICKS=B.defineInRange("markDurationTicks",600,20,2400), MAX_MARKS=B.defineInRange("normalMarkLimit",3,1,32), MOON_MARKS=B.defineInRange("engravedMarkLimit",12,1,32), CONTROL_TICKS=B.defineInRange("dominationDurationTicks",200,20,600), MEMORY_TICKS=B.defineInRange("memoryPeaceTicks",100,20,300), DRAIN=B.defineInRange("absorptionPerTarget",60,1,1000), TRANSFER_AMOUNT=B.defineInRange("transferAmount",100,1,1000);
    public static final ForgeConfigSpec.DoubleValue RANGE=B.defineInRange("targetRange",16.0,1,48), NETWORK_RANGE=B.defineInRange("networkRange",32.0,1,64), MOON_RADIUS=B.defineInRange("engravedRadius",24.0,1,48);
    public static final ForgeConfigSpec SPEC=B.build(); private YachihokoConfig(){}
}
