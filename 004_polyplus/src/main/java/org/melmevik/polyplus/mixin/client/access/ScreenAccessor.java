/*
 * Reads the C_85125467 list in field f_78519977 of C_85740840 and calls its method m_30778170 with
 * one element. The getter returns the field's own list, so adding to it changes what the target
 * holds.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes a screen's button list and its button-press handler
@Mixin(C_85740840.class)
public interface ScreenAccessor {

    @Accessor("f_78519977")
    List<C_85125467> polyplus$buttons();

    @Invoker("m_30778170")
    void polyplus$buttonClicked(C_85125467 button);
}
