/*
 * Handles a command that, once the source passes the m_6761_(2) check and a removal handler
 * exists, picks a center chunk and asks the handler to clear doomsday blocks from an 11 by 11
 * square of chunks around it. The work finishes later: a continuation on the level's server
 * executor records statistics and reports the count, and a second stage reports any failure. The
 * command returns as soon as the work is started, before any block is removed.
 */
package org.galderen.doomsdaycarsbegone.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.galderen.doomsdaycarsbegone.DoomsdayCarsBegone;
import org.galderen.doomsdaycarsbegone.config.DoomsdayConfig;
import org.galderen.doomsdaycarsbegone.handlers.AsyncBlockRemovalHandler;
import org.galderen.doomsdaycarsbegone.util.StatisticsManager;

public class RemoveDoomsdayBlocksCommand implements Command<CommandSourceStack> {

    /**
     * Chunk radius around the center; 5 gives a (2*5+1) by (2*5+1) = 121 chunk square, the figure
     * used in the statistics and in the success message.
     */
    private static final int DEFAULT_RADIUS = 5;

    @Override
    public int run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Taken before any work, so the duration recorded later covers everything up to the
        // continuation, including the wait for all chunk futures.
        long startTime = System.currentTimeMillis();
        CommandSourceStack source = context.getSource();

        // On failure 0 is returned as the command result and no work is started.
        if (!source.m_6761_(2)) {
            source.m_81352_(Component.m_237113_("You do not have permission to use this command."));
            return 0;
        }

        ServerLevel level = source.m_81372_();
        AsyncBlockRemovalHandler handler = DoomsdayCarsBegone.getBlockRemovalHandler();

        // Without a handler nothing can be queued, so the command ends here with 0.
        if (handler == null) {
            source.m_81352_(Component.m_237113_("Block removal handler not initialized."));
            return 0;
        }

        int centerX, centerZ;

        // A player source centers on the chunk holding the player; any other source uses the chunk
        // of level.m_220360_(), which the message reports as world spawn.
        if (source.m_81373_() instanceof ServerPlayer player) {
            ChunkPos playerChunk = new ChunkPos(player.m_20183_());
            centerX = playerChunk.f_45578_;
            centerZ = playerChunk.f_45579_;
            source.m_288197_(() -> Component.m_237113_("Starting doomsday block removal around your position..."), false);
        } else {
            ChunkPos spawnChunk = new ChunkPos(level.m_220360_());
            centerX = spawnChunk.f_45578_;
            centerZ = spawnChunk.f_45579_;
            source.m_288197_(() -> Component.m_237113_("Starting doomsday block removal around world spawn..."), false);
        }

        // Returns at once; the future completes after every chunk the handler accepts in the
        // square has been scanned.
        CompletableFuture<Integer> processingFuture = handler.processRegionAsync(level, centerX, centerZ, DEFAULT_RADIUS);

        // Runs on the server thread once the future completes. If the future is already done, it
        // runs at once on this thread.
        processingFuture.thenAcceptAsync(removedBlocks -> {
            StatisticsManager.recordBlockRemoval(removedBlocks);
            // Always records 121 chunks for radius 5, even when the handler skipped some chunks of
            // the square.
            StatisticsManager.recordChunkProcessing((2 * DEFAULT_RADIUS + 1) * (2 * DEFAULT_RADIUS + 1), System.currentTimeMillis() - startTime);
            Component message;
            if (removedBlocks > 0) {
                message = Component.m_237113_("Successfully removed " + removedBlocks + " doomsday blocks from " + (2 * DEFAULT_RADIUS + 1) * (2 * DEFAULT_RADIUS + 1) + " chunks.");
            } else {
                message = Component.m_237113_("No doomsday blocks found in the processed area.");
            }

            source.m_288197_(() -> message, true);
            if (DoomsdayConfig.VERBOSE_LOGGING.get()) {
                DoomsdayCarsBegone.LOGGER.info("Manual cleanup completed. Removed {} blocks around {}, {}", removedBlocks, centerX, centerZ);
            }
        }, level.m_7654_()).exceptionallyAsync(throwable -> {
            // Reached if the region future fails or the accept step above throws; returning null
            // lets the final stage complete normally.
            source.m_81352_(Component.m_237113_("Error during block removal: " + throwable.getMessage()));
            DoomsdayCarsBegone.LOGGER.error("Error during manual block removal", throwable);
            return null;
        }, level.m_7654_());

        // 1 means the removal was started, not finished; the outcome reaches the source only
        // through the messages above.
        return 1;
    }
}
