/*
 * Shows the panel that asks the player to turn on online services, and offers a helper that seeds
 * a consent flag from PrivacyConsent. ConsentStep loads the legal documents in an effect keyed on
 * a retry counter. Its state (document, failed, agreed) picks the status line and whether the main
 * button reads Retry, Loading... or Agree. Agree records the loaded document's versions through
 * PrivacyEnforcement before calling onAccepted.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.ToggleRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.socialSurface
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.legal.LegalDocument
import org.melmevik.polyplus.client.legal.LegalDocuments
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

internal val consentWidth = 440.dp

@Composable
internal fun rememberOnlineConsent(): MutableState<Boolean> = remember {
    // The remember has no keys, so PrivacyConsent is read only on first composition; later changes
    // there reach this state only if the caller writes it.
    mutableStateOf(PrivacyConsent.allowsOnlineServices())
}

/**
 * Consent ask for turning on online services: loads the current legal documents, lets the player
 * open the terms and privacy policy, and records acceptance of their versions on "Agree".
 * Declining only invokes [onDismiss].
 */
@Composable
@UiComposable
internal fun ConsentStep(
    reason: String,
    modifier: Modifier,
    onDismiss: () -> Unit,
    onAccepted: () -> Unit,
) {
    val theme = OneConfigTheme.current
    // Stays null until a load succeeds and is never reset afterwards, so a later retry cannot
    // clear an already loaded document.
    var document by remember { mutableStateOf<LegalDocument?>(null) }
    var agreed by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Bumping this counter changes the LaunchedEffect key, which cancels any running load and
    // starts a new one.
    var attempt by remember { mutableIntStateOf(0) }

    LaunchedEffect(attempt) {
        // Cleared first so that during a retry the panel shows the loading text and a disabled
        // button rather than the old error and Retry.
        failed = false
        LegalDocuments.load()
            .onSuccess { document = it }
            .onFailure { failed = true }
    }

    Column(
        modifier = modifier.socialSurface().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PanelTitle("Turn on online services")
        Text(reason, color = theme.mutedText, style = theme.typography.body)
        Text(
            "Declining keeps crash reporting and all online features off.",
            color = theme.mutedText,
            style = theme.typography.small,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Links open browser-side and never change the consent state.
            TextButton("Terms of Service", {
                // Before the document loads, or after a failed load, the links fall back to fixed
                // addresses so they still open something.
                ClientPlatform.openUri(
                    document?.resolvedTermsUrl ?: "https://vendor.example/legal/terms",
                )
            }, Modifier.weight(1f), size = ControlSize.Large)
            TextButton("Privacy Policy", {
                ClientPlatform.openUri(
                    document?.resolvedPrivacyUrl ?: "https://vendor.example/legal/privacy",
                )
            }, Modifier.weight(1f), size = ControlSize.Large)
        }

        // The checkbox is independent of loading; ticking it alone does not enable Agree, which
        // also needs a loaded document.
        ToggleRow(
            label = "I agree to both",
            checked = agreed,
            onCheckedChange = { agreed = it },
        )

        val loaded = document
        // No status line once a document is present; before that, failed chooses between the error
        // text and the loading text.
        if (loaded == null) {
            if (failed) {
                Text(
                    "Couldn't load the current terms. Check your connection and try again.",
                    color = socialDangerText,
                    style = theme.typography.small,
                )
            } else {
                Text(
                    "Loading the current terms...",
                    color = theme.mutedText,
                    style = theme.typography.small,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton("Not now", onDismiss, Modifier.weight(1f), size = ControlSize.Large)
            // Three cases: no document and failed gives Retry; no document and not failed gives a
            // disabled "Loading..."; a loaded document gives "Agree", enabled only when agreed is
            // true.
            if (loaded == null && failed) {
                TextButton(
                    "Retry",
                    { attempt += 1 },
                    Modifier.weight(1f),
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                )
            } else {
                TextButton(
                    if (loaded == null) "Loading..." else "Agree",
                    {
                        // Reads the current state again instead of the captured value; without a
                        // document the click does nothing, although enabled already blocks that
                        // case.
                        document?.let { current ->
                            PrivacyEnforcement.acceptDocuments(
                                current.version,
                                current.resolvedPrivacyVersion,
                            )
                            // Called only after acceptDocuments returns, so the caller moves on
                            // once the accepted terms and privacy versions have been passed on.
                            onAccepted()
                        }
                    },
                    Modifier.weight(1f),
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                    enabled = agreed && loaded != null,
                )
            }
        }
    }
}
