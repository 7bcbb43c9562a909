/*
 * Tests the mod end to end against the in-memory server and level. The mod is built and its
 * command registered once; each test then gets a new server thread and level, the car and wreck
 * ids in the config, zeroed statistics and a start event, followed by a stop event and shutdown.
 * Commands run on the server thread while the test thread waits for their replies, and the checks
 * cover the 11 × 11 chunk square, permissions, a missing handler, statistics, the fallback after
 * three async failures and concurrent scans.
 */
package org.galderen.doomsdaycarsbegone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import org.galderen.doomsdaycarsbegone.config.DoomsdayConfig;
import org.galderen.doomsdaycarsbegone.handlers.AsyncBlockRemovalHandler;
import org.galderen.doomsdaycarsbegone.util.StatisticsManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DoomsdayCarsBegoneTest {
    private static final Block CAR = new Block();
    private static final Block WRECK = new Block();
    private static final Block STONE = new Block();
    private static final Block AIR = Blocks.f_50016_;
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    // The player stands in chunk (62, 125): the square runs from chunk x 57 to 67 and z 120 to 130.
    private static final BlockPos PLAYER = new BlockPos(1000, 70, 2000);
    // World spawn is in chunk (-32, 18).
    private static final BlockPos SPAWN = new BlockPos(-500, 64, 300);

    private MinecraftServer server;
    private ServerLevel level;

    /** A level whose chunk look-ups throw while failing is set. */
    private static class FailingLevel extends ServerLevel {
        /**
         * Set by the test thread and read by whichever thread looks up chunks, hence volatile; it
         * starts true so the level fails from the first look-up.
         */
        volatile boolean failing = true;

        FailingLevel(MinecraftServer server) {
            super(server, SPAWN);
        }

        @Override
        public boolean m_7232_(int x, int z) {
            if (failing) {
                throw new IllegalStateException("chunk look-up failed");
            }
            return super.m_7232_(x, z);
        }
    }

    /** A command source that notes the threads its replies are sent from. */
    private static class Source extends CommandSourceStack {
        /**
         * A concurrent set because replies could arrive from any thread; run then requires it to
         * hold only the server thread.
         */
        final Set<Thread> threads = ConcurrentHashMap.newKeySet();

        Source(ServerLevel level, Entity entity, int permissionLevel) {
            super(level, entity, permissionLevel);
        }

        /**
         * In this CommandSourceStack the success reply also passes through here, so every reply's
         * thread is noted.
         */
        @Override
        public void m_81352_(Component message) {
            threads.add(Thread.currentThread());
            super.m_81352_(message);
        }
    }

    /**
     * Blocks are registered before any start event resolves ids, and the command is registered
     * into DISPATCHER once for all tests.
     */
    @BeforeAll
    static void loadMod() {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("test:car"), CAR);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("test:wreck"), WRECK);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("test:stone"), STONE);
        new DoomsdayCarsBegone();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
    }

    @BeforeEach
    void startServer() {
        server = new MinecraftServer();
        level = new ServerLevel(server, SPAWN);
        // The config must be set before the start event, which reads it to build the block set.
        DoomsdayConfig.DOOMSDAY_BLOCKS.set(List.of("test:car", "test:wreck"));
        StatisticsManager.resetStatistics();
        post(new ServerStartingEvent());
    }

    @AfterEach
    void stopServer() {
        // Also posted when a test has already stopped the handler; the null check in the mod then
        // leaves only the statistics logging to happen again.
        post(new ServerStoppingEvent());
        server.stop();
    }

    private void post(Event event) {
        onServer(() -> {
            MinecraftForge.EVENT_BUS.post(event);
            return null;
        });
    }

    private <T> T onServer(Supplier<T> task) {
        // With server::execute as the executor the task runs on the server thread; join blocks the
        // test thread and rethrows a failure wrapped in CompletionException.
        return CompletableFuture.supplyAsync(task, server::execute).join();
    }

    private void set(ServerLevel target, BlockPos pos, Block block) {
        onServer(() -> target.m_7731_(pos, block.m_49966_(), 3));
    }

    private Block at(BlockPos pos) {
        return level.m_8055_(pos).m_60734_();
    }

    /**
     * Types the command on the server thread and waits for the replies, which must come from the
     * server thread, and the removals.
     */
    private List<String> run(Source source, int replies) throws InterruptedException {
        server.execute(() -> {
            try {
                DISPATCHER.execute("removedoomsdayblocks", source);
            } catch (CommandSyntaxException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits at most ten seconds for the replies; waitForTasks then lets tasks already queued
        // to the server thread run before blocks are checked.
        List<String> messages = source.awaitMessages(replies);
        server.waitForTasks();
        // onServer(Thread::currentThread) names the server thread, so any reply sent from another
        // thread fails here.
        assertEquals(Set.of(onServer(Thread::currentThread)), source.threads);
        return messages;
    }

    private Source player(int permissionLevel) {
        return new Source(level, new ServerPlayer(PLAYER), permissionLevel);
    }

    private Source console() {
        return new Source(level, null, 4);
    }

    @Test
    void opPlayerClearsTheSquareAroundTheirChunk() throws InterruptedException {
        // One block in the player's own chunk, one in chunk (67, 120) at y = -64 and one in chunk
        // (57, 130) at y = 319: opposite corners of the square, at both height limits.
        List<BlockPos> inside = List.of(PLAYER, new BlockPos(1080, -64, 1920), new BlockPos(920, 319, 2080));
        BlockPos ordinary = new BlockPos(1001, 70, 2000);
        // 1096 >> 4 = 68, one chunk past the square's edge at 67.
        BlockPos sixChunksAway = new BlockPos(1096, 70, 2000);
        inside.forEach(pos -> set(level, pos, pos == PLAYER ? CAR : WRECK));
        set(level, ordinary, STONE);
        set(level, sixChunksAway, CAR);

        // 121 chunks is the 11 × 11 square, and 3 counts the car and both wrecks.
        assertEquals(List.of("Starting doomsday block removal around your position...",
            "Successfully removed 3 doomsday blocks from 121 chunks."), run(player(2), 2));
        inside.forEach(pos -> assertSame(AIR, at(pos)));
        assertSame(STONE, at(ordinary));
        assertSame(CAR, at(sixChunksAway));
    }

    @Test
    void consoleFindsNothingAroundAnEmptySpawn() throws InterruptedException {
        // Chunk (0, 0) lies outside the spawn square, chunks -37 to -27 in x and 13 to 23 in z, so
        // this car is not found.
        BlockPos origin = new BlockPos(0, 64, 0);
        set(level, origin, CAR);

        assertEquals(List.of("Starting doomsday block removal around world spawn...",
            "No doomsday blocks found in the processed area."), run(console(), 2));
        assertSame(CAR, at(origin));
    }

    @Test
    void playerBelowLevelTwoIsRefused() throws InterruptedException {
        set(level, PLAYER, CAR);

        // Level 1 is below the 2 the command needs, so there is one refusal and the car stays.
        assertEquals(List.of("You do not have permission to use this command."), run(player(1), 1));
        assertSame(CAR, at(PLAYER));
    }

    @Test
    void commandNeedsARunningServer() throws InterruptedException {
        // Clears the handler while the server keeps running, so the command finds none.
        post(new ServerStoppingEvent());

        assertEquals(List.of("Block removal handler not initialized."), run(console(), 1));
    }

    @Test
    void statisticsRecordEachRun() throws InterruptedException {
        // With no chunks processed yet the average is expected to be 0.0, not NaN.
        assertEquals(0.0, StatisticsManager.getAverageProcessingTimePerChunk());
        set(level, SPAWN, CAR);

        assertEquals("Successfully removed 1 doomsday blocks from 121 chunks.", run(console(), 2).get(1));
        assertEquals(1, StatisticsManager.getTotalBlocksRemoved());
        assertEquals(121, StatisticsManager.getTotalChunksProcessed());
        assertEquals(StatisticsManager.getTotalProcessingTime() / 121.0, StatisticsManager.getAverageProcessingTimePerChunk());

        StatisticsManager.resetStatistics();
        assertEquals(0, StatisticsManager.getTotalBlocksRemoved());
        assertEquals(0, StatisticsManager.getTotalChunksProcessed());
        assertEquals(0, StatisticsManager.getTotalProcessingTime());
    }

    @Test
    void handlerFallsBackToTheServerThreadAndRecovers() {
        AsyncBlockRemovalHandler handler = DoomsdayCarsBegone.getBlockRemovalHandler();
        FailingLevel broken = new FailingLevel(server);
        // Three failing region scans in a row, each future completing exceptionally, then the
        // look-ups are made to work again.
        Runnable failThreeTimes = () -> {
            broken.failing = true;
            for (int i = 0; i < 3; i++) {
                CompletableFuture<Integer> region = onServer(() -> handler.processRegionAsync(broken, 0, 0, 1));
                assertThrows(ExecutionException.class, region::get);
            }
            broken.failing = false;
        };

        failThreeTimes.run();
        assertFalse(handler.isAsyncEnabled());
        assertEquals(3, handler.getAsyncErrorCount());
        onServer(() -> handler.processRegionAsync(broken, 0, 0, 1)).join();
        assertTrue(handler.isAsyncEnabled());

        failThreeTimes.run();
        BlockPos car = new BlockPos(5, 64, 5);
        set(broken, car, CAR);
        // With async off, the scan removes the car on the server thread before returning: the
        // block is already air inside this same task and the future is already complete, or
        // getNow(-1) would give -1.
        assertEquals(1, onServer(() -> {
            CompletableFuture<Integer> region = handler.processRegionAsync(broken, 0, 0, 1);
            assertSame(AIR, broken.m_8055_(car).m_60734_());
            return region.getNow(-1);
        }));

        handler.resetAsyncProcessing();
        assertTrue(handler.isAsyncEnabled());
    }

    @Test
    void scansFromAnyThreadFinishAndRemoveTheirBlocks() throws Exception {
        AsyncBlockRemovalHandler handler = DoomsdayCarsBegone.getBlockRemovalHandler();
        BlockPos car = new BlockPos(5, 64, 5);
        set(level, car, CAR);

        // Called from a thread that the server did not start.
        assertEquals(1, handler.processChunkAsync(level, level.m_6325_(0, 0)).join());
        // The count is known once join returns, but the removal may still be queued for the server
        // thread, so it must run before the check.
        server.waitForTasks();
        assertSame(AIR, at(car));

        // Four regions scanned at once, each starting only when all four have started.
        CountDownLatch allStarted = new CountDownLatch(4);
        // The look-up of chunk (-1, -1) counts down, then waits for the other three scans; run one
        // after another, each would wait its full 5 seconds, about 20 in all, past the 10-second
        // limit below.
        ServerLevel crowded = new ServerLevel(server, SPAWN) {
            @Override
            public boolean m_7232_(int x, int z) {
                if (x == -1 && z == -1) {
                    allStarted.countDown();
                    try {
                        allStarted.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.m_7232_(x, z);
            }
        };
        set(crowded, car, CAR);
        List<CompletableFuture<Integer>> regions = onServer(() -> Stream.generate(() -> handler.processRegionAsync(crowded, 0, 0, 1)).limit(4).toList());
        CompletableFuture.allOf(regions.toArray(CompletableFuture[]::new)).get(10, TimeUnit.SECONDS);
        server.waitForTasks();
        assertSame(AIR, crowded.m_8055_(car).m_60734_());
    }

    @Test
    void unregisteredIdIsSkipped() throws InterruptedException {
        // Posting start again rebuilds the block set from this list; the missing id is logged and
        // skipped, and the wreck is no longer listed.
        DoomsdayConfig.DOOMSDAY_BLOCKS.set(List.of("test:car", "test:missing"));
        post(new ServerStartingEvent());
        set(level, SPAWN, CAR);
        // -499 >> 4 = -32, the spawn chunk, so the wreck is inside the square but must stay.
        BlockPos wreck = new BlockPos(-499, 64, 300);
        set(level, wreck, WRECK);

        assertEquals("Successfully removed 1 doomsday blocks from 121 chunks.", run(console(), 2).get(1));
        assertSame(AIR, at(SPAWN));
        assertSame(WRECK, at(wreck));
    }
}
