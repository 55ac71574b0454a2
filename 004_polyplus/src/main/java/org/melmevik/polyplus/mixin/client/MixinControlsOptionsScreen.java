/*
 * Adds one button to the controls screen at half width plus 5, y 42, size 150 by 20, and
 * intercepts its click. When PylonRawInput is available, the button toggles raw input and shows ON
 * or OFF. Otherwise, and only on Windows, it opens SensitivityConverterScreen with this screen and
 * f_70716301. On other systems without raw input, no button is added.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_67645866;
import net.minecraft.unmapped.C_76792751;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;

import org.melmevik.polyplus.client.features.PylonRawInput;
import org.melmevik.polyplus.client.features.SensitivityConverter;
import org.melmevik.polyplus.client.gui.SensitivityConverterScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_67645866.class)
public abstract class MixinControlsOptionsScreen extends C_85740840 {

    /**
     * Id that links the added button to the click hook; any other button carrying this id would
     * also be caught by the hook.
     */
    @Unique
    private static final int polyplus$CONVERT_BUTTON = 8675310;

    @Shadow
    private C_76792751 f_70716301;

    @Inject(method = "m_41805697", at = @At("RETURN"))
    private void polyplus$addConvertButton(CallbackInfo ci) {
        // Raw input takes precedence, so when it is available the converter button is never added,
        // even on Windows.
        if (PylonRawInput.isAvailable()) {
            this.f_78519977.add(new C_85125467(
                    polyplus$CONVERT_BUTTON,
                    this.f_05230747 / 2 + 5,
                    42,
                    150,
                    20,
                    polyplus$rawInputLabel()
            ));
            return;
        }
        if (!SensitivityConverter.INSTANCE.isWindows()) return;
        this.f_78519977.add(new C_85125467(
                polyplus$CONVERT_BUTTON,
                this.f_05230747 / 2 + 5,
                42,
                150,
                20,
                "Convert Sensitivity..."
        ));
    }

    @Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true)
    private void polyplus$openConverter(C_85125467 button, CallbackInfo ci) {
        // Clicks on other buttons fall through to the screen's own handler, while a click on this
        // button is cancelled so the base handler never sees it.
        if (button.f_92999450 != polyplus$CONVERT_BUTTON) return;
        ci.cancel();
        if (PylonRawInput.isAvailable()) {
            PylonRawInput.setEnabled(!PylonRawInput.getEnabled());
            // The label is rebuilt by reading getEnabled again after the toggle, so it shows the
            // state as read back.
            button.f_35112386 = polyplus$rawInputLabel();
            return;
        }
        this.f_78495264.m_52715402(new SensitivityConverterScreen(this, this.f_70716301));
    }

    @Unique
    private static String polyplus$rawInputLabel() {
        return "Raw Input: " + (PylonRawInput.getEnabled() ? "ON" : "OFF");
    }

}
