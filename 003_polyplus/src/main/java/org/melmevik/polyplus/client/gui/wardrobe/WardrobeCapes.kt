/*
 * Composables for the wardrobe's cape section: group headings with hover info tips, a toggle that
 * forces the PolyPlus cape, and a bordered note box. CapeGroupHeading lays out a title and an
 * InfoTip, and when asked adds ForceCapesToggle at the row's end. ForceCapesToggle keeps a local
 * copy of PolyPlusCosmeticsConfig.forcePolyPlusCapes; each click flips it, writes it back to the
 * config and saves. Its label and tooltip wording depend on CapeResolver.localOverrideModName.
 * Both the toggle and the info tip track hover through their own remembered
 * MutableInteractionSource.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPopup
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.gui.SocialSwitch
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialOffStateBackground
import org.melmevik.polyplus.client.gui.socialTextSecondary

/**
 * A group label with an info tip.
 * [forceToggle] adds the toggle that forces the PolyPlus cape at the end of the row.
 */
@Composable
fun CapeGroupHeading(title: String, note: String, forceToggle: Boolean) {
    Row(
        Modifier.fillMaxWidth().height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SocialText(title, fontSize = 14.sp, color = OneConfigTheme.current.textColor, fontWeight = FontWeight.Medium)

        InfoTip(note)
        // The weighted spacer takes all leftover width, so the toggle sits at the right end of the
        // row instead of next to the info tip.
        Spacer(Modifier.weight(1f))

        if (forceToggle) ForceCapesToggle()
    }
}

/** The PolyPlus-cosmetics force-toggle, labelled with the mod whose cape it overrides. */
@Composable
fun ForceCapesToggle() {
    // remember keeps the first value read, so later changes to the config from elsewhere are not
    // picked up while this stays in composition.
    var forced by remember { mutableStateOf(PolyPlusCosmeticsConfig.forcePolyPlusCapes) }
    // Read on every recomposition; null selects the generic label and tooltip.
    val conflictingMod = CapeResolver.localOverrideModName
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val theme = OneConfigTheme.current
    // Local state flips first so the switch redraws, then the config is updated and saved, so
    // every click persists at once.
    val toggle = {
        forced = !forced
        PolyPlusCosmeticsConfig.forcePolyPlusCapes = forced
        PolyPlusCosmeticsConfig.save()
    }

    // Hover and click cover the whole row, so hovering the switch or the On/Off text also shows
    // the tooltip and brightens the label, and clicking any part toggles.
    Row(
        Modifier.hoverable(interaction).clickableWithSound(toggle),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Anchors the tooltip to the label it explains.
        Box {
            // For a mod named Foo the label reads "Show over Foo".
            val label = if (conflictingMod != null) "Show over $conflictingMod" else "Show over other mods"

            // The 220 dp cap with one line and an ellipsis keeps a long mod name from pushing the
            // switch further right.
            SocialText(
                label, size = 12.sp, color = if (hovered) theme.textColor else theme.textColorSecondary,
                modifier = Modifier.widthIn(max = 220.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val tip = if (conflictingMod != null) {
                "$conflictingMod sets your cape. Turn this on to show your PolyPlus cape instead, " +
                    "or your Minecraft cape if you have none."
            } else {
                "When another mod sets your cape, its cape is shown. Turn this on to show your PolyPlus " +
                    "cape instead, or your Minecraft cape if you have none."
            }
            // The tooltip is only composed while the row is hovered.
            if (hovered) TooltipPopup(tip, TooltipPlacement.AboveStart)
        }

        SocialText(
            text = if (forced) "On" else "Off",
            size = 12.sp,
            color = socialTextSecondary,
        )

        // Given only the checked state; the toggle action comes from the row's clickableWithSound.
        SocialSwitch(
            checked = forced,
            width = 42.dp,
            height = 21.dp,
            offBackground = socialOffStateBackground,
        )
    }
}

/** A small info icon that shows [text] on hover. */
@Composable
private fun InfoTip(text: String) {
    // A separate interaction source, so hovering this icon does not affect the force toggle's
    // hover state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val theme = OneConfigTheme.current

    // The 16 dp box is the hover area around the 14 dp icon.
    Box(
        Modifier.size(16.dp).hoverable(interaction),
        contentAlignment = Alignment.Center,
    ) {
        val tint = if (hovered) theme.textColor else theme.textColorSecondary
        Icon("info", tint, Modifier.size(14.dp))
        if (hovered) TooltipPopup(text, TooltipPlacement.AboveStart)
    }
}

/** A bordered line of note text for a cape section. */
@Composable
fun CapeSectionNote(text: String) {
    val theme = OneConfigTheme.current

    // Fixed 57 dp height; clip and border use the same ppShape, so the border follows the clipped
    // corners, and the text is centred vertically at the start.
    Box(
        Modifier.fillMaxWidth()
            .height(57 .dp)
            .clip(ppShape(16.dp))
            .border(1.dp, theme.borderColor, ppShape(16.dp))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        SocialText(text, size = 12.sp, color = theme.textColorSecondary)
    }
}
