/*
 * Keeps colour emoji glyphs untinted when the text batcher lays out text. Before each glyph lookup
 * the codepoint is classed as colour or not; the visibility check then hides that glyph's shadow
 * pass and marks its main pass for untinting. While marked, the red, green and blue passed to each
 * vertex become 1.0, and alpha is left as given. Decorations clear the mark so they keep the text
 * colour. The hooks share the two fields, so they depend on layout calling them in this order for
 * each glyph.
 */
package org.melmevik.polyplus.mixin.compat.argentum;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import org.melmevik.polyplus.client.emoji.EmojiFont;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "dev.rdh.argentum.impl.render.gui.TextBatcher", remap = false)
public abstract class MixinTextBatcher {
    @Unique
    private boolean polyplus$colorGlyph;

    @Unique
    private boolean polyplus$untint;

    @ModifyArg(
            method = "layout",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/rdh/argentum/impl/render/gui/font/FontSet;glyph(IZ)Ldev/rdh/argentum/impl/render/gui/font/Glyph;"
            ),
            index = 0,
            require = 0
    )
    private int polyplus$trackGlyph(int codepoint) {
        // The range check keeps the char cast exact; without it 0x1F600 would be cut to 0xF600 and
        // looked up wrongly.
        this.polyplus$colorGlyph = codepoint <= 0xFFFF
                && (codepoint == 0xE000 || EmojiFont.legacyIndex((char) codepoint) >= 0);
        // Cleared for every glyph so the mark from the previous glyph never carries over.
        this.polyplus$untint = false;
        return codepoint;
    }

    @ModifyExpressionValue(
            method = "layout",
            at = @At(value = "INVOKE", target = "Ldev/rdh/argentum/impl/render/gui/font/Glyph;visible()Z"),
            require = 0
    )
    private boolean polyplus$skipShadow(boolean visible, @Local(argsOnly = true, ordinal = 0) boolean shadow) {
        if (!this.polyplus$colorGlyph) {
            return visible;
        }
        // shadow is layout's first boolean argument; only the main pass of a colour glyph is
        // untinted, and its shadow is reported invisible.
        this.polyplus$untint = !shadow;
        return visible && !shadow;
    }

    @ModifyArg(
            method = "layout",
            at = @At(value = "INVOKE", target = "Ldev/rdh/argentum/impl/render/gui/TextBatcher;decoration"),
            index = 0,
            require = 0
    )
    private float polyplus$tintDecoration(float x) {
        // Runs before each decoration call, so underline and strike vertices keep the original
        // tint.
        this.polyplus$untint = false;
        return x;
    }

    @ModifyArg(
            method = "vertex",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_93396801;m_01677209(FFFF)Lnet/minecraft/unmapped/C_93396801;",
                    remap = true
            ),
            index = 0,
            require = 0
    )
    private float polyplus$red(float red) {
        // The same flag drives the green and blue hooks below, so all three channels switch
        // together.
        return this.polyplus$untint ? 1.0f : red;
    }

    @ModifyArg(
            method = "vertex",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_93396801;m_01677209(FFFF)Lnet/minecraft/unmapped/C_93396801;",
                    remap = true
            ),
            index = 1,
            require = 0
    )
    private float polyplus$green(float green) {
        return this.polyplus$untint ? 1.0f : green;
    }

    @ModifyArg(
            method = "vertex",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_93396801;m_01677209(FFFF)Lnet/minecraft/unmapped/C_93396801;",
                    remap = true
            ),
            index = 2,
            require = 0
    )
    private float polyplus$blue(float blue) {
        return this.polyplus$untint ? 1.0f : blue;
    }
}
