/*
 * Shared Compose building blocks for the wardrobe screens: a themed button, a length-capped
 * single-line text field with placeholder and optional submit, a centered secondary note, a
 * one-line label that shows a tooltip when cut off, and panel and card background helpers. Every
 * piece reads its colors from OneConfigTheme.current, so it follows the active theme on
 * recomposition. Wherever both are applied, the same ppShape radius is used for clip and border,
 * so the outline matches the rounded background.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.keybind.trackTextInputFocus
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.ppShape

@Composable
fun SmallButton(
    label: String,
    iconPath: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // A primary button uses the accent color; any other button falls back to the neutral chip
    // background.
    val bg = if (primary) OneConfigTheme.accent else OneConfigTheme.current.chipBackground
    // Clip comes before background so the fill is rounded, and clickable comes before padding so
    // the full 33 dp row, padding included, responds to clicks.
    Row(
        modifier = Modifier
            .height(33.dp)
            .clip(ppShape(8.dp))
            .background(bg)
            .border(1.dp, OneConfigTheme.current.borderColor, ppShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label share one tint choice, so both stay readable on whichever background
        // was chosen above.
        val iconTint = if (primary) OneConfigTheme.current.accentTextColor else OneConfigTheme.current.textColor
        ThemedIcon(iconPath, iconTint, 14.dp)
        Spacer(Modifier.width(8.dp))
        SocialText(
            label,
            12.sp,
            color = if (primary) OneConfigTheme.current.accentTextColor else OneConfigTheme.current.textColor,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun WardrobeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    maxLength: Int = 64,
    onSubmit: (() -> Unit)? = null,
) {
    val theme = OneConfigTheme.current
    // The caller owns the text state; this field only forwards accepted edits through
    // onValueChange.
    BasicTextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        modifier = modifier
            .clip(ppShape(5.dp))
            .background(theme.chipBackground)
            .border(1.dp, theme.borderColor, ppShape(5.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .trackTextInputFocus(),
        textStyle = TextStyle(
            color = theme.textColor,
            fontSize = 12.sp,
            fontFamily = theme.fontFamily,
        ),
        singleLine = true,
        cursorBrush = SolidColor(theme.textColor),
        keyboardOptions = if (onSubmit != null) KeyboardOptions(imeAction = ImeAction.Done) else KeyboardOptions.Default,
        keyboardActions = if (onSubmit != null) KeyboardActions(onDone = { onSubmit() }) else KeyboardActions.Default,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while the value is empty, in the same Box and
                // before inner(), so the cursor renders over it.
                if (value.isEmpty()) {
                    SocialText(
                        placeholder,
                        12.sp,
                        color = theme.textColorSecondary,
                        maxLines = 1,
                    )
                }
                // inner() is the actual editable text, and the decoration box must call it exactly
                // once or the field shows no input.
                inner()
            }
        },
    )
}

/**
 * Fills the whole space its parent allows and centers the text both ways in secondary color.
 */
@Composable
fun CenteredNote(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SocialText(
            text,
            12.sp,
            color = OneConfigTheme.current.textColorSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun CardLabel(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = FontWeight.Normal,
) {
    // Keyed on text, so a new string resets the flag to false until its own layout reports whether
    // it overflows.
    var truncated by remember(text) { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // Hover is tracked through the interaction source attached by hoverable below, so it covers
    // the whole label box.
    val hovered by interaction.collectIsHoveredAsState()

    Box(modifier = modifier.hoverable(interaction), contentAlignment = Alignment.TopStart) {
        // With maxLines 1 and ellipsis, hasVisualOverflow becomes true once the text is wider than
        // the box, e.g. a long name clipped to "Summer Ou…", which sets truncated.
        SocialText(
            text,
            fontSize,
            color = color,
            fontWeight = fontWeight,
            maxLines = 1,
            softWrap = true,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { truncated = it.hasVisualOverflow },
        )
        // Full text is shown in a tooltip only when the label is cut off and hovered.
        if (truncated && hovered) {
            TooltipPopup(text, placement = TooltipPlacement.AboveStart)
        }
    }
}

/**
 * Gives a solid brush in the same card background color that wardrobePanel paints.
 */
@Composable
fun cardBrush(): Brush = SolidColor(OneConfigTheme.current.modCardBackground)

/**
 * Extends the receiver chain, so modifiers the caller adds afterwards, such as padding, apply
 * inside the rounded, bordered 16 dp panel.
 */
@Composable
fun Modifier.wardrobePanel(): Modifier = this
    .clip(ppShape(16.dp))
    .background(OneConfigTheme.current.modCardBackground)
    .border(1.dp, OneConfigTheme.current.borderColor, ppShape(16.dp))
