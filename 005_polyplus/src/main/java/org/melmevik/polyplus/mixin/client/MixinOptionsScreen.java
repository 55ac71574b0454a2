/*
 * Adjusts the options screen. On every init, a shader packs button is added when CeraCompat
 * reports shader packs. When the modern layout setting is on, the title is moved, two buttons are
 * dropped, and the rest are rearranged into a top row, a two-column grid and a footer Done button.
 * Clicks on the added button open the screen that CeraCompat supplies.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.unmapped.C_38554624;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_88528069;

import org.melmevik.polyplus.client.PolyPlusScreensConfig;
import org.melmevik.polyplus.compat.CeraCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_88528069.class)
public abstract class MixinOptionsScreen extends C_85740840 {

    /**
     * Removes only the first button with each id. If the shader packs button already took id 107's
     * place, nothing is found for 107.
     */
    @Unique
    private static final int[] polyplus$REMOVED_BUTTONS = {107, 104};

    /**
     * Array order decides the grid slot. Ids missing from the screen are skipped without leaving a
     * gap.
     */
    @Unique
    private static final int[] polyplus$GRID_BUTTONS =
            {110, 106, 101, 100, 102, 103, 105, 1347179861, 8675309};

    @Unique
    private static final int polyplus$BROADCAST_BUTTON = 107;

    @Unique
    private static final int polyplus$DONE_BUTTON = 200;

    @Unique
    private static final int polyplus$HEADER = 61;

    @Unique
    private static final int polyplus$FOOTER = 33;

    @Unique
    private static final int polyplus$TITLE_Y = 12;

    @Unique
    private static final int polyplus$TOP_ROW_Y = 29;

    @ModifyExpressionValue(method = "m_93956703",
            at = @At(value = "CONSTANT", args = "intValue=15"))
    private int polyplus$modernTitleY(int y) {
        return PolyPlusScreensConfig.getModernOptionsLayout() ? polyplus$TITLE_Y : y;
    }

    @Inject(method = "m_41805697", at = @At("RETURN"))
    private void polyplus$removeDeadSettings(CallbackInfo ci) {
        // Called before the layout check, so the shader packs button also appears in the classic
        // layout.
        polyplus$addShaderPacksButton();
        if (!PolyPlusScreensConfig.getModernOptionsLayout()) return;

        for (int id : polyplus$REMOVED_BUTTONS) {
            for (int i = 0; i < this.f_78519977.size(); i++) {
                if (this.f_78519977.get(i).f_92999450 == id) {
                    this.f_78519977.remove(i);
                    break;
                }
            }
        }


        // Move the top row up and nudge each button one pixel toward the centre
        for (C_85125467 button : this.f_78519977) {
            // Buttons at f_07021018 / 6 - 12 form the top row. For example, with f_07021018 at 240
            // that is y 28, which becomes 29, and each of those buttons is shifted one pixel
            // toward the horizontal middle.
            if (button.f_24716782 == this.f_07021018 / 6 - 12) {
                button.f_99054304 += button.f_99054304 < this.f_05230747 / 2 ? 1 : -1;
                button.f_24716782 = polyplus$TOP_ROW_Y;
            }
        }


        // Lay the remaining buttons out in a two-column grid above the footer
        int count = 0;
        for (C_85125467 button : this.f_78519977) {
            for (int id : polyplus$GRID_BUTTONS) if (button.f_92999450 == id) { count++; }
        }
        // The grid sits at y 91 unless it would hit the footer. For example, with f_07021018 at
        // 240 and 9 grid buttons, that is 5 rows and 240 - 33 - 120 = 87, so the grid starts at
        // 87.
        int gridTop = Math.min(91, this.f_07021018 - polyplus$FOOTER - 24 * ((count + 1) / 2));
        int slot = 0;
        for (int id : polyplus$GRID_BUTTONS) {
            for (C_85125467 button : this.f_78519977) {
                if (button.f_92999450 == id) {
                    // Even slots sit at f_05230747 / 2 - 154 and odd slots 158 pixels further
                    // right, with a new row every 24 pixels.
                    button.f_99054304 = this.f_05230747 / 2 - 154 + (slot % 2) * 158;
                    button.f_24716782 = gridTop + 24 * (slot / 2);
                    slot++;
                    break;
                }
            }
        }

        for (C_85125467 button : this.f_78519977) {
            if (button.f_92999450 == polyplus$DONE_BUTTON) {
                // Places Done at f_07021018 - 27, for example at 213 when f_07021018 is 240.
                button.f_24716782 = this.f_07021018 - polyplus$FOOTER + 6;
                break;
            }
        }
    }

    @Inject(method = "m_30778170", at = @At("HEAD"))
    private void polyplus$openShaderPacks(C_85125467 button, CallbackInfo ci) {
        // Reacts only to the enabled button with the id added below. Every other click falls
        // through to the original handler.
        if (button.f_92999450 != 1347179861 || !button.f_89460239) return;

        C_85740840 screen = CeraCompat.shaderPacksScreen(this);
        // A null result leaves the screen unchanged.
        if (screen != null) this.f_78495264.m_52715402(screen);
    }

    @Unique
    private void polyplus$addShaderPacksButton() {
        if (!CeraCompat.hasShaderPacks()) return;

        // This default position is used when no button with id 107 exists to take the place of.
        int x = this.f_05230747 / 2 + 5;
        int y = this.f_07021018 / 6 + 72 - 6;
        for (int i = 0; i < this.f_78519977.size(); i++) {
            C_85125467 button = this.f_78519977.get(i);
            if (button.f_92999450 == polyplus$BROADCAST_BUTTON) {
                x = button.f_99054304;
                y = button.f_24716782;
                // The button with id 107 is removed and the shader packs button takes its exact
                // position.
                this.f_78519977.remove(i);
                break;
            }
        }
        this.f_78519977.add(new C_85125467(1347179861, x, y, 150, 20,
                C_38554624.m_54126296("polyplus.options.shaderPacks")));
    }
}
