// The example: does what Forge and a 1.20.1 server do for the mod, on the stand-ins in stubs/.
package example;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.galderen.doomsdaycarsbegone.DoomsdayCarsBegone;
import org.galderen.doomsdaycarsbegone.config.DoomsdayConfig;

/**
 * Drives the mod on one server thread: it builds the mod, registers three blocks with two ids in
 * the doomsday list, and posts command registration and server start. It places five doomsday
 * blocks and one stone, then runs removedoomsdayblocks as a permission-2 player and a permission-4
 * console, printing up to two replies each. Finally it counts the doomsday blocks left and posts
 * the stopping event.
 */
public class ForgeServerExample {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, new BlockPos(0, 64, 0));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

        new DoomsdayCarsBegone();
        Block car = new Block(), wreck = new Block(), stone = new Block();
        ForgeRegistries.BLOCKS.register(new ResourceLocation("example:doomsday_car"), car);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("example:doomsday_wreck"), wreck);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("example:stone"), stone);
        DoomsdayConfig.DOOMSDAY_BLOCKS.set(List.of("example:doomsday_car", "example:doomsday_wreck"));
        server.execute(() -> {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        });

        // The player stands in chunk (62, 62); the last car is six chunks east of it, outside the square.
        List<BlockPos> doomsday = List.of(new BlockPos(1000, 70, 1000), new BlockPos(1070, -60, 930),
            new BlockPos(5, 64, 5), new BlockPos(-80, 100, 80), new BlockPos(1096, 70, 1000));
        BlockPos ordinary = new BlockPos(1001, 70, 1000);
        server.execute(() -> {
            for (int i = 0; i < doomsday.size(); i++) {
                level.m_7731_(doomsday.get(i), (i % 2 == 0 ? car : wreck).m_49966_(), 3);
            }
            level.m_7731_(ordinary, stone.m_49966_(), 3);
        });

        CommandSourceStack player = new CommandSourceStack(level, new ServerPlayer(new BlockPos(1000, 70, 1000)), 2);
        CommandSourceStack console = new CommandSourceStack(level, null, 4);
        for (CommandSourceStack source : List.of(player, console)) {
            server.execute(() -> {
                try {
                    dispatcher.execute("removedoomsdayblocks", source);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            System.out.println((source == player ? "Player: " : "Console: ") + source.awaitMessages(2));
        }
        server.waitForTasks();

        long left = doomsday.stream().filter(pos -> DoomsdayCarsBegone.getDoomsdayBlocks().contains(level.m_8055_(pos).m_60734_())).count();
        System.out.println("Doomsday blocks left: " + left + "; ordinary block still there: " + (level.m_8055_(ordinary).m_60734_() == stone));
        server.execute(() -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent()));
        server.waitForTasks();
        server.stop();
    }
}
