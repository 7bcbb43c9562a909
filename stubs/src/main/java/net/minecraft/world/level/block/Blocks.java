// Stand-in for Minecraft 1.20.1's Blocks (runtime names): only air.
package net.minecraft.world.level.block;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = new Block();
}
