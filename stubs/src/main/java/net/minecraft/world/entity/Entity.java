// Stand-in for Minecraft 1.20.1's Entity (runtime names): where it stands.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Entity {
    private final BlockPos position;

    public Entity(BlockPos position) {
        this.position = position;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return position;
    }
}
