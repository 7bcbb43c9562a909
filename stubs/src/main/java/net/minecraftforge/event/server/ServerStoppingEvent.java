// Stand-in for Forge's ServerStoppingEvent, posted on the server thread as the server stops.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {
}
