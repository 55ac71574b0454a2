package org.melmevik.polyplus.client.gui.screens.realms

import java.util.concurrent.Executor

import net.minecraft.class_156
import net.minecraft.class_310
import net.minecraft.class_407
import net.minecraft.class_4325
import net.minecraft.class_4341
import net.minecraft.class_437
import net.minecraft.class_4388
import net.minecraft.class_4390
import net.minecraft.class_4395
import net.minecraft.class_4871
import net.minecraft.class_4873
import net.minecraft.class_4877
import net.minecraft.class_4886
import net.minecraft.class_8204
import net.minecraft.class_8216
import net.minecraft.class_8656

import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.RealmsVisitUrlAccessor

/**
 * Call shims for the vanilla Realms classes and screens used by the Realms GUI.
 */
object RealmsCompat {

	/**
	 * Stays false because joinWithCodeScreen always returns null here.
	 */
	const val JOIN_WITH_CODE = false

	fun getIoPool(): Executor =
		class_156.method_55473()

	fun client(): class_4341 =
		class_4341.method_44616()

	/** Reads the URL of a notice's "visit" link through the accessor mixin. */
	fun noticeLink(notice: class_8204.class_8205): String =
		(notice as RealmsVisitUrlAccessor).`polyplus$url`()

	fun confirmLink(parent: class_437, link: String) {
		class_407.method_49623(parent, link)
	}

	/** Asks before opening the renewal page in the browser, then returns to [back]. */
	fun renew(server: class_4877, back: class_437) {
		val profile = class_310.method_1551().method_1548().method_44717()
		val url = class_8216.method_49720(server.field_22600, profile, server.field_22609)
		// The callback sets [back] whether or not the link was accepted, so declining also leaves
		// the confirm screen.
		ClientPlatform.setScreen(class_407({ accepted ->
			if (accepted) openUri(url)
			ClientPlatform.setScreen(back)
		}, url, true))
	}

	private fun openUri(link: String) {
		class_156.method_668().method_670(link)
	}

	fun configureScreen(vanilla: class_4325, server: class_4877): class_437 =
		class_4388(vanilla, server.field_22599)

	/** The invite screen is opened on top of a configure screen, which also serves as its parent. */
	fun inviteScreen(vanilla: class_4325, server: class_4877): class_437 {
		val configure = class_4388(vanilla, server.field_22599)
		return class_4395(configure, configure, server)
	}

	fun createRealmScreen(vanilla: class_4325, server: class_4877): class_437 =
		class_4390(vanilla, server, server.method_54367())

	fun buyScreen(parent: class_437, trial: Boolean, joinWithCode: () -> Unit): class_437 =
		class_8656(parent, trial)

	/** There is no join-with-code screen; see [JOIN_WITH_CODE]. */
	fun joinWithCodeScreen(parent: class_437, done: () -> Unit): class_437? =
		null

	/**
	 * The fields are set after construction, so the result holds the two lists exactly as passed
	 * in.
	 */
	fun pingResult(regions: List<class_4886>, realms: List<Long>): class_4873 =
		class_4873().also { it.field_22588 = regions; it.field_22589 = realms }

	/**
	 * The screen is initialised against the running client instance, with width and height passed
	 * through unchanged.
	 */
	fun initVanilla(screen: class_437, width: Int, height: Int) =
		screen.method_25423(class_310.method_1551(), width, height)

	/**
	 * A null invite list in the response becomes an empty list, so callers never receive null.
	 */
	fun invites(client: class_4341): List<class_4871> =
		client.method_21030().field_22586 ?: emptyList()
}
