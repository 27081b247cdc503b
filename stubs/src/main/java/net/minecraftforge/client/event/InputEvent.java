// Stand-in for Forge's InputEvent: a key or mouse button changed state.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
    }

    public abstract static class MouseButton extends InputEvent {
    }
}
