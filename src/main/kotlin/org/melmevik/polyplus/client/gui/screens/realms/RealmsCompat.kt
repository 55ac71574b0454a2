/*
 * Wraps the Realms screens, records and client calls the panel needs behind one small function
 * each. Most functions construct a screen or read a field. renew is the one multi-step flow: it
 * builds a link from the server and the current session, shows a confirm prompt, and opens the
 * link only if the player accepts. renew, initVanilla and several screens read the running client
 * through its static instance accessor.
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
import net.minecraft.class_8205
import net.minecraft.class_8216
import net.minecraft.class_8656
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.RealmsVisitUrlAccessor

/**
 * The Realms screens, records and client calls this panel uses, kept behind
 * one definition each.
 */
object RealmsCompat {

    /** The IO pool this panel's fetches run on. */
    val ioPool: Executor get() = class_156.method_55473()

    /** Switch for the join-with-code flow; off. */
    const val JOIN_WITH_CODE: Boolean = false

    fun client(): class_4341 = class_4341.method_44616()

    /** The visit url of a notice, read through the accessor. */
    fun noticeLink(notice: class_8205): java.net.URI =
        (notice as RealmsVisitUrlAccessor).`polyplus$url`()

    /** Asks before opening the link. */
    fun confirmLink(parent: class_437, link: String) {
        class_407.method_49623(parent, link)
    }

    fun renew(server: class_4877, back: class_437) {
        // The profile comes from the running client's session, so the link is built for whoever is
        // logged in now.
        val profile = class_310.method_1551().method_1548().method_44717()
        val link = class_8216.method_49720(server.field_22600, profile, server.field_22609)
        // The callback returns to back whether or not the player accepted, so declining also
        // leaves the prompt.
        ClientPlatform.setScreen(class_407({ accepted ->
            if (accepted) openUri(link)
            ClientPlatform.setScreen(back)
        }, link, true))
    }

    private fun openUri(link: String) {
        class_156.method_668().method_670(link)
    }

    fun configureScreen(vanilla: class_4325, server: class_4877): class_437 =
        class_4388(vanilla, server.field_22599)

    /**
     * One config screen instance is passed twice, along with the server; each call builds a fresh
     * one.
     */
    fun inviteScreen(vanilla: class_4325, server: class_4877): class_437 {
        val config = class_4388(vanilla, server.field_22599)
        return class_4395(config, config, server)
    }

    fun createRealmScreen(vanilla: class_4325, server: class_4877): class_437 =
        class_4390(vanilla, server)

    /**
     * The joinWithCode callback is ignored; only parent and trial reach the screen.
     */
    fun buyScreen(parent: class_437, trial: Boolean, @Suppress("UNUSED_PARAMETER") joinWithCode: () -> Unit): class_437 =
        class_8656(parent, trial)

    /**
     * Always returns null, so callers must cope with having no screen to show.
     */
    fun joinWithCodeScreen(@Suppress("UNUSED_PARAMETER") parent: class_437, @Suppress("UNUSED_PARAMETER") done: () -> Unit): class_437? =
        null

    /** A ping result built in memory. */
    fun pingResult(regions: List<class_4886>, realms: List<Long>): class_4873 =
        class_4873().also {
            it.field_22588 = regions
            it.field_22589 = realms
        }

    /** Initialises a vanilla screen at the given size. */
    fun initVanilla(screen: class_437, width: Int, height: Int) {
        screen.method_25423(class_310.method_1551(), width, height)
    }

    /**
     * A null invite list from the response becomes an empty list.
     */
    fun invites(client: class_4341): List<class_4871> =
        client.method_21030().field_22586 ?: emptyList()
}
