/*
 * Builds the voice page of the social window: a header with a status line and voice controls, a
 * tab row for settings and soundboard, and a body laid out by the width it gets. The party and the
 * voice UI state are both collected as state, so the page recomposes when either one changes.
 * Settings edits go through SocialVoiceConfig.update into SocialVoiceSettings.persistWhenIdle.
 * When the page leaves composition, the latest config is flushed and applied to the call. The
 * soundboard is shown together with the settings when the layout is wide or its tab is selected.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.VoiceButtons
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice

/**
 * Edge is the horizontal inset shared by the header, the tab row and both body layouts, so they
 * line up.
 */
private val Edge = 24.dp
private val ControlWidth = 300.dp
private val ControlHeight = 32.dp
private val LabelRoom = 140.dp
private val MeterHeight = 8.dp
private val CompactRow = 32.dp

/**
 * Voice page: a header with the voice status and controls, then the settings and soundboard [TabRow]
 * above the page content.
 */
@Composable
fun VoicePane(window: SocialWindowState, modifier: Modifier) {
    val current by PartyRepository.party.collectAsState()
    val voice by PartyVoice.ui.collectAsState()
    // Copied into a plain local because a delegated property cannot be smart-cast, which the null
    // checks on party below need.
    val party = current
    val back = LocalSocialLook.current.backButton

    Column(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = Edge),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dp(8f)),
        ) {
            // The look picks exactly one close control: the back button when back is true,
            // otherwise the close icon further down. Both call window::closeVoice.
            if (back) BackButton(window::closeVoice)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dp(2f))) {
                PanelTitle("Voice and devices")
                Text(
                    voiceStatus(party, voice.inVoice),
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }

            if (party != null) VoiceButtons(party)
            if (!back) {
                IconButton(
                    "close",
                    "Close voice settings",
                    window::closeVoice,
                    Modifier.size(34.dp),
                    tooltipPlacement = TooltipPlacement.BelowStart,
                    tint = PolyTheme.current.textColor,
                )
            }
        }

        Divider()

        // Kept with remember so the same tab list is passed to TabRow on every recomposition.
        val pages = remember {
            listOf(
                TabItem(VoiceTab.Settings, "Voice"),
                TabItem(VoiceTab.Soundboard, "Soundboard"),
            )
        }
        TabRow(
            pages,
            window.voiceTab,
            { window.voiceTab = it },
            Modifier.padding(horizontal = Edge, vertical = 8.dp),
            TabStyle.Underline,
            fillWidth = false,
        )

        // Keyed on Unit, so the effect is set up once and its onDispose runs only when the pane
        // leaves composition. The config is read at that moment rather than captured earlier, then
        // flushed to storage and applied to the call, in that order.
        DisposableEffect(Unit) {
            onDispose {
                val latest = SocialVoiceConfig.state()
                SocialVoiceSettings.flush(latest)
                PartyMedia.applyCall(latest)
            }
        }

        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            val dim = PartyMediaVisuals.dim
            // maxWidthDp comes from BoxWithConstraints, so the layout, including its wide flag,
            // follows the space the pane actually gets.
            val layout = cfgWith(maxWidthDp)

            // Settings edits pass a transform here. Inside update, this is the current CallVm, and
            // persistWhenIdle receives both that value and its transformed copy.
            fun persistVm(transform: (CallVm) -> CallVm) {
                SocialVoiceConfig.update {
                    SocialVoiceSettings.persistWhenIdle(this, transform(this))
                }
            }

            // For example, a narrow layout on the Settings tab gives false, and only the settings
            // column is shown. Selecting Soundboard, or any wide layout, gives true.
            val soundboardPinned = layout.wide || window.voiceTab == VoiceTab.Soundboard
            val scroll = rememberScrollState()

            if (soundboardPinned) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(horizontal = Edge),
                    verticalArrangement = Arrangement.spacedBy(dim.space),
                ) {
                    // The settings page gets false here, where the soundboard shares the body, and
                    // true in the settings-only branch.
                    VoiceSettingsPage(layout, false, ::persistVm)
                }

                // With no party, clips is an empty list, so the soundboard is still drawn rather
                // than skipped.
                val clips = party?.soundboard.orEmpty()
                Column(
                    Modifier
                        .fillMaxWidth()
                        .height(Dp(260f))
                        .padding(top = Dp(1f))
                        .padding(Edge),
                    verticalArrangement = Arrangement.spacedBy(dim.space),
                ) {
                    Text(
                        "Soundboard",
                        style = PolyTheme.current.typography.bodyStrong,
                    )
                    // The caption depends on whether a party exists, matching where the clips come
                    // from.
                    Text(
                        if (party == null) "Sessions keep your board after reload." else "Shared by the party",
                        color = PolyTheme.current.mutedText,
                        style = PolyTheme.current.typography.small,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // weight(1f) gives the board whatever height is left in the 260 dp column
                    // after the two texts.
                    Soundboard(clips, Modifier.fillMaxWidth().weight(1f))
                }
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(
                            horizontal = Edge,
                            vertical = dim.space,
                        ),
                ) {
                    VoiceSettingsPage(layout, true, ::persistVm)
                }
            }
        }
    }
}
