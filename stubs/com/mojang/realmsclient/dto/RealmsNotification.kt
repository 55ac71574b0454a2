// Stand-in for the Realms client's notifications (host library, not rebuilt): a notice with a link
// to visit, or a popup, each with its id and seen/dismissable flags.
package com.mojang.realmsclient.dto

import java.net.URI
import java.util.UUID
import java.util.function.Consumer
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

abstract class RealmsNotification(private val uuid: UUID, private val dismissable: Boolean, private val seen: Boolean) {
    fun uuid(): UUID = uuid

    fun dismissable(): Boolean = dismissable

    fun seen(): Boolean = seen

    /** Intermediary names of [uuid], [seen] and [dismissable]. */
    fun method_49578(): UUID = uuid()
    fun method_49574(): Boolean = seen()
    fun method_49577(): Boolean = dismissable()

    /** A notice pointing at a page: its text and the label of the button that opens [url]. */
    class VisitUrl(uuid: UUID, dismissable: Boolean, seen: Boolean, private val url: URI, private val message: Component, private val buttonText: Component) :
        RealmsNotification(uuid, dismissable, seen) {
        fun getMessage(): Component = message

        /** A button labelled with the notice's button text that opens the link after asking. */
        fun buildOpenLinkButton(parent: Screen): Button =
            Button.builder(buttonText) { net.minecraft.client.gui.screens.ConfirmLinkScreen.confirmLinkNow(parent, url.toString()) }.build()

        /** Intermediary names of [getMessage] and [buildOpenLinkButton]. */
        fun method_49581(): Component = getMessage()
        fun method_49580(parent: Screen): Button = buildOpenLinkButton(parent)
    }

    /** A popup: its title and text, shown as a screen whose "dismiss" answer dismisses it. */
    class InfoPopup(uuid: UUID, dismissable: Boolean, seen: Boolean, private val title: Component, private val text: Component) :
        RealmsNotification(uuid, dismissable, seen) {
        fun buildScreen(parent: Screen, dismiss: Consumer<UUID>): Screen? =
            ConfirmScreen({ accepted ->
                if (accepted && dismissable()) dismiss.accept(uuid())
                net.minecraft.client.Minecraft.getInstance().setScreen(parent)
            }, title, text)

        /** Intermediary name of [buildScreen]. */
        fun method_54109(parent: Screen, dismiss: Consumer<UUID>): Screen? = buildScreen(parent, dismiss)
    }
}
