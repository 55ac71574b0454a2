// Stand-in for Minecraft's widget base (host class, not rebuilt): place, size, label, tooltip, whether
// it shows and whether it takes clicks. Java, as in the game, so Kotlin callers read x, width, message as properties.
// It implements AbstractWidgetAccessor, as the game's class does once the mixin config's accessors are applied.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable, NarratableEntry, org.melmevik.polyplus.mixin.client.access.AbstractWidgetAccessor {
    public boolean active = true;
    public boolean visible = true;
    private int width;
    protected int height;
    private Component message;
    private final WidgetTooltipHolder tooltip = new WidgetTooltipHolder();

    public WidgetTooltipHolder polyplus$tooltip() {
        return tooltip;
    }

    public AbstractWidget(int width, int height, Component message) {
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public abstract int getX();

    public abstract int getY();

    public abstract void setPosition(int x, int y);

    public void setX(int x) {
        setPosition(x, getY());
    }

    public void setY(int y) {
        setPosition(getX(), y);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isActive() {
        return visible && active;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** Intermediary name of {@link #getMessage}. */
    public Component method_25369() {
        return getMessage();
    }

    public Tooltip getTooltip() {
        return tooltip.get();
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip.set(tooltip);
    }

    /** A left click at (x, y) on this active widget runs {@link #onClick}; true when the widget took it. */
    public boolean mouseClicked(double x, double y, int button) {
        if (!isActive() || button != 0 || x < getX() || y < getY() || x >= getX() + width || y >= getY() + height) return false;
        onClick(x, y);
        return true;
    }

    /** A release ends the click; the widget does nothing on it. */
    public boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    /** What a click does; a button presses. */
    public void onClick(double x, double y) {
    }

    /** Intermediary names of isActive, getX, getY, getWidth, getHeight, mouseClicked and mouseReleased. */
    public boolean method_37303() {
        return isActive();
    }

    public int method_46426() {
        return getX();
    }

    public int method_46427() {
        return getY();
    }

    public int method_25368() {
        return getWidth();
    }

    public int method_25364() {
        return getHeight();
    }

    public boolean method_25402(double x, double y, int button) {
        return mouseClicked(x, y, button);
    }

    public boolean method_25406(double x, double y, int button) {
        return mouseReleased(x, y, button);
    }
}
