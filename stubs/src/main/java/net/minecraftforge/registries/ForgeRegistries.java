// Stand-in for Forge's ForgeRegistries: the block registry, which like Forge's answers its default,
// air, for an id that is not registered.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class ForgeRegistries {
    public static final Registry<Block> BLOCKS = new Registry<>(new ResourceLocation("minecraft:air"), Blocks.f_50016_);

    public static class Registry<V> {
        private final Map<ResourceLocation, V> entries = new ConcurrentHashMap<>();
        private final V defaultValue;

        Registry(ResourceLocation defaultKey, V defaultValue) {
            this.defaultValue = defaultValue;
            register(defaultKey, defaultValue);
        }

        /**
         * Unlike Forge's registry, which is locked once loading ends, this one accepts a register
         * call at any time.
         */
        public void register(ResourceLocation key, V value) {
            entries.put(key, value);
        }

        public boolean containsKey(ResourceLocation key) {
            return entries.containsKey(key);
        }

        public V getValue(ResourceLocation key) {
            return entries.getOrDefault(key, defaultValue);
        }
    }
}
