/*
 * Wraps each getString call on a Component inside two AnvilScreen methods, so
 * RichTextPrivacy.unresolved gets both the component and its resolved string, and its result is
 * used instead.
 */
package org.melmevik.polyplus.mixin.client.privacy;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.network.chat.Component;

import org.melmevik.polyplus.client.privacy.RichTextPrivacy;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * require = 2 makes loading fail unless at least two matching calls are wrapped across the listed
 * methods.
 */
@Mixin(AnvilScreen.class)
public class MixinAnvilScreen {
    // the anvil's name field gets the unresolved item name instead of the resolved string
    @WrapOperation(
        method = { "method_7635", "method_2403" },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_2561;getString()Ljava/lang/String;"
        ),
        require = 2
    )
    private String polyplus$dontResolveItemName(Component hoverName, Operation<String> original) {
        // original.call still runs the vanilla getString, and its result goes to unresolved beside
        // the component.
        return RichTextPrivacy.unresolved(hoverName, original.call(hoverName));
    }
}
