// Stand-in for Minecraft's widget tooltip holder (host class, not rebuilt): the tooltip a widget
// shows, if any, which the pause panel reads through the widget accessor.
package net.minecraft.client.gui.components;

public class WidgetTooltipHolder {
    private Tooltip tooltip;

    public void set(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip get() {
        return tooltip;
    }

    /** Intermediary name of {@link #get}. */
    public Tooltip method_56137() {
        return get();
    }
}
