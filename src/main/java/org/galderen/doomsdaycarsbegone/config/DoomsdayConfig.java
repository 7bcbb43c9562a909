/*
 * Declares the mod's COMMON config, a verbose-logging flag and a list of block ids, read through
 * these static values once Forge has loaded SPEC.
 */
package org.galderen.doomsdaycarsbegone.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The COMMON config, saved by Forge as config/doomsdaycarsbegone-common.toml.
 */
public class DoomsdayConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue VERBOSE_LOGGING = BUILDER
        .comment("Log a line each time a manual cleanup completes.")
        .define("verboseLogging", false);

    /**
     * The validator checks only that each entry is a string; ids are matched against the block
     * registry at server start.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DOOMSDAY_BLOCKS = BUILDER
        .comment("Ids of the blocks to remove, such as \"somemod:some_block\".")
        .defineList("doomsdayBlocks", List.of(), id -> id instanceof String);

    public static final ForgeConfigSpec SPEC = BUILDER.build();
}
