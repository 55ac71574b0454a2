package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.melmevik.polyplus.client.PolyPlusScreensConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An alternative layout for the vanilla 1.8.9 options menu: some buttons removed, the rest
 * rearranged into a grid and Done moved into the footer. See
 * {@link PolyPlusScreensConfig#getModernOptionsLayout()}.
 */
@Mixin(OptionsScreen.class)
public abstract class MixinOptionsScreen extends Screen {

    /**
     * Only the first button carrying each id is removed.
     */
    @Unique
    private static final int[] polyplus$REMOVED_BUTTONS = {107, 104};
    /**
     * Grid slots follow this order; ids with no button are skipped without leaving a gap.
     */
    @Unique
    private static final int[] polyplus$GRID_BUTTONS = {110, 106, 101, 100, 102, 103, 105, 8675309};
    @Unique
    private static final int polyplus$DONE_BUTTON = 200; // vanilla's Done button id
    @Unique
    private static final int polyplus$HEADER = 61;
    @Unique
    private static final int polyplus$FOOTER = 33; // footer band height
    @Unique
    private static final int polyplus$TITLE_Y = 12;
    @Unique
    private static final int polyplus$TOP_ROW_Y = 29;

    /**
     * With the modern layout on, every literal 15 in m_93956703 becomes TITLE_Y.
     */
    @ModifyExpressionValue(method = "m_93956703", at = @At(value = "CONSTANT", args = "intValue=15")) // title y
    private int polyplus$modernTitleY(int original) {
        return PolyPlusScreensConfig.getModernOptionsLayout() ? polyplus$TITLE_Y : original;
    }

    @Inject(method = "m_41805697", at = @At("RETURN")) // initGui
    private void polyplus$removeDeadSettings(CallbackInfo ci) {
        // With the layout off, vanilla's buttons stay exactly as built.
        if (!PolyPlusScreensConfig.getModernOptionsLayout()) return;

        // Drop the buttons listed in REMOVED_BUTTONS.
        for (int id : polyplus$REMOVED_BUTTONS) {
            for (int i = 0; i < this.f_78519977.size(); i++) {
                if (this.f_78519977.get(i).f_92999450 == id) {
                    this.f_78519977.remove(i);
                    break;
                }
            }
        }
        // The top row moves up to TOP_ROW_Y, each button nudged one pixel toward the center.
        for (Button button : this.f_78519977) {
            // Only buttons at vanilla's exact top-row y are moved.
            if (button.f_24716782 == this.f_07021018 / 6 - 12) {
                button.f_99054304 += (button.f_99054304 < this.f_05230747 / 2 ? 1 : -1);
                button.f_24716782 = polyplus$TOP_ROW_Y;
            }
        }

        // Lay the grid buttons out two per row, ending above the footer (starting no lower than y=91).
        int gridEntries = 0;
        for (Button button : this.f_78519977) {
            for (int id : polyplus$GRID_BUTTONS) if (button.f_92999450 == id) gridEntries++;
        }
        // Rounds up: 7 entries need 4 rows.
        final int rows = (gridEntries + 1) / 2;
        // With 8 buttons (4 rows): height 240 gives min(91, 111) = 91; height 200 gives 71, so the
        // grid moves up to end at the footer.
        final int top = Math.min(91, this.f_07021018 - polyplus$FOOTER - 24 * rows);
        int position = 0;
        for (int id : polyplus$GRID_BUTTONS) {
            for (Button button : this.f_78519977) {
                if (button.f_92999450 != id) continue;
                // Left column at width/2-154, right column 158 px further at width/2+4.
                button.f_99054304 = this.f_05230747 / 2 - 154 + position % 2 * 158;
                button.f_24716782 = top + 24 * (position / 2);
                position++;
                break;
            }
        }

        // Done moves into the footer band.
        for (Button button : this.f_78519977) {
            if (button.f_92999450 != polyplus$DONE_BUTTON) continue;
            // 6 px into the footer band: height 240 puts Done at y 213.
            button.f_24716782 = this.f_07021018 - polyplus$FOOTER + 6;
            break;
        }
    }

}
