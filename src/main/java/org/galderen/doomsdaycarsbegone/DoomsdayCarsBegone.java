/*
 * Hooks the mod into Forge: construction registers the COMMON config and subscribes this instance
 * to the event bus for command registration, server start and server stop. Start turns the
 * configured ids into an immutable block set and creates a new removal handler; stop shuts that
 * handler down, clears it and logs statistics. The static getters share both, so the handler is
 * null before the first start and after each stop.
 */
package org.galderen.doomsdaycarsbegone;

import java.util.HashSet;
import java.util.Set;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;

import org.galderen.doomsdaycarsbegone.commands.RemoveDoomsdayBlocksCommand;
import org.galderen.doomsdaycarsbegone.config.DoomsdayConfig;
import org.galderen.doomsdaycarsbegone.handlers.AsyncBlockRemovalHandler;
import org.galderen.doomsdaycarsbegone.util.StatisticsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("doomsdaycarsbegone")
public class DoomsdayCarsBegone {
    public static final Logger LOGGER = LoggerFactory.getLogger("doomsdaycarsbegone");

    // Read from the handler's worker threads, replaced whole on the server thread.
    private static volatile Set<Block> doomsdayBlocks = Set.of();
    private static volatile AsyncBlockRemovalHandler blockRemovalHandler;

    public DoomsdayCarsBegone() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DoomsdayConfig.SPEC);
        // Registering the instance, not the class, is what lets the non-static @SubscribeEvent
        // methods below receive events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("removedoomsdayblocks")
            .executes(new RemoveDoomsdayBlocksCommand()));
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Filled locally and published only at the end, so readers never see a half-built set;
        // duplicate ids collapse, and an empty list gives an empty set.
        Set<Block> blocks = new HashSet<>();
        for (String id : DoomsdayConfig.DOOMSDAY_BLOCKS.get()) {
            ResourceLocation location = new ResourceLocation(id);
            // The block registry answers air for an unknown id, so the id is checked first.
            if (ForgeRegistries.BLOCKS.containsKey(location)) {
                blocks.add(ForgeRegistries.BLOCKS.getValue(location));
            } else {
                LOGGER.warn("Doomsday block {} is not registered; skipping it", id);
            }
        }
        doomsdayBlocks = Set.copyOf(blocks);
        // Written after the set, so a thread that reads a non-null handler and then the set sees
        // this start's blocks.
        blockRemovalHandler = new AsyncBlockRemovalHandler();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The check makes a stop without a start, or a second stop, leave the handler alone.
        if (blockRemovalHandler != null) {
            blockRemovalHandler.shutdown();
            blockRemovalHandler = null;
        }
        StatisticsManager.logStatistics();
    }

    public static Set<Block> getDoomsdayBlocks() {
        return doomsdayBlocks;
    }

    public static AsyncBlockRemovalHandler getBlockRemovalHandler() {
        return blockRemovalHandler;
    }
}
