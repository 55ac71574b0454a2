/*
 * Party UI for the lobby social screen. PartyInvitePrompt reads the current party and outgoing
 * invites from PartyRepository, passes them to partyInviteItem and draws the result through
 * OptionalIconTextButton, which chooses a TextButton overload by whether an icon is present.
 * PartySceneConsent shows a dialog only while PartyScene holds a consent prompt and sends every
 * answer back through PartyScene.answerConsent.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import org.melmevik.design.ui.components.ConfirmDialog
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene

/**
 * A single button for adding [friendId] to your party, built from [partyInviteItem] for the current
 * party and outgoing invites. Renders an empty spacer if no action applies.
 */
@Composable
fun PartyInvitePrompt(friendId: String, modifier: Modifier = Modifier, filled: Boolean = false) {
    // collectAsState subscribes to both flows, so the button recomposes whenever the party or the
    // outgoing invites change.
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // Label / action / enabled are decided in [partyInviteItem]; this just renders them as a button.
    val item = partyInviteItem(friendId, party, outgoing) ?: run {
        Spacer(Modifier)
        // Returning right after the spacer keeps the button code below from running when
        // partyInviteItem gives null.
        return
    }
    // When [filled], the icon is dropped and an enabled item renders as a primary button;
    // otherwise the item's icon is shown on a secondary button.
    OptionalIconTextButton(
        item.label, if (!filled) item.icon else null, item.onClick, modifier,
        when {
            // Both conditions are needed: with filled true and enabled false the style falls back
            // to Secondary, so a disabled item never shows as a primary button.
            filled && item.enabled -> ControlStyle.Primary
            else -> ControlStyle.Secondary
        },
        item.enabled
    )
}

/**
 * Asks the player whether to share the pending scene with the party, answering through
 * [PartyScene.answerConsent]. Renders nothing while no consent is pending.
 */
@Composable
private fun PartySceneConsent() {
    val prompt = PartyScene.consentPrompt ?: return
    // Dismissing the dialog counts as declining, because onDismiss answers false.
    ConfirmDialog(
        title = "Share this scene?",
        body = "Show your party this spot from ${prompt.label}? They'll see the blocks around it.",
        confirmLabel = "Share",
        onConfirm = { PartyScene.answerConsent(true) },
        onDismiss = { PartyScene.answerConsent(false) },
        alternateLabel = "Use a built-in scene",
    )
}

/**
 * Large [TextButton] whose leading icon is optional: with an [icon] it renders the icon variant,
 * without it the plain labelled variant, so the same parameters serve both.
 */
@Composable
private fun OptionalIconTextButton(
    text: String, icon: String?, onClick: () -> Unit, modifier: Modifier,
    style: ControlStyle, enabled: Boolean,
) {
    when (icon) {
        null -> TextButton(text, onClick, modifier, style, ControlSize.Large, enabled)
        else -> TextButton(text, icon, onClick, modifier, style, ControlSize.Large, enabled)
    }
}
