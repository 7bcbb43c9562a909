/*
 * Finds blocks from the doomsday set in chunks and removes them. In async mode, chunks are scanned
 * on a four-thread daemon pool and the positions found are queued for removal on the server
 * executor; once async is disabled, chunks are scanned and cleared directly on the server side.
 * Region requests fan out into one future per chunk of a square and add up the results. Errors on
 * all paths raise a shared counter whose third increment disables async, and each later request
 * first tries, at most once a minute and five times in all, to re-enable it by probing the pool.
 */
package org.galderen.doomsdaycarsbegone.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.galderen.doomsdaycarsbegone.DoomsdayCarsBegone;

public class AsyncBlockRemovalHandler {

    /**
     * Daemon workers do not keep the JVM alive at shutdown; all four share one thread name.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "DoomsdayCarsBegone-Worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Scan results waiting for removal; filled from worker threads and drained by
     * processPendingTasks on the server executor.
     */
    private final ConcurrentLinkedQueue<BlockRemovalTask> pendingTasks = new ConcurrentLinkedQueue<>();

    private final AtomicInteger processedChunks = new AtomicInteger(0);
    private final AtomicInteger removedBlocks = new AtomicInteger(0);
    private final AtomicBoolean asyncEnabled = new AtomicBoolean(true);
    private final AtomicInteger asyncErrorCount = new AtomicInteger(0);
    /**
     * Time of the last recovery probe in epoch millis; the initial 0 lets the first probe after a
     * disable run without delay.
     */
    private final AtomicLong lastSyncAttempt = new AtomicLong(0);
    private final AtomicInteger syncRecoveryAttempts = new AtomicInteger(0);

    private static final int MAX_ASYNC_ERRORS = 3;
    private static final long SYNC_RECOVERY_INTERVAL = 60000;
    /**
     * Probes are counted whether or not they succeed, so after five of them attemptSyncRecovery
     * stops until resetAsyncProcessing clears the count.
     */
    private static final int MAX_SYNC_RECOVERY_ATTEMPTS = 5;

    public CompletableFuture<Integer> processChunkAsync(ServerLevel level, LevelChunk chunk) {
        // Runs on the caller's thread and can block it for up to one second while the pool is
        // probed.
        attemptSyncRecovery();

        if (!asyncEnabled.get()) {
            DoomsdayCarsBegone.LOGGER.debug("Async disabled, processing chunk {} on main thread", chunk.m_7697_());
            // The main-thread result is computed before returning, so the future is already
            // complete.
            return CompletableFuture.completedFuture(processChunkMainThread(level, chunk));
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                return processChunkSync(level, chunk);
            } catch (Exception e) {
                // This error may be the one that disables async; the check below then retries the
                // chunk on the main-thread path instead of reporting 0.
                handleAsyncError(e, chunk.m_7697_());

                if (!asyncEnabled.get()) {
                    try {
                        DoomsdayCarsBegone.LOGGER.debug("Falling back to main thread processing for chunk {}", chunk.m_7697_());
                        return processChunkMainThread(level, chunk);
                    } catch (Exception mainThreadError) {
                        DoomsdayCarsBegone.LOGGER.error("Error in async, sync, and main thread processing for chunk {}: {}",
                            chunk.m_7697_(), mainThreadError.getMessage());
                        return 0;
                    }
                }
                return 0;
            }
        }, executorService);
    }

    /**
     * Returns how many matching positions were queued, not how many were removed; removal and the
     * removedBlocks update happen later, when processPendingTasks runs on the server executor.
     */
    public int processChunkSync(ServerLevel level, LevelChunk chunk) {
        List<BlockPos> blocksToRemove = new ArrayList<>();
        ChunkPos chunkPos = chunk.m_7697_();

        try {

            int minY = level.m_141937_();
            int maxY = level.m_151558_();

            // 16 by 16 columns times the build height: for example, minY -64 and maxY 320 make 256
            // x 384 = 98,304 state reads per chunk.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = minY; y < maxY; y++) {
                        BlockPos pos = new BlockPos(chunkPos.m_45604_() + x, y, chunkPos.m_45605_() + z);
                        BlockState state = chunk.m_8055_(pos);

                        if (DoomsdayCarsBegone.getDoomsdayBlocks().contains(state.m_60734_())) {
                            blocksToRemove.add(pos);
                        }
                    }
                }
            }

            if (!blocksToRemove.isEmpty()) {
                // One task per chunk with matches; its positions are checked again when it runs.
                BlockRemovalTask task = new BlockRemovalTask(level, blocksToRemove);
                pendingTasks.offer(task);
                // Each queued chunk schedules its own pass, so tasks left over when one pass stops
                // at its limit are picked up by later passes.
                scheduleTaskProcessing(level);

                DoomsdayCarsBegone.LOGGER.debug("Queued {} doomsday blocks for removal in chunk {}",
                    blocksToRemove.size(), chunkPos);
            }

            processedChunks.incrementAndGet();
            return blocksToRemove.size();

        } catch (Exception e) {
            DoomsdayCarsBegone.LOGGER.error("Error processing chunk {} synchronously: {}", chunkPos, e.getMessage());
            // Rethrown so the caller, such as processChunkAsync, counts the error.
            throw e;
        }
    }

    public CompletableFuture<Integer> processRegionAsync(ServerLevel level, int centerX, int centerZ, int radius) {
        attemptSyncRecovery();

        if (!asyncEnabled.get()) {
            DoomsdayCarsBegone.LOGGER.debug("Async disabled, processing region on main thread");
            return CompletableFuture.completedFuture(processRegionMainThread(level, centerX, centerZ, radius));
        }

        // No executor is given, so this outer step runs on the common ForkJoin pool, not on
        // executorService.
        return CompletableFuture.supplyAsync(() -> {
            try {
                int totalRemoved = 0;
                List<CompletableFuture<Integer>> chunkFutures = new ArrayList<>();

                for (int x = centerX - radius; x <= centerX + radius; x++) {
                    for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                        // Only chunks for which m_7232_ is true are fetched; the rest add nothing
                        // to the total.
                        if (level.m_7232_(x, z)) {
                            LevelChunk chunk = level.m_6325_(x, z);
                            // Chunk tasks go to the worker pool; this loop runs outside it, so
                            // waiting on them below holds no worker.
                            chunkFutures.add(processChunkAsync(level, chunk));
                        }
                    }
                }

                for (CompletableFuture<Integer> future : chunkFutures) {
                    try {
                        // Futures are awaited in creation order; a failed one adds nothing and
                        // counts as one async error.
                        totalRemoved += future.get();
                    } catch (Exception e) {
                        DoomsdayCarsBegone.LOGGER.error("Error processing chunk future: {}", e.getMessage());
                        handleAsyncError(e, null);
                    }
                }

                return totalRemoved;

            } catch (Exception e) {
                handleAsyncError(e, null);
                DoomsdayCarsBegone.LOGGER.info("Falling back to main thread processing for region");
                // Off the server side this re-queues the region on the server and returns 0.
                return processRegionMainThread(level, centerX, centerZ, radius);
            }
        });
    }

    private void scheduleTaskProcessing(ServerLevel level) {
        // Scheduled from any thread; the pass runs on the server thread.
        level.m_7654_().execute(this::processPendingTasks);
    }

    private void processPendingTasks() {
        int processed = 0;
        // The limit counts removed blocks, not tasks, and is checked only between tasks: at 900
        // removed, a task removing 300 still runs fully and the pass ends at 1,200. Tasks whose
        // blocks are already gone add 0 and do not advance the count.
        int maxPerTick = 1000;

        while (!pendingTasks.isEmpty() && processed < maxPerTick) {
            BlockRemovalTask task = pendingTasks.poll();
            if (task != null) {
                processed += task.execute();
            }
        }
    }

    public int getProcessedChunks() {
        return processedChunks.get();
    }

    public int getRemovedBlocks() {
        return removedBlocks.get();
    }

    public boolean isAsyncEnabled() {
        return asyncEnabled.get();
    }

    public int getAsyncErrorCount() {
        return asyncErrorCount.get();
    }

    /**
     * Also clears the probe count and probe time, so probing starts fresh if async is disabled
     * again.
     */
    public void resetAsyncProcessing() {
        asyncErrorCount.set(0);
        asyncEnabled.set(true);
        syncRecoveryAttempts.set(0);
        lastSyncAttempt.set(0);
        DoomsdayCarsBegone.LOGGER.info("Manually reset async processing state");
    }

    /**
     * Stops new submissions to the pool; tasks already submitted still run.
     */
    public void shutdown() {
        executorService.shutdown();
    }

    /**
     * An inner class, so execute can add to the outer removedBlocks counter; it runs wherever
     * processPendingTasks runs.
     */
    private class BlockRemovalTask {
        private final ServerLevel level;
        private final List<BlockPos> positions;

        public BlockRemovalTask(ServerLevel level, List<BlockPos> positions) {
            this.level = level;
            this.positions = positions;
        }

        public int execute() {
            int removed = 0;

            for (BlockPos pos : positions) {
                try {
                    // The block may have changed since the worker scanned it, so a position that
                    // no longer holds a listed block is skipped.
                    BlockState currentState = level.m_8055_(pos);

                    if (DoomsdayCarsBegone.getDoomsdayBlocks().contains(currentState.m_60734_())) {
                        // Replaces the block with the default state of Blocks.f_50016_; a failure
                        // is logged for that position alone and the loop goes on.
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                        removed++;
                    }
                } catch (Exception e) {
                    DoomsdayCarsBegone.LOGGER.warn("Failed to remove block at {}: {}", pos, e.getMessage());
                }
            }

            removedBlocks.addAndGet(removed);
            if (removed > 0) {
                DoomsdayCarsBegone.LOGGER.debug("Removed {} doomsday blocks from chunk", removed);
            }

            return removed;
        }
    }

    private int processRegionSync(ServerLevel level, int centerX, int centerZ, int radius) {
        DoomsdayCarsBegone.LOGGER.info("Processing region synchronously due to async issues");
        int totalRemoved = 0;

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (level.m_7232_(x, z)) {
                    LevelChunk chunk = level.m_6325_(x, z);
                    totalRemoved += processChunkSync(level, chunk);
                }
            }
        }

        return totalRemoved;
    }

    private void handleAsyncError(Exception e, ChunkPos chunkPos) {
        // Successes never lower the count; only a successful probe or resetAsyncProcessing sets it
        // back to 0, so three errors at any spacing disable async.
        int errorCount = asyncErrorCount.incrementAndGet();

        if (chunkPos != null) {
            DoomsdayCarsBegone.LOGGER.warn("Async error #{} processing chunk {}: {}",
                errorCount, chunkPos, e.getMessage());
        } else {
            DoomsdayCarsBegone.LOGGER.warn("Async error #{}: {}", errorCount, e.getMessage());
        }

        // The asyncEnabled check stops later errors from logging the switch again.
        if (errorCount >= MAX_ASYNC_ERRORS && asyncEnabled.get()) {
            asyncEnabled.set(false);
            DoomsdayCarsBegone.LOGGER.warn("Disabling async processing after {} errors. Falling back to single-threaded processing.", MAX_ASYNC_ERRORS);
        }
    }

    private void attemptSyncRecovery() {
        if (asyncEnabled.get()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long lastAttempt = lastSyncAttempt.get();

        // With lastSyncAttempt at 0, the first probe after a disable passes at once; after that,
        // probes are at least 60 seconds apart.
        if (currentTime - lastAttempt < SYNC_RECOVERY_INTERVAL) {
            return;
        }

        if (syncRecoveryAttempts.get() >= MAX_SYNC_RECOVERY_ATTEMPTS) {
            return;
        }

        // Only the thread that wins compareAndSet runs the probe, so other callers in the same
        // window return without blocking on it.
        if (lastSyncAttempt.compareAndSet(lastAttempt, currentTime)) {
            int attemptCount = syncRecoveryAttempts.incrementAndGet();
            DoomsdayCarsBegone.LOGGER.info("Attempting sync recovery #{}/{} for async processing",
                attemptCount, MAX_SYNC_RECOVERY_ATTEMPTS);

            try {
                // Probe the executor with a trivial task to see if it still works
                CompletableFuture<Boolean> testFuture = CompletableFuture.supplyAsync(() -> {
                    try {
                        Thread.sleep(50);
                        return true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }, executorService);

                // Waits up to 1000 ms; a timeout or a failed probe task goes to the catch below
                // and leaves async disabled.
                Boolean result = testFuture.get(1000, TimeUnit.MILLISECONDS);

                if (result != null && result) {
                    // A successful probe also clears the error count, so three fresh errors are
                    // needed to disable async again.
                    asyncErrorCount.set(0);
                    asyncEnabled.set(true);
                    DoomsdayCarsBegone.LOGGER.info("Successfully recovered async processing! Reset error count and re-enabled async mode.");
                } else {
                    DoomsdayCarsBegone.LOGGER.warn("Async recovery test failed - executor may be corrupted");
                }

            } catch (Exception e) {
                DoomsdayCarsBegone.LOGGER.warn("Async recovery attempt #{} failed: {}", attemptCount, e.getMessage());
            }
        }
    }

    private int processChunkMainThread(ServerLevel level, LevelChunk chunk) {
        DoomsdayCarsBegone.LOGGER.debug("Processing chunk {} on main thread (fallback)", chunk.m_7697_());

        // When EffectiveSide reports a side other than SERVER, the chunk is handed to the server
        // executor and 0 is returned at once, so the caller's total leaves out whatever that later
        // run removes.
        if (EffectiveSide.get() != LogicalSide.SERVER) {
            DoomsdayCarsBegone.LOGGER.warn("Not on server thread, queuing chunk {} for main thread processing", chunk.m_7697_());
            level.m_7654_().execute(() -> processChunkMainThread(level, chunk));
            return 0;
        }

        // Scans first and removes afterwards, like the async path, but with no queue and no
        // per-pass limit.
        List<BlockPos> blocksToRemove = new ArrayList<>();
        ChunkPos chunkPos = chunk.m_7697_();

        try {
            int minY = level.m_141937_();
            int maxY = level.m_151558_();

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = minY; y < maxY; y++) {
                        BlockPos pos = new BlockPos(chunkPos.m_45604_() + x, y, chunkPos.m_45605_() + z);
                        BlockState state = chunk.m_8055_(pos);

                        if (DoomsdayCarsBegone.getDoomsdayBlocks().contains(state.m_60734_())) {
                            blocksToRemove.add(pos);
                        }
                    }
                }
            }

            int removed = 0;
            for (BlockPos pos : blocksToRemove) {
                try {
                    BlockState currentState = level.m_8055_(pos);
                    if (DoomsdayCarsBegone.getDoomsdayBlocks().contains(currentState.m_60734_())) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                        removed++;
                    }
                } catch (Exception e) {
                    DoomsdayCarsBegone.LOGGER.warn("Failed to remove block at {} on main thread: {}", pos, e.getMessage());
                }
            }

            // Unlike processChunkSync, this path updates both counters with the actual removals.
            removedBlocks.addAndGet(removed);
            processedChunks.incrementAndGet();

            if (removed > 0) {
                DoomsdayCarsBegone.LOGGER.debug("Removed {} doomsday blocks from chunk {} on main thread", removed, chunkPos);
            }

            return removed;

        } catch (Exception e) {
            DoomsdayCarsBegone.LOGGER.error("Error processing chunk {} on main thread: {}", chunkPos, e.getMessage());
            // Errors here are logged but not added to asyncErrorCount.
            return 0;
        }
    }

    private int processRegionMainThread(ServerLevel level, int centerX, int centerZ, int radius) {
        DoomsdayCarsBegone.LOGGER.info("Processing region on main thread due to async/sync failures");
        int totalRemoved = 0;

        if (EffectiveSide.get() != LogicalSide.SERVER) {
            DoomsdayCarsBegone.LOGGER.warn("Not on server thread, queuing region processing for main thread");
            level.m_7654_().execute(() -> processRegionMainThread(level, centerX, centerZ, radius));
            return 0;
        }

        // Every accepted chunk is scanned and cleared before returning, so the server thread is
        // held for the whole square.
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (level.m_7232_(x, z)) {
                    LevelChunk chunk = level.m_6325_(x, z);
                    totalRemoved += processChunkMainThread(level, chunk);
                }
            }
        }

        return totalRemoved;
    }
}
