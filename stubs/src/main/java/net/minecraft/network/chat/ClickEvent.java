// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.ClickEvent, as the mod uses it. Not the real class.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;
    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }
    public Action m_130622_() { return action; }
    public String m_130623_() { return value; }
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }
    /**
     * A null value throws here, in hashCode too; the game's ClickEvent allows a null value.
     */
    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && c.value.equals(value); }
    @Override public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }
}
