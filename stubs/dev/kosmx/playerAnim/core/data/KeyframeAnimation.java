// Stand-in for playerAnimator's keyframe animation, the emotes the Emotecraft mod plays (another mod's
// library, not served): an emote's extra data (its name, as a text component's JSON). It holds no
// keyframes, as the stand-in animates nothing.
package dev.kosmx.playerAnim.core.data;

import java.util.Map;

public class KeyframeAnimation {
    public final Map<String, Object> extraData;

    public KeyframeAnimation(Map<String, Object> extraData) {
        this.extraData = extraData;
    }
}
