/*
 * Groups the wardrobe screen's smaller composables: a rename popup, a badge tab that draws a
 * player head, a public banner, an intro block and a consent row. Each one reads colours and text
 * styles from LocalOneConfigTheme. Each lays out Text and compact TextButtons with 8 dp gaps. User
 * actions go back to the caller through callbacks. Only the rename popup and the consent row hold
 * local state, and the consent row also reads the shared consentA value to decide whether to show.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme

/**
 * Draws nothing of its own, so everything it shows comes from the modifier passed in.
 */
@Composable private fun AnimatedTag(modifier: Modifier) {
  Box(modifier)
}

@Composable private fun RenamePopup(
  current: String, onSave: (String) -> Unit, onDismiss: () -> Unit,
) {
  val theme = LocalOneConfigTheme.current
  val focusRequester = remember { FocusRequester() }
  // Keyed on current, so a new current from the caller throws away the edit in progress and starts
  // again from the new name.
  val value = remember(current) { mutableStateOf(current) }
  // Trims before checking, so "  Summer " saves "Summer" and an all-space name calls nothing.
  // Closing after a save is left to onSave, since onDismiss is not called here.
  val save = { val name = value.value.trim(); if (name.isNotEmpty()) onSave(name) }
  PopupPanel(onDismiss, focusAnchor = focusRequester) {
    Column(
        Modifier.width(240.dp).popupSurface().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(text = "Rename", color = theme.textColor, style = theme.typography.label)
      // Pressing done runs the same save as the button. Input is capped at 64 characters, and the
      // old name shows as the placeholder once the field is cleared.
      TextField(
          value = value.value,
          onChange = { value.value = it },
          placeholder = current,
          size = ControlSize.Compact,
          maxLength = 64,
          modifier = Modifier.fillMaxWidth(),
          focusRequester = focusRequester,
          onDone = { save() },
      )
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
      ) {
        TextButton(text = "Cancel", icon = "close", onClick = onDismiss, size = ControlSize.Compact)
        // Disabled while the text is blank, which matches the trimmed-empty check in save.
        TextButton(
            text = "Save",
            icon = "tick",
            onClick = save,
            style = ControlStyle.Primary,
            size = ControlSize.Compact,
            enabled = value.value.isNotBlank(),
        )
      }
    }
    // Focus the name field as soon as the popup is shown.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
  }
}

@Composable private fun CardBadgeTab(
  badge: CardBadge,
  modifier: Modifier,
) {
  // clipToBounds stops the head, which its padding shifts right and down, from drawing past the
  // tab's edges. The semantics label names the badge for screen readers.
  Box(
      modifier
          .clipToBounds()
          .semantics { contentDescription = "Favourite" },
  ) {
    // The username goes in as both fallbacks next to playerUUID. The head size and its offsets are
    // multiples of PT.
    PlayerHead(
        playerId = badge.playerUUID,
        usernameFallback = badge.username,
        fallback = badge.username,
        size = (11 * PT).dp,
        fontSize = 9.sp,
        modifier = Modifier.padding(start = (2 * PT).dp, top = (5 * PT).dp),
    )
  }
}

@Composable fun WardrobeBanner(text: String, action: String, onAction: () -> Unit) {
  val theme = LocalOneConfigTheme.current
  // Modifier order matters here. The first padding sits outside the background and leaves a 4 dp
  // gap above the banner. The last padding insets the content inside the bordered area. Only the
  // border gets the xs shape.
  Row(
      Modifier.fillMaxWidth()
          .padding(top = 4.dp)
          .background(theme.backterSecondaryAndDesc)
          .border(
              1.dp,
              theme.backgroundTertiaryColor,
              OneConfigUITheme.shapesSource().xs,
          )
          .padding(horizontal = 8.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Weight 1f gives the message the leftover width, so it wraps while the action button keeps
    // its natural size at the end.
    Text(
        text = text,
        color = theme.textSecondary,
        style = theme.typography.caption,
        modifier = Modifier.weight(1f),
    )
    TextButton(text = action, onClick = onAction, size = ControlSize.Compact)
  }
}

@Composable private fun LibraryIntro(note: String, action: String, onAction: () -> Unit) {
  val theme = LocalOneConfigTheme.current
  Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Icon, title and action share one row, and the title's weight pushes the button to the end.
    // The note is placed below at full width.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Icon(icon = "wardrobe", size = 18.sp, mood = theme.textAccent)
      Text(
          text = "How it works",
          color = theme.textPrimary,
          style = theme.typography.caption,
          modifier = Modifier.weight(1f),
      )
      TextButton(text = action, onClick = onAction, size = ControlSize.Compact)
    }
    Text(
        text = note,
        color = theme.textSecondary,
        style = theme.typography.caption,
        modifier = Modifier.fillMaxWidth(),
    )
  }
}

/** Consent prompt that hides itself and calls [onConsent] once accepted. */
@Composable private fun ConsentNote(
  text: String,
  onConsent: () -> Unit,
) {
  val theme = LocalOneConfigTheme.current
  // Starts visible each time the prompt enters composition, because plain remember does not keep
  // it after the prompt leaves.
  var open by remember { mutableStateOf(true) }
  // Reopens the prompt whenever consentA.value is false. Hiding lasts only while that shared value
  // reads true, so if onConsent leaves it false, the next recomposition shows the row again.
  if (!open && !consentA.value) open = true
  if (!open) return
  Row(
      Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Hides the row first and then reports consent, both in the same click.
    TextButton(
        text = "I consent",
        icon = "tick",
        style = ControlStyle.Secondary,
        size = ControlSize.Compact,
        onClick = {
          open = false
          onConsent()
        },
    )
    Text(
        text = text,
        color = theme.textSecondary,
        style = theme.typography.caption,
        modifier = Modifier.weight(1f),
    )
  }
}
