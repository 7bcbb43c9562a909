/*
 * Keeps process-wide totals of removed blocks, processed chunks and processing time in static
 * atomic longs, so callers on any thread can add to them without locking. Rates are derived on
 * each read from these totals and a session start time; logStatistics prints every figure, and
 * resetStatistics zeroes the totals and restarts the clock.
 */
package org.galderen.doomsdaycarsbegone.util;

import java.util.concurrent.atomic.AtomicLong;

import org.galderen.doomsdaycarsbegone.DoomsdayCarsBegone;

public class StatisticsManager {
    private static final AtomicLong totalBlocksRemoved = new AtomicLong(0);
    private static final AtomicLong totalChunksProcessed = new AtomicLong(0);
    private static final AtomicLong totalProcessingTime = new AtomicLong(0);
    /**
     * Set when the class is first initialized, so uptime counts from first use of this class until
     * a reset.
     */
    private static final AtomicLong sessionStartTime = new AtomicLong(System.currentTimeMillis());

    public static void recordBlockRemoval(int count) {
        totalBlocksRemoved.addAndGet(count);
    }

    /**
     * Chunk count and time are added as two separate atomic steps, and together they feed the
     * per-chunk average.
     */
    public static void recordChunkProcessing(int count, long processingTimeMs) {
        totalChunksProcessed.addAndGet(count);
        totalProcessingTime.addAndGet(processingTimeMs);
    }

    public static long getTotalBlocksRemoved() {
        return totalBlocksRemoved.get();
    }

    public static long getTotalChunksProcessed() {
        return totalChunksProcessed.get();
    }

    public static long getTotalProcessingTime() {
        return totalProcessingTime.get();
    }

    public static long getSessionUptime() {
        return System.currentTimeMillis() - sessionStartTime.get();
    }

    public static double getAverageProcessingTimePerChunk() {
        long chunks = totalChunksProcessed.get();
        // Avoids division by zero before any chunk is recorded; otherwise 500 ms over 4 chunks
        // gives 125.0.
        if (chunks == 0) return 0.0;
        return (double) totalProcessingTime.get() / chunks;
    }

    public static double getBlocksRemovedPerHour() {
        long uptimeMs = getSessionUptime();
        if (uptimeMs == 0) return 0.0;
        // Scales blocks per millisecond to blocks per hour: 120 blocks over 1,800,000 ms of uptime
        // gives 240.0.
        return totalBlocksRemoved.get() * 3600000.0 / uptimeMs;
    }

    public static void logStatistics() {
        DoomsdayCarsBegone.LOGGER.info("=== Doomsday Cars Begone Statistics ===");
        DoomsdayCarsBegone.LOGGER.info("Total blocks removed: {}", getTotalBlocksRemoved());
        DoomsdayCarsBegone.LOGGER.info("Total chunks processed: {}", getTotalChunksProcessed());
        DoomsdayCarsBegone.LOGGER.info("Total processing time: {}ms", getTotalProcessingTime());
        DoomsdayCarsBegone.LOGGER.info("Session uptime: {}ms", getSessionUptime());
        DoomsdayCarsBegone.LOGGER.info("Average processing time per chunk: {}ms", String.format("%.2f", getAverageProcessingTimePerChunk()));
        DoomsdayCarsBegone.LOGGER.info("Blocks removed per hour: {}", String.format("%.2f", getBlocksRemovedPerHour()));
    }

    public static void resetStatistics() {
        totalBlocksRemoved.set(0);
        totalChunksProcessed.set(0);
        totalProcessingTime.set(0);
        // Restarting the clock here makes blocks per hour measure only the period since this
        // reset.
        sessionStartTime.set(System.currentTimeMillis());
        DoomsdayCarsBegone.LOGGER.info("Statistics reset");
    }
}
