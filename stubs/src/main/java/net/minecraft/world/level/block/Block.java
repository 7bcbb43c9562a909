// Stand-in for Minecraft 1.20.1's Block (runtime names): a block type with one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }
}
