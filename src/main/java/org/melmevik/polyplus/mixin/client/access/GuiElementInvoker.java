/*
 * Exposes method m_58083806 of C_29058632, which takes two corner points and a top and a bottom
 * colour as ints.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_29058632;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(C_29058632.class)
public interface GuiElementInvoker {

    @Invoker("m_58083806")
    void polyplus$fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom);
}
