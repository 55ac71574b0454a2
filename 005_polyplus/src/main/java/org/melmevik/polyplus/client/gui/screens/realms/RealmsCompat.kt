/*
 * Gives the Realms screens one place to reach the Minecraft client classes they need: invites,
 * notice links, the IO executor, screen construction and ping results. Most functions hand their
 * arguments straight to one client call and keep no state. renew builds a link from the server's
 * fields and the current profile, shows a confirmation screen, and then returns to the given
 * screen. The screen builders take the parent screen and the server and return a screen ready to
 * show.
 */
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
 * Wraps the Minecraft Realms APIs used by the Realms screens.
 *
 * JOIN_WITH_CODE is false: [joinWithCodeScreen] has no screen to open and returns null.
 */
internal object RealmsCompat {
    /**
     * Being const, it is a compile-time constant that callers can test to hide the join-by-code
     * option.
     */
    const val JOIN_WITH_CODE = false

    fun client(): class_4341 = class_4341.method_44616()

    /** Pending Realms invites, possibly empty. */
    fun invites(client: class_4341): List<class_4871> =
        client.method_21030().`field_22586` ?: emptyList()

    fun noticeLink(notice: class_8204.class_8205): String =
        (notice as RealmsVisitUrlAccessor).`polyplus$url`()

    fun confirmLink(parent: class_437, link: String) {
        class_407.method_49623(parent, link)
    }

    fun getIoPool(): Executor = class_156.method_55473()

    /** Asks for confirmation, then opens the renewal link for [server] and returns to [back]. */
    fun renew(server: class_4877, back: class_437) {
        val profile = class_310.method_1551().method_1548().method_44717()
        val link = class_8216.method_49720(server.`field_22600`, profile, server.`field_22609`)
        ClientPlatform.setScreen(class_407(
            { if (it) ClientPlatform.openUri(link!!); ClientPlatform.setScreen(back) },
            link,
            true,
        ))
    }

    fun configureScreen(vanilla: class_4325, server: class_4877): class_437 =
        class_4388(vanilla, server.`field_22599`)

    fun inviteScreen(vanilla: class_4325, server: class_4877): class_437 =
        class_4395(class_4388(vanilla, server.`field_22599`), server)

    fun createRealmScreen(vanilla: class_4325, server: class_4877): class_437 =
        class_4390(vanilla, server, server.method_54367())

    /** [joinWithCode] is not used by this screen. */
    fun buyScreen(parent: class_437, trial: Boolean, joinWithCode: () -> Unit): class_437 =
        class_8656(parent, trial)

    /** Always null; see [JOIN_WITH_CODE]. */
    fun joinWithCodeScreen(parent: class_437, done: () -> Unit): class_437? = null

    fun pingResult(regions: List<class_4886>, realms: List<Long>): class_4873 =
        class_4873().also { it.`field_22588` = regions; it.`field_22589` = realms }

    fun initVanilla(screen: class_437, width: Int, height: Int) {
        screen.method_25423(class_310.method_1551(), width, height)
    }
}
