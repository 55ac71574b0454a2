/*
 * Reads two fields of C_02398648.C_53553981: the File in f_17750045, which the pack mixins also
 * shadow, and the BufferedImage in f_26532153.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.awt.image.BufferedImage;
import java.io.File;

import net.minecraft.unmapped.C_02398648;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_02398648.C_53553981.class)
public interface PackUnopenedPackAccessor {

    @Accessor("f_17750045")
    File polyplus$file();

    @Accessor("f_26532153")
    BufferedImage polyplus$icon();
}
