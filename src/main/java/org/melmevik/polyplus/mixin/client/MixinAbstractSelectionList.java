/*
 * Wraps calls inside AbstractSelectionList.m_60498464, each wrapper asking polyplus$modern first
 * and running the original call when it is false. In the modern case the geometry queued for the
 * three m_70070273 calls is discarded, with one flat fill replacing the first. The m_75979419
 * separator calls become pairs of one-pixel fills. The m_16182345 and m_32293131 calls run inside
 * a GL scissor box. The shadowed bound fields supply every rectangle.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_96603444;

import org.lwjgl.opengl.GL11;
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig;
import org.melmevik.polyplus.client.gui.MenuPanorama;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// When the menu backdrop is drawn, or in-game with modern menus enabled, lists replace the
// dirt background and shadows with flat translucent fills and clip their contents.
@Mixin(AbstractSelectionList.class)
public abstract class MixinAbstractSelectionList {
    /**
     * f_44335015 and f_46226834 serve as the list's top and bottom y: fills span from one to the
     * other, and the scissor height is their difference.
     */
    @Shadow
    protected int f_44335015;
    @Shadow
    protected int f_46226834;
    /**
     * f_75523779 and f_07002451 are the horizontal pair, passed as the first and third bounds of
     * each fill.
     */
    @Shadow
    protected int f_75523779;
    @Shadow
    protected int f_07002451;
    @Shadow
    @Final
    protected Minecraft f_42297045;

    /**
     * Evaluated afresh on every wrapped call, so a backdrop or config change shows on the next
     * draw; the in-game branch counts only while f_26407825 is non-null.
     */
    @Unique
    private boolean polyplus$modern() {
        return MenuPanorama.backdropDrawn()
                || (f_42297045.f_26407825 != null && PolyPlusMainMenuConfig.getModernInGameMenus());
    }

    @WrapOperation(method = "m_60498464",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_96603444;m_70070273()V", ordinal = 0))
    private void polyplus$modernListBackground(C_96603444 tesselator, Operation<Void> original) {
        if (!polyplus$modern()) {
            original.call(tesselator);
            return;
        }
        // The queued quads are dropped rather than drawn, then one fill covers the list bounds,
        // tinted with LIST_TINT over the backdrop and a fixed colour otherwise.
        polyplus$discard(tesselator);
        C_29058632.m_57734177(f_75523779, f_44335015, f_07002451, f_46226834,
                MenuPanorama.backdropDrawn() ? MenuPanorama.LIST_TINT : 0x70000000);
    }

    /**
     * The second and third m_70070273 calls are dropped in modern mode, with nothing drawn in
     * their place.
     */
    @WrapOperation(method = "m_60498464",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_96603444;m_70070273()V", ordinal = 1))
    private void polyplus$dropTopShadow(C_96603444 tesselator, Operation<Void> original) {
        if (polyplus$modern()) polyplus$discard(tesselator); else original.call(tesselator);
    }

    @WrapOperation(method = "m_60498464",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_96603444;m_70070273()V", ordinal = 2))
    private void polyplus$dropBottomShadow(C_96603444 tesselator, Operation<Void> original) {
        if (polyplus$modern()) polyplus$discard(tesselator); else original.call(tesselator);
    }

    // replaces the separator gradients with a faint light line and a darker line at the
    // list's top and bottom edges
    @WrapWithCondition(method = "m_60498464",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_76575783;m_75979419(IIII)V"))
    private boolean polyplus$modernSeparators(AbstractSelectionList list, int top, int bottom, int topAlpha, int bottomAlpha) {
        if (!polyplus$modern()) return true;
        // A top of 0 selects the upper pair. With f_44335015 = 32 the lines cover y 30–31 and
        // 31–32, just above the list; with f_46226834 = 200 the lower pair covers 200–202, just
        // below it.
        if (top == 0) {
            C_29058632.m_57734177(f_75523779, f_44335015 - 2, f_07002451, f_44335015 - 1, 0x33ffffff);
            C_29058632.m_57734177(f_75523779, f_44335015 - 1, f_07002451, f_44335015, 0xbf000000);
        } else {
            C_29058632.m_57734177(f_75523779, f_46226834, f_07002451, f_46226834 + 1, 0xbf000000);
            C_29058632.m_57734177(f_75523779, f_46226834 + 1, f_07002451, f_46226834 + 2, 0x33ffffff);
        }
        // Returning false keeps the original gradient call from running.
        return false;
    }

    // rows and the scrolled header are scissored to the list's vertical bounds
    @WrapOperation(method = "m_60498464",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_76575783;m_16182345(IIII)V"))
    private void polyplus$clipRows(AbstractSelectionList list, int x, int y, int mouseX, int mouseY, Operation<Void> original) {
        if (!polyplus$modern()) {
            original.call(list, x, y, mouseX, mouseY);
            return;
        }
        polyplus$clipped(() -> original.call(list, x, y, mouseX, mouseY));
    }

    @WrapOperation(method = "m_60498464",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_76575783;m_32293131(IILnet/minecraft/unmapped/C_96603444;)V"))
    private void polyplus$clipHeader(AbstractSelectionList list, int x, int y, C_96603444 tesselator, Operation<Void> original) {
        if (!polyplus$modern()) {
            original.call(list, x, y, tesselator);
            return;
        }
        polyplus$clipped(() -> original.call(list, x, y, tesselator));
    }

    @Unique
    private void polyplus$clipped(Runnable draw) {
        // The GUI scale converts list coordinates to framebuffer pixels for glScissor.
        int scale = new C_43718703(f_42297045).m_51467571();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor counts y from the window bottom. With f_74192110 = 720, bottom 200, top 32 and
        // scale 2, y is 320 and height 336, covering pixels 320 to 656 across the full width.
        GL11.glScissor(0, f_42297045.f_74192110 - f_46226834 * scale,
                f_42297045.f_31800787, (f_46226834 - f_44335015) * scale);
        // The finally block turns scissoring off even if drawing throws, so later rendering is not
        // clipped.
        try {
            draw.run();
        } finally {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    // throws away the geometry queued in the tesselator's buffer instead of drawing it
    @Unique
    private static void polyplus$discard(C_96603444 tesselator) {
        tesselator.m_74061400().m_21091689();
        tesselator.m_74061400().m_69412163();
    }

}
