// Moved out of VoicePane.kt unchanged: the body of VoicePane(window, modifier) in another version of
// the voice page (its call settings as a CallVm through SocialVoiceConfig/SocialVoiceSettings, applied
// by PartyMedia, a wide layout from cfgWith, VoiceSettingsPage and a party soundboard grid), which no part
// declares. The built VoicePane shows its tab through BoxWithConstraintsScope.VoicePane instead.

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
