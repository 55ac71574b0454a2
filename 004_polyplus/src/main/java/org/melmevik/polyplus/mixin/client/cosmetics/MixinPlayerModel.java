/*
 * Gives each C_82280655 a lazily built extra part that serves as the root for emote poses, and
 * records the pivots of seven shadowed parts the first time m_42818616 runs. After
 * polyplus$markPosed is called, the head of the next m_42818616 call resets those seven parts and
 * the root, then clears the flag. When m_42818616 returns, three hooks run: pause-avatar
 * breathing, the Herobrine tilt, and ModelPoseApplicator. Only f_82157217 and f_30250628 receive
 * the tilt.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_82280655;
import net.minecraft.unmapped.C_94760802;

import org.melmevik.polyplus.client.cosmetics.access.PlayerModelRootAccess;
import org.melmevik.polyplus.client.emotes.playback.ModelPoseApplicator;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.melmevik.polyplus.client.lobby.LobbyHerobrine;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns an extra root pivot for emote poses and restores the posed parts to their bind pivots.
 */
@Mixin(C_82280655.class)
public abstract class MixinPlayerModel implements PlayerModelRootAccess {
    @Shadow public C_94760802 f_82157217;
    @Shadow public C_94760802 f_30250628;
    @Shadow public C_94760802 f_07735729;
    @Shadow public C_94760802 f_05228680;
    @Shadow public C_94760802 f_24290848;
    @Shadow public C_94760802 f_61082756;
    @Shadow public C_94760802 f_06162269;

    @Unique private C_94760802 polyplus$root;
    /**
     * Three floats per part, in polyplus$parts() order; null until the first m_42818616 call.
     */
    @Unique private float[] polyplus$pivots;
    /**
     * Set by polyplus$markPosed and consumed by the next m_42818616 head.
     */
    @Unique private boolean polyplus$posed;
    // Tracked so a previous tilt is cleared once the tilt drops back to zero.
    @Unique private boolean polyplus$tilted;

    @Unique
    private C_94760802[] polyplus$parts() {
        // A new array is built on each call. Index i maps to entries i*3 through i*3+2 of
        // polyplus$pivots, so reordering these parts would desync the stored pivots.
        return new C_94760802[]{
                f_82157217, f_30250628, f_07735729, f_05228680, f_24290848, f_61082756, f_06162269
        };
    }

    @Override
    public C_94760802 polyplus$root() {
        if (polyplus$root == null) {
            C_82280655 model = (C_82280655) (Object) this;
            polyplus$root = new C_94760802(model);
            // Not a rendered child: keep it out of the model's part list.
            model.f_00516604.remove(polyplus$root);
        }
        return polyplus$root;
    }

    @Override
    public void polyplus$resetPart(C_94760802 part) {
        C_94760802[] parts = polyplus$parts();
        for (int i = 0; i < parts.length; i++) {
            // Parts are matched by identity. Any part that is neither one of the seven nor the
            // root is left untouched. This relies on polyplus$pivots having been filled by an
            // earlier m_42818616 call.
            if (parts[i] == part) {
                // For example, the third part (i=2) reads pivots[6], [7] and [8].
                part.f_79022849 = polyplus$pivots[i * 3];
                part.f_84162593 = polyplus$pivots[i * 3 + 1];
                part.f_99846060 = polyplus$pivots[i * 3 + 2];
                part.f_52640217 = 0f;
                part.f_79014262 = 0f;
                part.f_15806199 = 0f;
                return;
            }
        }
        if (part == polyplus$root) {
            // The root has no recorded pivot, so all six of its fields go to zero.
            part.f_99846060 = 0f;
            part.f_84162593 = 0f;
            part.f_79022849 = 0f;
            part.f_52640217 = 0f;
            part.f_79014262 = 0f;
            part.f_15806199 = 0f;
        }
    }

    @Override
    public void polyplus$markPosed() {
        // This only sets a flag; the reset itself waits for the head of the next m_42818616 call.
        this.polyplus$posed = true;
    }

    /** Lets the pause-screen avatar adjust the pose. */
    @Inject(method = "m_42818616", at = @At("RETURN"))
    private void polyplus$breathePauseAvatar(float walkAnimationProgress, float walkAnimationSpeed,
                                             float bob, float yaw, float pitch, float scale,
                                             C_42232651 entity, CallbackInfo ci) {
        PauseAvatar.breathe((C_82280655) (Object) this, entity);
    }

    /** Records the bind pivots once and resets parts left posed by an emote. */
    @Inject(method = "m_42818616", at = @At("HEAD"))
    private void polyplus$resetEmotePose(float walkAnimationProgress, float walkAnimationSpeed, float bob,
                                         float yaw, float pitch, float scale, C_42232651 entity, CallbackInfo ci) {
        C_94760802[] parts = polyplus$parts();
        // Captured on the first call only; these values become what every later reset returns the
        // parts to.
        if (polyplus$pivots == null) {
            polyplus$pivots = new float[parts.length * 3];
            for (int i = 0; i < parts.length; i++) {
                polyplus$pivots[i * 3] = parts[i].f_79022849;
                polyplus$pivots[i * 3 + 1] = parts[i].f_84162593;
                polyplus$pivots[i * 3 + 2] = parts[i].f_99846060;
            }
        }
        // Frames with no marked pose keep whatever values the parts already hold.
        if (!polyplus$posed) return;
        polyplus$posed = false;

        for (C_94760802 part : parts) {
            polyplus$resetPart(part);
        }
        // This creates the root if nothing has requested it yet.
        polyplus$resetPart(polyplus$root());
    }

    /** Applies the lobby Herobrine tilt to two of the model's parts. */
    @Inject(method = "m_42818616", at = @At("RETURN"))
    private void polyplus$tiltHerobrine(float walkAnimationProgress, float walkAnimationSpeed, float bob,
                                        float yaw, float pitch, float scale, C_42232651 entity, CallbackInfo ci) {
        // A null entity counts as zero tilt.
        float tilt = entity == null ? 0f : LobbyHerobrine.tilt(entity.m_27036738());
        // Example: tilt 0.3 writes 0.3 and sets the flag. A following 0 writes 0 once and clears
        // the flag. Later 0 frames return here without touching the parts.
        if (tilt == 0f && !polyplus$tilted) return;
        polyplus$tilted = tilt != 0f;

        this.f_82157217.f_52640217 = tilt;
        this.f_30250628.f_52640217 = tilt;
    }

    @Inject(method = "m_42818616", at = @At("RETURN"))
    private void polyplus$applyEmote(float walkAnimationProgress, float walkAnimationSpeed, float bob,
                                     float yaw, float pitch, float scale, C_42232651 entity, CallbackInfo ci) {
        // Runs after m_42818616 has finished, so ModelPoseApplicator works on this frame's pose.
        // It receives walkAnimationSpeed and bob from the call.
        ModelPoseApplicator.afterSetupAnimation((C_82280655) (Object) this, entity, walkAnimationSpeed, bob);
    }

}
