/*
 * Lets callers run method m_31936294 of C_95462098, passing mouse coordinates and a partial-tick
 * value.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_95462098;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(C_95462098.class)
public interface TitleScreenInvoker {

    @Invoker("m_31936294")
    void polyplus$drawBackground(int mouseX, int mouseY, float partialTicks);
}
