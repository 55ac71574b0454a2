/*
 * Puts the join terrain card in place of the loading screen for loads whose reason is OTHER.
 * Construction claims a card from TerrainCard. Each render pass asks TerrainCard.draw to paint it;
 * when that returns true, it narrates at most every 2 seconds and cancels vanilla's rendering.
 * Closing clears and releases the claim, and while the main menu replacement is enabled the OTHER
 * background becomes one flat fill.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelLoadingScreen.class)
public abstract class MixinLevelLoadingScreen extends Screen {
    protected MixinLevelLoadingScreen(Component title) {
        super(title);
    }

    @Shadow
    private LevelLoadingScreen.Reason reason;

    @Unique
    private TerrainCard.Claim polyplus$card;

    @Shadow
    private LevelLoadTracker loadTracker;

    @Shadow
    private float smoothedProgress;

    @Shadow
    private long lastNarration;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$claimCard(LevelLoadTracker tracker, LevelLoadingScreen.Reason kind, CallbackInfo ci) {
        // A claim is taken for every reason; the flag only tells TerrainCard whether this is an
        // OTHER load.
        polyplus$card = TerrainCard.claim(kind == LevelLoadingScreen.Reason.OTHER);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void polyplus$drawCard(GuiGraphicsExtractor guiGraphics, int i, int j, float f, CallbackInfo ci) {
        // Read once into a local so the null check and the draw use the same claim.
        TerrainCard.Claim card = polyplus$card;
        // Only the OTHER reason gets the card; every other screen keeps vanilla's rendering.
        if (card == null || reason != LevelLoadingScreen.Reason.OTHER) {
            return;
        }
        // Progress goes in as -1 when the tracker has none yet; if draw returns false, vanilla's
        // rendering runs for this frame instead.
        if (TerrainCard.draw(guiGraphics, card, loadTracker.hasProgress() ? smoothedProgress : -1F)) {
            // Narrate the card at most every 2 seconds while it is drawn.
            long millis = Util.getMillis();
            if (millis - lastNarration > 2000L) {
                lastNarration = millis;
                ((Screen) (Object) this).triggerImmediateNarration(true);
            }
            ci.cancel();
        }
    }

    @Inject(method = "onClose", at = @At("HEAD"))
    private void polyplus$releaseCard(CallbackInfo ci) {
        // Cleared before release so a render after closing falls back to vanilla.
        this.polyplus$card = null;
        TerrainCard.release();
    }

    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void polyplus$darkJoinBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta, CallbackInfo ci) {
        if (MainMenuReplacement.enabled() && this.reason == LevelLoadingScreen.Reason.OTHER) {
            Screen screen = (Screen) (Object) this;
            graphics.fill(0, 0, screen.width, screen.height, 0xFF0B1013);
            ci.cancel();
        }
    }
}
