/*
 * Mixin invoker that calls two methods of Screen on a cast instance, each taking a widget and
 * returning a value of the argument's type.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenAccessor {
    /**
     * The intersection bound needs the widget to be a GuiEventListener, a Renderable and a
     * NarratableEntry at once, while polyplusAddRenderableOnly needs only Renderable.
     */
    @Invoker("method_37063")
    <T extends GuiEventListener & Renderable & NarratableEntry> T polyplusAddRenderableWidget(T widget);

    @Invoker("method_37060")
    <T extends Renderable> T polyplusAddRenderableOnly(T widget);
}
