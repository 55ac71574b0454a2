/*
 * Builds the consent panel that must be passed before online services run. ConsentStep loads the
 * current legal document in a LaunchedEffect keyed on a retry counter. Its status text and
 * right-hand button switch between three states: loading, failed, and loaded. Agreeing needs both
 * the toggle ticked and a loaded document. The click passes that document's versions to
 * PrivacyEnforcement and then calls onAccepted. rememberOnlineConsent seeds a remembered state
 * from PrivacyConsent, and ConsentWidth is a shared width value.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.ToggleRow
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbysocial.socialSurface
import org.melmevik.polyplus.client.legal.LegalDocument
import org.melmevik.polyplus.client.legal.LegalDocuments
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.privacy.PrivacyConsent

val ConsentWidth = 440.dp

/**
 * Because remember has no keys, allowsOnlineServices is read only when this first enters
 * composition. Later consent changes show up only if the caller writes to the returned state.
 */
@Composable
internal fun rememberOnlineConsent() =
    remember { mutableStateOf(PrivacyConsent.allowsOnlineServices()) }

/**
 * The gate shown before online features run. The only way past is ticking the
 * checkbox after the current Terms and Privacy Policy have loaded (see
 * [LegalDocuments]). Declining is choosing offline.
 */
@Composable
internal fun ConsentStep(reason: String, modifier: Modifier, onDismiss: () -> Unit, onAccepted: () -> Unit) {
    // Stays null until a load succeeds, and is the only signal that the document is ready.
    var doc by remember { mutableStateOf<LegalDocument?>(null) }
    var agreed by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Serves only as the LaunchedEffect key. Incrementing it from Retry restarts the load with a
    // fresh coroutine.
    var attempt by remember { mutableIntStateOf(0) }
    // Re-runs whenever Retry bumps the attempt counter.
    LaunchedEffect(attempt) {
        // Clearing the flag first makes a retry show the loading message and disabled button
        // instead of the previous error.
        failed = false
        LegalDocuments.load().onSuccess { doc = it }.onFailure { failed = true }
    }
    Column(
        modifier = modifier.socialSurface().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PanelTitle("Turn on online services")
        SocialText(reason, 14.sp, color = mutedText)
        SocialText(
            "Declining keeps crash reporting and all online features off.",
            12.sp,
            color = mutedText,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both links work before the document loads, opening a fixed fallback address while
            // doc is null.
            TextButton(
                "Terms of Service",
                Modifier
                    .weight(1f)
                    .height(38.dp),
            ) { ClientPlatform.openUri(doc?.resolvedTermsUrl ?: "https://vendor.example/legal/terms") }
            TextButton(
                "Privacy Policy",
                Modifier
                    .weight(1f)
                    .height(38.dp),
            ) { ClientPlatform.openUri(doc?.resolvedPrivacyUrl ?: "https://vendor.example/legal/privacy") }
        }

        // The toggle can be ticked at any time, even before loading finishes. It enables Agree
        // only together with a loaded doc.
        ToggleRow(
            "I agree to both",
            agreed,
            Modifier,
        ) { agreed = !agreed }
        when {
            // Once the document is loaded, no status line is drawn here.
            doc != null -> Unit
            failed ->
                SocialText(
                    "Couldn't load the current terms. Check your connection and try again.",
                    12.sp,
                    color = socialDangerText,
                )
            else -> SocialText("Loading the current terms...", 12.sp, color = mutedText)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton("Not now", Modifier.weight(1f).height(38.dp), onDismiss)
            // Retry appears only when loading failed and no document exists. While loading is
            // still pending, the disabled Loading button is shown instead.
            if (doc == null && failed) {
                TextButton(
                    "Retry",
                    Modifier.weight(1f).height(38.dp),
                    ButtonStyle.Primary,
                ) { attempt++ }
            } else {
                // Enabled only when agreed and doc are both set. For example, agreed true with doc
                // null gives a disabled "Loading..." button, and agreed false with doc loaded
                // gives a disabled "Agree" button.
                TextButton(
                    if (doc == null) "Loading..." else "Agree",
                    null,
                    Modifier.weight(1f).height(38.dp),
                    ButtonStyle.Primary,
                    agreed && doc != null,
                ) {
                    // Accepts the versions of the document as it is loaded at click time.
                    doc?.let {
                        // Runs before onAccepted, so the caller is notified only after the
                        // accepted terms and privacy versions have been handed to
                        // PrivacyEnforcement.
                        PrivacyEnforcement.acceptDocuments(it.version, it.resolvedPrivacyVersion)
                        onAccepted()
                    }
                }
            }
        }
    }
}
