// Stand-in for Minecraft 1.20.1's ResourceLocation: an id such as "somemod:some_block".
package net.minecraft.resources;

public class ResourceLocation {
    private final String id;

    public ResourceLocation(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && location.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
