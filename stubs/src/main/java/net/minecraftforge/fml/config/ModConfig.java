// Stand-in for Forge's ModConfig: only the config type this project uses.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
