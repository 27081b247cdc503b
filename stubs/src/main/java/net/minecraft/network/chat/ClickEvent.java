// Stand-in for net.minecraft.network.chat.ClickEvent: what clicking a text does.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        RUN_COMMAND
    }
}
