// Stand-in for Minecraft's widget base (host class, not rebuilt): place, size, label, tooltip, whether
// it shows and whether it takes clicks. Java, as in the game, so Kotlin callers read x, width, message as properties.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true;
    public boolean visible = true;
    private int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;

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
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
