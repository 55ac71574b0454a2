/*
 * Hooks text display rendering in three stages. After vanilla's own work in method_62409,
 * DisplayTags.bind gets the entity, its state and the partial tick. DisplayTags.begin and
 * DisplayTags.end bracket each run of method_49056 on that state. Inside that method, each
 * background colour goes through DisplayTags.backgroundColor, and each text line goes through
 * DisplayTags.drawLine. drawLine gets a callback that performs the vanilla draw, so DisplayTags
 * chooses the text, position, shadow and colour of each line and how often the callback runs.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_10071;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5481;
import net.minecraft.class_8113;
import net.minecraft.class_8138;

import org.joml.Matrix4f;
import org.melmevik.polyplus.client.nameplate.render.DisplayTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks text display rendering so display tags can change the background colour and how lines are drawn. */
@Mixin(class_8138.class_8141.class)
public class MixinDisplayTag {
    /**
     * TAIL means bind sees the state after method_62409 has finished its own writes to it.
     */
    @Inject(
        method = "method_62409(Lnet/minecraft/class_8113$class_8123;Lnet/minecraft/class_10071;F)V",
        at = @At("TAIL")
    )
    private void polyplus$bindDisplayTag(
        class_8113.class_8123 entity,
        class_10071 state,
        float partialTick,
        CallbackInfo ci
    ) {
        DisplayTags.bind(entity, state, partialTick);
    }

    @Inject(
        method = "method_49056(Lnet/minecraft/class_10071;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V",
        at = @At("HEAD")
    )
    private void polyplus$beginDisplayTag(
        class_10071 state,
        class_4587 poseStack,
        class_4597 buffers,
        int lightCoords,
        float partialTick,
        CallbackInfo ci
    ) {
        // begin is handed the same state object that bind received earlier.
        DisplayTags.begin(state);
    }

    @Inject(
        method = "method_49056(Lnet/minecraft/class_10071;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V",
        at = @At("RETURN")
    )
    private void polyplus$endDisplayTag(
        class_10071 state,
        class_4587 poseStack,
        class_4597 buffers,
        int lightCoords,
        float partialTick,
        CallbackInfo ci
    ) {
        // RETURN matches every return of method_49056, so end follows begin on each normal exit.
        DisplayTags.end();
    }

    /**
     * require and allow of 4 make loading fail unless exactly four matching colour calls exist, so
     * a change in vanilla's background drawing stops startup instead of leaving some calls
     * unhooked.
     */
    @ModifyArg(
        method = "method_49056(Lnet/minecraft/class_10071;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4588;method_39415(I)Lnet/minecraft/class_4588;"),
        require = 4,
        allow = 4
    )
    private int polyplus$ownDisplayBackground(int color) {
        return DisplayTags.backgroundColor(color);
    }

    @WrapOperation(
        method = "method_49056(Lnet/minecraft/class_10071;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_327;method_22942(Lnet/minecraft/class_5481;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V"
        )
    )
    private void polyplus$drawDisplayLine(
        class_327 font,
        class_5481 text,
        float x,
        float y,
        int color,
        boolean dropShadow,
        Matrix4f pose,
        class_4597 buffers,
        class_327.class_6415 displayMode,
        int backgroundColor,
        int lightCoords,
        Operation<Void> original
    ) {
        // drawLine gets vanilla's font, text, position, colour, shadow flag, pose, buffers, mode
        // and light; the background colour stays inside the callback.
        DisplayTags.drawLine(
            font,
            text,
            x,
            y,
            color,
            dropShadow,
            pose,
            buffers,
            displayMode,
            lightCoords,
            (line, lineX, lineY, shadow, lineColor) -> {
                // Each callback call issues one vanilla draw with the line, position, shadow flag
                // and colour that DisplayTags passes; pose, buffers, mode, background colour and
                // light stay as vanilla supplied them.
                original.call(
                    font,
                    line,
                    lineX,
                    lineY,
                    lineColor,
                    shadow,
                    pose,
                    buffers,
                    displayMode,
                    backgroundColor,
                    lightCoords
                );
                // Every callback call returns 0 after its draw.
                return 0;
            }
        );
    }
}
