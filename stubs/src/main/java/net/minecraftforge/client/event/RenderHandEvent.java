// Stand-in for Forge's RenderHandEvent: a first-person hand about to be drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderHandEvent extends Event {
}
