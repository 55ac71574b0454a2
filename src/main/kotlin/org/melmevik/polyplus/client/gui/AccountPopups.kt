/*
 * Builds the account popups and small account controls with Compose, drawing them with shared
 * social styling helpers and the OneConfig theme. Callers own the busy, error, status and
 * login-code values and pass them in. The popups report back only through onSubmit and onCancel
 * callbacks, or by opening a URL or copying text themselves. Disabled or busy controls fade
 * through a graphicsLayer alpha and drop or guard their click handlers, so faded controls do
 * nothing when clicked. The offline-account popup keeps the typed name and the last submitted name
 * in local remembered state, checks them against a length and character rule, and shows the
 * caller's error only while the field still matches what was submitted.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.class_310
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.utils.ClientPlatform

// Shows an error in the danger colour and, when there are error steps, a list of them below a heading.
@Composable
fun ColumnScope.AccountStatusText(busy: String?, error: String?, errorSteps: List<String>?) {
    // The error and the steps are independent: either can appear without the other, and a null
    // error shows nothing here.
    if (error != null) {
        SocialText(
            text = error,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            fontSize = 12.sp,
            color = socialDangerText,
            textAlign = TextAlign.Center,
        )
    }
    // isNullOrEmpty rejects both null and an empty list, so the "What you can do:" heading appears
    // only with at least one step, and errorSteps is smart-cast to non-null for the loop below.
    if (!errorSteps.isNullOrEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            SocialText(
                text = "What you can do:",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // Each step becomes one centred row of a bullet and its text, in list order.
            errorSteps.forEach { step ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    SocialText(
                        text = "•",
                        fontSize = 12.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                    SocialText(
                        text = step,
                        fontSize = 12.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Bordered icon-and-label button: it tints on hover and takes clicks only while enabled, so a
 * disabled button never runs onClick.
 */
@Composable
fun AddAccountButton(
    icon: String,
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    // A hovered, enabled button gets componentBackground at 40% alpha; in every other case the
    // background is transparent, so a disabled button never shows the hover tint.
    val background = if (isHovered && enabled) theme.componentBackground.copy(alpha = 0.4f) else Color.Transparent
    // The layer lambda is remembered and keyed on enabled, so the same instance is reused across
    // recompositions until enabled changes.
    val layer = remember(enabled) { { layerScope: GraphicsLayerScope -> addAccountButtonLayer(enabled, layerScope) } }

    // clip comes before background so the tint follows the rounded shape. The border, padding and
    // children come after graphicsLayer, so they fade to half opacity when disabled. The
    // background sits outside the layer, but it is always transparent while disabled.
    Row(
        modifier = Modifier
            .clip(ppShape(8.dp))
            .background(background)
            .hoverable(interactionSource)
            .then(if (enabled) Modifier.clickableWithSound(label = text, onClick = onClick) else Modifier)
            .graphicsLayer(layer)
            .border(1.dp, theme.borderColor, ppShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ThemedIcon(icon, socialTextPrimary, 18.dp)
        SocialText(
            text = text,
            fontSize = 13.sp,
            modifier = Modifier.align(Alignment.CenterVertically),
            textAlign = TextAlign.Center,
        )
    }
}

/** A disabled add-account button is drawn at half opacity, as the account actions are. */
private fun addAccountButtonLayer(enabled: Boolean, layerScope: GraphicsLayerScope) {
    layerScope.alpha = if (enabled) 1f else 0.5f
}

/**
 * The caller's modifier is applied first, so a weight or graphicsLayer passed in wraps the whole
 * button, including its background and border. A click handler is always attached, so callers that
 * need a disabled state must guard inside onClick.
 */
@Composable
private fun LoginModalButton(label: String, icon: String, filled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A filled button uses the accent background and border with accentTextColor. An unfilled one
    // uses the panel background, the panel border brush and the primary text colour.
    val contentColor = if (filled) OneConfigTheme.current.accentTextColor else socialTextPrimary
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(panelShape)
            .background(if (filled) OneConfigTheme.accent else panelBackground)
            .border(socialPanelBorderWidth, if (filled) SolidColor(OneConfigTheme.accent) else socialPanelBorderBrush, panelShape)
            .clickableWithSound(label, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ThemedIcon(icon, color = contentColor, size = 16.dp)
        // Center-align the modal-button text.
        SocialText(label, fontSize = 14.sp, color = contentColor, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/**
 * Used by the Copy code and Copy link buttons.
 */
private fun copyToClipboard(text: String) {
    // runCatching discards any exception from this call chain, so a failed copy is silent and the
    // button gives no feedback.
    runCatching { class_310.method_1551().field_1774.method_1455(text) }
}

/**
 * Two 1dp lines with equal weight share the width left over after the "or" label and spacing, so
 * the label stays centred.
 */
@Composable
private fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(socialPanelBorderBrush),
        )
        SocialText(text = "or", fontSize = 12.sp, color = socialTextSecondary, textAlign = TextAlign.Center)
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(socialPanelBorderBrush),
        )
    }
}

/**
 * Draws the loading icon in the accent colour at the given size; no rotation or animation is
 * applied here.
 */
@Composable
private fun LoadingSpinner(size: Dp) {
    ThemedIcon(
        path = "assets/polyplus/mainmenu/loading-02.svg",
        color = OneConfigTheme.accent,
        size = size,
    )
}

/**
 * 30dp square icon button. It drops to 50% alpha and loses its click handler when disabled, and it
 * passes a possibly null label to clickableWithSound.
 */
@Composable
fun AccountActionIcon(icon: String, color: Color, enabled: Boolean, label: String? = null, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(ppShape(6.dp))
            .graphicsLayer {
                alpha = if (enabled) {
                    1f
                } else {
                    0.5f
                }
            }
            .then(if (enabled) Modifier.clickableWithSound(label, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        ThemedIcon(icon, color, 18.dp)
    }
}

// Verification link shown inside the Microsoft login popup.
@Composable
private fun MicrosoftLoginPopupVerificationText(verificationUri: String) {
    SocialText(
        text = verificationUri,
        fontSize = 13.sp,
        color = OneConfigTheme.accent,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}

/**
 * Shown while the Microsoft device code login waits for the user. Shows the user code,
 * buttons to copy it or open the verification URL, and a Cancel that calls [onCancel].
 */
@Composable
fun MicrosoftLoginPopup(code: String, verificationUri: String, browserAuthUrl: String, status: String?, onCancel: () -> Unit) {
    // Dismissing the scrim calls onCancel, the same as the Cancel text below, so clicking outside
    // the panel ends the login wait. Unlike the offline popup, there is no busy guard here.
    SocialModalScrim(onDismiss = onCancel) {
        // padding comes after verticalScroll, so the padding scrolls with the content when the
        // window is too short for the panel.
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
            // Separates the browser-redirect route above from the code-entry route below.
            OrDivider()
            SocialText(
                text = "Or enter this code at the Microsoft sign-in page:",
                fontSize = 13.sp,
                color = socialTextSecondary,
                textAlign = TextAlign.Center,
            )
            // The user code is shown large with letter spacing inside an accent-bordered box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(ppShape(8.dp))
                    .background(OneConfigTheme.current.componentBackground.copy(alpha = 0.5f))
                    .border(socialPanelBorderWidth, OneConfigTheme.accent, ppShape(8.dp))
                    .padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                SocialText(
                    text = code,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    letterSpacing = 2.sp,
                )
            }
            // Both buttons get weight 1f, so they split the row width evenly.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LoginModalButton(
                    label = "Copy code",
                    icon = "assets/polyplus/mainmenu/copy-01.svg",
                    filled = false,
                    modifier = Modifier.weight(1f),
                    onClick = { copyToClipboard(code) },
                )
                // This opens verificationUri, the page where the code is typed, not the
                // browserAuthUrl that the top button reopens.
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
            // The link takes all width left over via weight(1f), while the Copy link button keeps
            // its natural width.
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
            // The caller controls this row: a null status hides both the spinner and the text.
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
            // Cancel is drawn as plain clickable text rather than a LoginModalButton, and it calls
            // the same onCancel as dismissing the scrim.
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

/** Compact add-offline-account modal: a single centred username field, with Cancel and Add buttons. */
@Composable
fun OfflineAccountPopup(
    busy: String?,
    error: String?,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // username is the raw field text, and submitted is the trimmed name last passed to onSubmit.
    // Both live only while the popup stays in composition.
    var username by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf("") }
    val trimmed = username.trim()
    // The check runs on the trimmed text, and all on an empty string is true, so an empty field
    // passes this check and is rejected only by the length range. Char.isLetterOrDigit is
    // Unicode-aware, so non-ASCII letters pass.
    val validChars = trimmed.all { it.isLetterOrDigit() || it == '_' }
    // For example, "  ab_1 " trims to "ab_1" (length 4) and is valid. "ab" fails on length, and
    // "a-b" fails on its characters.
    val valid = trimmed.length in 3..16 && validChars
    val idle = busy == null
    // The Enter key and the Add button share this guard. submitted is set before onSubmit runs, so
    // an error the caller returns can be matched to this name.
    val submit: () -> Unit = {
        if (valid && idle) {
            submitted = trimmed
            onSubmit(trimmed)
        }
    }
    // A scrim dismiss is ignored while busy is non-null.
    SocialModalScrim(onDismiss = { if (idle) onCancel() }) {
        Column(
            modifier = Modifier
                .width(380.dp)
                .clip(panelShape)
                .background(OneConfigTheme.current.pageBackground.copy(alpha = .8f))
                .border(
                    socialPanelBorderWidth,
                    socialPanelBorderBrush,
                    panelShape,
                )
                .swallowClicks()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Announce("Add offline account")
            SocialText("Add offline account", 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            TextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth().height(38.dp),
                placeholder = "Username",
                leadingIcon = themedIcon("assets/polyplus/mainmenu/user-01.svg"),
                onEnter = submit,
            )
            // The caller's error wins, but only while the trimmed field still equals the last
            // submitted name. Typing "Steve", submitting and getting an error, then editing to
            // "Steve2" hides that error again. Names over 16 characters get no message here, but
            // valid stays false, so Add stays dimmed and submit does nothing.
            val usernameErr = when {
                error != null && submitted == trimmed -> error
                trimmed.isNotEmpty() && !validChars -> "Only letters, digits, and underscores"
                trimmed.isNotEmpty() && trimmed.length < 3 -> "At least 3 characters"
                else -> null
            }
            usernameErr?.let {
                SocialText(it, 12.sp, color = socialDangerText, textAlign = TextAlign.Center)
            }
            // While busy is non-null, its text is shown next to the spinner.
            busy?.let {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoadingSpinner(14.dp)
                    SocialText(
                        it,
                        13.sp,
                        color = socialTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel fades to 40% while busy. Its click still fires but does nothing, because
                // LoginModalButton always attaches a handler.
                LoginModalButton(
                    "Cancel",
                    "assets/polyplus/mainmenu/x-close.svg",
                    false,
                    Modifier.weight(1f).graphicsLayer {
                        alpha = if (idle) 1f else 0.4f
                    },
                ) { if (idle) onCancel() }
                // Add is fully opaque only when the name is valid and nothing is busy. Its click
                // goes through submit, which repeats the same check.
                LoginModalButton(
                    "Add account",
                    "assets/polyplus/mainmenu/plus.svg",
                    true,
                    Modifier.weight(1f).graphicsLayer {
                        alpha = if (valid && idle) 1f else 0.4f
                    },
                    submit,
                )
            }
        }
    }
}
