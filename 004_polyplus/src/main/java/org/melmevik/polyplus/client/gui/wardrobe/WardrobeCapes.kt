/*
 * Compose pieces for the wardrobe's cape section: a heading row with a title, an info tooltip and
 * an optional force toggle, the toggle itself, and a bordered note box. The toggle keeps its own
 * copy of PolyPlusCosmeticsConfig.forcePolyPlusCapes, and each click flips that copy, writes it to
 * the config and saves the config at once. The toggle's label and tooltip change with whether
 * CapeResolver names a mod that overrides the local cape. Colors and type styles come from
 * OneConfigTheme.current.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.Switch
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CapeResolver

/**
 * Fixed 28dp-high heading row; the force toggle appears only when forceToggle is true.
 */
@Composable
fun CapeGroupHeading(title: String, note: String, forceToggle: Boolean) {
  val theme = OneConfigTheme.current
  Row(
      modifier = Modifier
          .fillMaxWidth()
          .height(28.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically) {
    Text(text = title, color = theme.textColor, style = theme.typography.label)
    InfoTip(text = note)
    // The weighted spacer takes all leftover width, so the toggle sits at the row's right end.
    Spacer(modifier = Modifier.weight(1f))
    if (forceToggle) ForceCapesToggle()
  }
}

@Composable
fun ForceCapesToggle() {
  // The config value is read only when this composable first enters composition; after that, the
  // local state drives the UI and toggle keeps the config in step with it.
  var forced by remember { mutableStateOf(PolyPlusCosmeticsConfig.forcePolyPlusCapes) }
  // Not remembered, so the override lookup runs again on every recomposition.
  val overridingMod = CapeResolver.getLocalOverrideModName()
  val theme = OneConfigTheme.current
  // The remembered lambda keeps one instance across recompositions but still reads the current
  // state through the delegate. The order matters: flip, copy to config, then save, so the saved
  // file holds the new value.
  val toggle = remember {
    {
      forced = !forced
      PolyPlusCosmeticsConfig.forcePolyPlusCapes = forced
      PolyPlusCosmeticsConfig.save()
    }
  }
  // Names the overriding mod when there is one.
  val label = overridingMod?.let { "Show over $it" } ?: "Show over other mods"
  val hover = rememberHoverState()
  // The whole row is the clickable control; the switch only shows the state.
  TooltipBox(
      text = overridingMod?.let {
        "$it sets your cape. Turn this on to show your PolyPlus cape instead, " +
            "or your Minecraft cape if you have none."
      } ?: "When another mod sets your cape, its cape is shown. Turn this on to show your " +
          "PolyPlus cape instead, or your Minecraft cape if you have none.",
      placement = TooltipPlacement.AboveStart) {
    // hoverable and oneConfigClickable share one interaction source, and hover.hovered from that
    // source brightens the label color.
    Row(modifier = Modifier
        .hoverable(hover.interactionSource)
        .oneConfigClickable(label = label,
            onClick = toggle,
            role = A11yRole.Switch,
            isChecked = forced,
            hoverable = false,
            interaction = hover.interactionSource),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
      // The 220dp cap with one line and an ellipsis truncates a long mod name instead of wrapping
      // it into the fixed-height heading.
      Text(
          modifier = Modifier.widthIn(max = 220.dp),
          text = label,
          color = if (hover.hovered) theme.textColor else theme.textColorSecondary,
          style = theme.typography.small,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis)
      // The switch cannot take focus and has its semantics cleared, so keyboard and accessibility
      // users reach only the row, which carries the Switch role and checked state.
      Switch(
          checked = forced,
          onCheckedChange = { toggle() },
          modifier = Modifier
              .focusProperties { canFocus = false }
              .clearAndSetSemantics {},
          decorative = true)
    }
  }
}

/**
 * A 16dp tooltip anchor that centers a 14dp info icon.
 */
@Composable
private fun InfoTip(text: String) {
  val theme = OneConfigTheme.current
  TooltipBox(
      modifier = Modifier.size(16.dp),
      text = text,
      placement = TooltipPlacement.AboveStart) {
    Box(modifier = Modifier.size(16.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
      Icon(name = "info", modifier = Modifier.size(14.dp), color = theme.textColorSecondary)
    }
  }
}

/**
 * Bordered note box with a fixed height of 57dp; its text is vertically centered at the start
 * edge.
 */
@Composable
fun CapeSectionNote(text: String) {
  val theme = OneConfigTheme
  // One shape is used for both clip and border, so the outline follows the clipped corners.
  val shape = theme.shape(16.dp)
  Box(
      modifier = Modifier
          .fillMaxWidth()
          .height(57.dp)
          .clip(shape)
          .border(1.dp, OneConfigTheme.current.borderColor, shape)
          .padding(horizontal = 16.dp),
      contentAlignment = Alignment.CenterStart) {
    Text(text = text, color = OneConfigTheme.current.textColorSecondary, style = OneConfigTheme.current.typography.small)
  }
}
