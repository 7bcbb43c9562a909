// Stand-in for Minecraft 1.20.1's LevelChunk (runtime names): the blocks set in one chunk; the rest is air.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    // Concurrent, so worker threads may read while the server thread writes.
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        if (state.m_60734_() == Blocks.f_50016_) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
    }
}
