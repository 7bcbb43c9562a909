// Stand-in for Minecraft 1.20.1's CommandSourceStack (runtime names): who runs a command, with the
// messages sent back to it kept in order.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final List<String> messages = new ArrayList<>();

    /** entity is null for the console. */
    public CommandSourceStack(ServerLevel level, Entity entity, int permissionLevel) {
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendFailure */
    public synchronized void m_81352_(Component message) {
        messages.add(message.getString());
        notifyAll();
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        m_81352_(message.get());
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** Waits up to ten seconds for count messages, and returns those that came. */
    public synchronized List<String> awaitMessages(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        long left;
        while (messages.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return List.copyOf(messages);
    }
}
