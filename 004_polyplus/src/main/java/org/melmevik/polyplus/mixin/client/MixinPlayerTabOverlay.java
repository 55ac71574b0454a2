package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Arrays;

import net.minecraft.unmapped.C_16311865;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_30593188;
import net.minecraft.unmapped.C_73166169;
import net.minecraft.unmapped.C_97147141;

import org.melmevik.polyplus.client.PolyPlusBadge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Draws a badge next to player names in the tab list.
 */
@Mixin(value = C_16311865.class, priority = 1500)
public class MixinPlayerTabOverlay {
	/** Widens the measured name so the layout makes room for the badge. */
	@WrapOperation(method = "m_35336664",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_09235706(Ljava/lang/String;)I", ordinal = 0))
	private int polyplus$tabBadgeWidth(C_23014920 instance, String text, Operation<Integer> original, @Local C_97147141 info) {
		// Adds 12 to the measured width of badged rows, so a name measuring 40 is laid out as 52.
		return original.call(instance, text) + polyplus$badgeOffset(info);
	}

	/** The badge goes where the name starts; the name is drawn to its right. */
	@WrapOperation(method = "m_35336664",
		at = {@At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_27673420(Ljava/lang/String;FFI)I", ordinal = 1),
			@At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_23014920;m_27673420(Ljava/lang/String;FFI)I", ordinal = 2)})
	private int polyplus$tabBadge(C_23014920 instance, String text, float x, float y, int colour, Operation<Integer> original, @Local C_97147141 info) {
		// The same offset is used for measuring and drawing, so the widened column and the shifted
		// name stay in step.
		int width = polyplus$badgeOffset(info);
		// Queues the unshifted x, so the badge takes the 12 pixels freed in front of the name.
		if (width != 0) polyplus$queueBadge((int) x, (int) y);
		return original.call(instance, text, x + width, y, colour);
	}

	// Queued badge positions as x, y pairs, drawn once the tab list is done.
	@Unique
	private int[] polyplus$badges = new int[32];
	@Unique
	private int polyplus$badgeCount;

	// finally so the queue is drawn and cleared even if the wrapped draw throws.
	@WrapMethod(method = "m_35336664", order = 2000)
	private void polyplus$drawBadges(int scoreSize, C_73166169 scoreboard, C_30593188 objective, Operation<Void> original) {
		// Each tab-list draw starts with an empty queue; mark then walks the pairs in the order
		// they were queued.
		int mark = polyplus$badgeCount = 0;
		try {
			original.call(scoreSize, scoreboard, objective);
		} finally {
			while (mark < polyplus$badgeCount) PolyPlusBadge.blitTab(polyplus$badges[mark * 2], polyplus$badges[mark++ * 2 + 1]);
			// Reset here as well, so an exception in the wrapped draw leaves no stale positions
			// for the next frame.
			polyplus$badgeCount = 0;
		}
	}

	@Unique
	private void polyplus$queueBadge(int x, int y) {
		// Two ints per badge: the 17th badge has index 32, which grows the array from 32 to 64.
		int index = polyplus$badgeCount++ * 2;
		if (index + 1 >= polyplus$badges.length) polyplus$badges = Arrays.copyOf(polyplus$badges, polyplus$badges.length * 2);
		polyplus$badges[index] = x;
		polyplus$badges[index + 1] = y;
	}

	@Unique
	private static int polyplus$badgeOffset(C_97147141 info) {
		// A null info or a player without a badge gives 0, leaving that row's layout exactly as
		// vanilla.
		return info != null && PolyPlusBadge.shouldBadgeTab(info) ? 12 : 0;
	}
}
