/*
 * Replaces the BufferedImage that m_02283218 passes to the C_66554568 constructor whenever that
 * image is null. First it reads the image again straight from the pack's file. If that also gives
 * null, it asks the owning C_02398648's f_03305748 for its image. If that read throws, it uses a
 * blank 1x1 image.
 */
package org.melmevik.polyplus.mixin.client;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import net.minecraft.unmapped.C_02398648;
import net.minecraft.unmapped.C_14485255;
import net.minecraft.unmapped.C_22489972;
import net.minecraft.unmapped.C_81137139;

import org.apache.commons.io.IOUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(C_02398648.C_53553981.class)
public abstract class MixinUnopenedPack {

    @Shadow
    @Final
    private File f_17750045;

    @Shadow
    @Final
    C_02398648 f_70116942;

    // When the icon passed to the C_66554568 constructor is missing, read it from the pack again, then fall back to the default icon
    @ModifyArg(method = "m_02283218", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_66554568;<init>(Ljava/awt/image/BufferedImage;)V"))
    private BufferedImage polyplus$defaultIconWhenMissing(BufferedImage icon) {
        // A non-null icon passes through untouched; every fallback below runs only when it is
        // null.
        if (icon != null) return icon;
        // A directory is opened as a C_22489972 and anything else as a C_14485255; both are then
        // read through C_81137139's m_56983715.
        Object source = f_17750045.isDirectory() ? new C_22489972(f_17750045) : new C_14485255(f_17750045);
        try {
            icon = ((C_81137139) source).m_56983715();
        } catch (IOException ignored) {
        } finally {
            // Runs whether or not the read threw, and closeQuietly swallows any error from
            // closing; an IOException from the read just leaves icon null.
            if (source instanceof Closeable c) IOUtils.closeQuietly(c);
        }
        if (icon != null) return icon;
        try {
            // Second fallback: reads the image through field f_03305748 of the owning C_02398648.
            return f_70116942.f_03305748.m_56983715();
        } catch (IOException e) {
            // Last resort: a 1x1 TYPE_INT_ARGB image, whose only pixel starts as all zeros, that
            // is, fully transparent.
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }
}
