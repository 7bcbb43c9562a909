// Stand-in for Forge's Event, the type of everything posted on the event bus.
package net.minecraftforge.eventbus.api;

public class Event {
}
