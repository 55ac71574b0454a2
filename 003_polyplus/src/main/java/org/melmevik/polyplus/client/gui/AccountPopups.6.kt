package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Shown while the Microsoft device code login waits for the user. Shows the user code,
 * buttons to copy it or open the verification URL, and a Cancel that calls [onCancel].
 */
@Composable
fun MicrosoftLoginPopup(code: String, verificationUri: String, browserAuthUrl: String, status: String?, onCancel: () -> Unit) {
    SocialModalScrim {
        // verticalScroll keeps every control reachable when the window is shorter than the panel.
        Column(
            modifier = Modifier
                .width(380.dp)
                .clip(panelShape)
                .background(OneConfigTheme.current.pageBackground.copy(alpha = 0.8f))
                .border(socialPanelBorderWidth, socialPanelBorderBrush, panelShape)
                .swallowClicks()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The announced text matches the visible title, so a screen reader and the screen say
            // the same thing.
            Announce(text = "Sign in to Microsoft")
            SocialText(
                text = "Sign in to Microsoft",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            SocialText(
                text = "We opened the Microsoft sign-in page in your browser. Finish there and you'll be brought back automatically.",
                fontSize = 13.sp,
                color = socialTextSecondary,
                textAlign = TextAlign.Center,
            )
            // Opens the browser sign-in page again.
            LoginModalButton(
                label = "Open in browser again",
                icon = "assets/polyplus/mainmenu/link-external-01.svg",
                filled = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = { ClientPlatform.openUri(browserAuthUrl) },
            )
            OrDivider()
            SocialText(
                text = "Or enter this code at the Microsoft sign-in page:",
                fontSize = 13.sp,
                color = socialTextSecondary,
                textAlign = TextAlign.Center,
            )
            // The accent border sets the code apart as the main thing to copy or type.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(ppShape(8.dp))
                    .background(OneConfigTheme.current.componentBackground.copy(alpha = 0.5f))
                    .border(socialPanelBorderWidth, OneConfigTheme.accent, ppShape(8.dp))
                    .padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Large, spaced-out glyphs make the code easier to read off and type by hand.
                SocialText(
                    text = code,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    letterSpacing = 2.sp,
                )
            }
            // Both buttons share the row equally. Top alignment keeps their tops level if one
            // label wraps to more lines than the other.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Copies exactly the code shown above, so the copied and displayed values cannot
                // differ.
                LoginModalButton(
                    label = "Copy code",
                    icon = "assets/polyplus/mainmenu/copy-01.svg",
                    filled = false,
                    modifier = Modifier.weight(1f),
                    onClick = { copyToClipboard(code) },
                )
                // This opens verificationUri, the device-code entry page, unlike the button above,
                // which reopens browserAuthUrl.
                LoginModalButton(
                    label = "Open in browser",
                    icon = "assets/polyplus/mainmenu/link-external-01.svg",
                    filled = true,
                    modifier = Modifier.weight(1f),
                    onClick = { ClientPlatform.openUri(verificationUri) },
                )
            }
            SocialText(
                text = "If your browser doesn't open, go to this link and enter the code:",
                fontSize = 13.sp,
                color = socialTextSecondary,
                textAlign = TextAlign.Center,
            )
            // The weight on the selectable link makes it take the leftover width and wrap long
            // URIs. "Copy link" keeps its natural width and stays visible.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Wrap the link so it's drag-selectable.
                SelectionContainer(modifier = Modifier.weight(1f)) {
                    SocialText(
                        text = verificationUri,
                        fontSize = 12.sp,
                        color = socialTextSecondary,
                    )
                }
                LoginModalButton(
                    label = "Copy link",
                    icon = "assets/polyplus/mainmenu/copy-01.svg",
                    filled = false,
                    onClick = { copyToClipboard(verificationUri) },
                )
            }
            // A null status hides the whole spinner row. Any non-null text, even an empty one,
            // shows the spinner.
            if (status != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoadingSpinner(14.dp)
                    SocialText(
                        text = status,
                        fontSize = 13.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // clickableWithSound comes before padding, so the padded area around "Cancel" also
            // responds to clicks.
            Box(
                modifier = Modifier
                    .clip(ppShape(6.dp))
                    .clickableWithSound(label = "Cancel", onClick = onCancel)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                SocialText(
                    text = "Cancel",
                    fontSize = 14.sp,
                    color = socialTextPrimary,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * "Add offline account" popup body: collects a username, and on Save fires [onSubmit] with
 * the trimmed username.
 */
@Composable
private fun BoxScope.OfflineAccountPopupBody(
    valid: Boolean,
    idle: Boolean,
    username: MutableState<String>,
    onSubmit: (String) -> Unit,
    submitted: MutableState<String>,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(360.dp)
            .clip(panelShape)
            .background(OneConfigTheme.current.pageBackground.copy(alpha = 0.95f))
            .border(socialPanelBorderWidth, socialPanelBorderBrush, panelShape)
            .swallowClicks()
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The announced text matches the visible title below it.
        Announce(text = "Add offline account")
        SocialText(
            text = "Add offline account",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        SocialText(
            text = "Offline accounts run Minecraft without authenticating with Microsoft. Useful for testing or for servers running in offline mode.",
            fontSize = 13.sp,
            color = socialTextSecondary,
            textAlign = TextAlign.Center,
        )
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Validity is decided by the caller through valid. This field only writes edits back
            // into the caller-owned username state.
            SocialOneConfigTextInput(
                value = username.value,
                onChange = { username.value = it },
                placeholder = "Username",
                isValid = valid,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel is only dimmed while not idle. Its onDismiss is not gated, so the popup can
            // still be dismissed while a submit is in flight.
            Box(modifier = Modifier.weight(1f).graphicsLayer { alpha = if (idle) 1f else 0.5f }) {
                SocialActionButton(
                    label = "Cancel",
                    icon = "assets/polyplus/mainmenu/plus.svg",
                    bordered = true,
                    textColor = socialTextPrimary,
                    iconTint = socialTextPrimary,
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    onClick = onDismiss,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Save is enabled only when valid. Being busy (not idle) merely dims it, so the click
            // handler checks valid and idle again before it submits anything.
            Box(modifier = Modifier.weight(1f).graphicsLayer { alpha = if (valid && idle) 1f else 0.5f }) {
                SocialActionButton(
                    label = "Save",
                    icon = "assets/polyplus/mainmenu/plus.svg",
                    bordered = true,
                    textColor = socialTextPrimary,
                    iconTint = socialTextPrimary,
                    disabledTextColor = socialTextSecondary,
                    disabledIconTint = socialTextSecondary,
                    enabled = valid,
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    onClick = {
                        val trimmed = username.value.trim()
                        if (valid && idle) {
                            // The trimmed name is stored in submitted before onSubmit runs, so
                            // that state already holds the name while the callback executes. Only
                            // surrounding spaces are dropped: " Steve " is saved as "Steve".
                            submitted.value = trimmed
                            onSubmit(trimmed)
                        }
                    },
                )
            }
        }
    }
}
