package com.galdetra;

import net.minecraftforge.common.ForgeConfigSpec;

/** The mod's general settings (growth, age, King of Hell, starting natures). */
public final class Config {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    static final ForgeConfigSpec SPEC = BUILDER.build();

    private Config() {}
}
