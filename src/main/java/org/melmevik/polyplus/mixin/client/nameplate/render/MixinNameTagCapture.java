/*
 * Wraps both name text draws in method_3926 and sends each one down one of three paths. The draw
 * is queued through NameTags.defer, or drawn unchanged, or drawn with the colour and background
 * from NameTags and then followed by NameTags.afterName. NameTags.observe chooses between the last
 * two paths. getDrawColor and getDrawBackground are read only after observe returns true for the
 * same draw.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Captures vanilla's name tag text draws so they can be deferred, recoloured or followed by extra drawing. */
@Mixin(value = EntityRenderer.class, priority = 1100)
public class MixinNameTagCapture {
    /**
     * require and allow of 2 make loading fail unless exactly two such text draws exist; priority
     * 1100 is above the default of 1000.
     */
    @WrapOperation(
        method = "method_3926",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_327;method_27522(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V"
        ),
        require = 2,
        allow = 2
    )
    private void polyplus$drawNameText(
        Font font,
        Component text,
        float x,
        float y,
        int color,
        boolean dropShadow,
        Matrix4f pose,
        MultiBufferSource buffers,
        Font.DisplayMode displayMode,
        int backgroundColor,
        int lightCoords,
        Operation<Void> original
    ) {
        // The flag passed is whether this draw uses display mode field_33994; NameTags decides
        // from it whether this line is deferred.
        if (NameTags.deferLine(displayMode == Font.DisplayMode.SEE_THROUGH)) {
            // Copy the pose, since the caller's matrix changes before the deferred draw runs.
            Matrix4f held = new Matrix4f(pose);
            // The queued lambda keeps the copied matrix and the other arguments as they are now,
            // so the later call draws with this call's values.
            NameTags.defer(() -> original.call(
                font, text, x, y, color, dropShadow, held, buffers, displayMode, backgroundColor, lightCoords));
            return;
        }
        // observe gets the original colour and the same mode flag; a true result means this draw
        // should be drawn with different colours.
        boolean changed = NameTags.observe(
            font, text, x, y, color, displayMode == Font.DisplayMode.SEE_THROUGH, pose, buffers, backgroundColor, lightCoords);
        if (!changed) {
            original.call(font, text, x, y, color, dropShadow, pose, buffers, displayMode, backgroundColor, lightCoords);
            return;
        }
        // Only the text colour and the background are replaced; shadow, mode, pose and light stay
        // as the caller gave them.
        original.call(
            font, text, x, y, NameTags.getDrawColor(), dropShadow, pose, buffers, displayMode,
            NameTags.getDrawBackground(), lightCoords);
        // afterName runs only on the changed path, after the name is drawn, and gets the original
        // colour, not the replaced one.
        NameTags.afterName(font, x, y, color, pose, buffers, lightCoords);
    }
}
