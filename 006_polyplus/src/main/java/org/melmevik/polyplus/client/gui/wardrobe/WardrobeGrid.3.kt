package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ppShapeOf

/**
 * Background of a [CardBadgeStyle.New] badge tab.
 */
private val CARD_SUCCESS = Color(0xFF22C55E)

/**
 * Text and icon colour of a [CardBadgeStyle.Sale] badge tab.
 */
private val CARD_SALE_TEXT = Color(0xFF5FB684)

/**
 * Background of a [CardBadgeStyle.Sale] badge tab.
 */
private val CARD_NEUTRAL_CHIP = Color(0xFF2B2B2B)

/**
 * A small `ANIMATED` tag.
 */
@Composable
private fun AnimatedTag(modifier: Modifier) {
    // Background before padding, so the dark chip covers the padding too.
    Text(
        text = "ANIMATED",
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.55f), OneConfigTheme.shape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color.White,
        style = TextStyle(fontSize = 7.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp),
    )
}

/**
 * A badge tab for a card: a labelled pill, or a bare icon tab when the label is empty.
 * Two of its corners are rounded, coloured by the badge's style.
 */
@Composable
private fun CardBadgeTab(badge: CardBadge, modifier: Modifier) {
    val theme = OneConfigTheme.current
    // The favourite tab is a bare icon: 40 wide instead of the label pill's 81.
    val isIcon = badge.label.isEmpty()
    val textColor = when (badge.style) {
        CardBadgeStyle.New -> Color.White
        CardBadgeStyle.Sale -> CARD_SALE_TEXT
        CardBadgeStyle.Accent -> theme.accentTextColor
    }
    // Clip comes before background so the colour takes the two-corner shape, and padding comes
    // after it so the colour fills the padded area. With 10 dp padding per side, the 40 dp icon
    // tab leaves 20 dp for the 12 dp icon.
    Row(
        modifier = modifier
            .widthIn(min = if (isIcon) 40.dp else 81.dp)
            .height(21.dp)
            .then(if (isIcon) {
                // Only the icon tab gets a test tag, since it draws no label text to find it by.
                Modifier.semantics {
                    testTag = "favouriteTab"
                }
            } else Modifier)
            .clip(ppShapeOf(topStart = 7.dp, bottomEnd = 7.dp))
            .background(
                when (badge.style) {
                    CardBadgeStyle.New -> CARD_SUCCESS
                    CardBadgeStyle.Sale -> CARD_NEUTRAL_CHIP
                    CardBadgeStyle.Accent -> OneConfigTheme.accent
                }
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn for both kinds, so an empty label with no icon gives an empty coloured
        // tab.
        if (badge.icon != null) {
            Icon(badge.icon, null, tint = textColor, modifier = Modifier.size(12.dp))
        }
        // Leaving out the empty label keeps spacedBy from adding a 4 dp gap that would push the
        // icon off centre.
        if (!isIcon) {
            Text(
                text = badge.label,
                color = textColor,
                style = theme.typography.body.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
        }
    }
}
