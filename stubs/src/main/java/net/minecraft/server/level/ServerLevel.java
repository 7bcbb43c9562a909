// Stand-in for Minecraft 1.20.1's ServerLevel (runtime names): a world held in memory. A chunk is
// loaded once a block is set in it; worker threads may read while the server thread writes.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel {
    private final MinecraftServer server;
    private final BlockPos spawn;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, BlockPos spawn) {
        this.server = server;
        this.spawn = spawn;
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return spawn;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    /** hasChunk */
    public boolean m_7232_(int x, int z) {
        return chunks.containsKey(new ChunkPos(x, z));
    }

    /** getChunk */
    public LevelChunk m_6325_(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), LevelChunk::new);
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** setBlock; the flags are not used here. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        ChunkPos chunkPos = new ChunkPos(pos);
        m_6325_(chunkPos.f_45578_, chunkPos.f_45579_).setBlockState(pos, state);
        return true;
    }
}
