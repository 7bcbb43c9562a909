// Stand-in for Forge's EffectiveSide: SERVER for the server thread and the threads started from it.
package net.minecraftforge.fml.util.thread;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    public static LogicalSide get() {
        return Thread.currentThread().getThreadGroup() == MinecraftServer.SERVER_THREADS ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
