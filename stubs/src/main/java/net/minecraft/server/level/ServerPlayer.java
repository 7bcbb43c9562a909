// Stand-in for Minecraft 1.20.1's ServerPlayer: a player entity on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public ServerPlayer(BlockPos position) {
        super(position);
    }
}
