package org.melmevik.polyplus.client.gui.screens.settings


// Another version of SettingsBody's video page (tiles of resolved entries, a restart banner), moved
// aside from SettingsBody.kt: its Entry, Resolved, Element, BlockGroup, SettingsNotice and the rest
// stand in no part, and SettingsBody builds VideoPage_11 on SettingsPlatform's sections instead.

// Video settings: the notice shown when an external mod owns them, the video page
// that refreshes on a timer and asks for confirmation, and the video header.
private sealed interface Tile {
    /** Spans a full row. */
    data class Block(val group: BlockGroup) : Tile

    /** Part of a (possibly multi-column) row of cards. */
    data class Cell(val id: String, val key: String, val width: Int) : Tile
}

/**
 * Splits one section into tiles: runs of cards become cells, two adjacent cards of the
 * same kind sharing a row; blocks and the reset tail always span.
 */
private fun placeSection(group: String, items: List<Entry>, resolved: Resolved): List<Tile> {
    val tiles = mutableListOf<Tile>()
    var run = mutableListOf<Entry>()
    for (old in items) {
        val item = resolved(old)
        if (!visible(item, resolved::get)) continue
        if (item.kind == Element.Kind.Block) {
            flush(group, run, tiles)
            // flush does not clear the list it is given, so a fresh one is needed here; reusing
            // the old run would emit its cells again at the next flush.
            run = mutableListOf()
            tiles += Tile.Block(BlockGroup.KEYBIND)
        } else {
            // Kinds are resolved before flush compares them, so pairing follows the resolved kind.
            run += item.copy(kind = resolvedKind(item))
        }
    }
    flush(group, run, tiles)
    // The reset block always ends the section, even when no entry is visible.
    tiles += Tile.Block(BlockGroup.RESET)
    return tiles
}

private fun flush(group: String, run: MutableList<Entry>, tiles: MutableList<Tile>) {
    var index = 0
    while (index < run.size) {
        val first = run[index]
        var count = 1
        // Entries with a null kind always take a row cell alone.
        if (first.kind != null) {
            val pair = run.getOrNull(index + 1)
            // "startup_videos" is never paired. With kinds A, A, A, B the widths come out 2, 2, 1,
            // 1.
            if (pair?.kind == first.kind && pair.id != "startup_videos" && first.id != "startup_videos") count = 2
        }
        // Both members of a pair get width 2, so each knows it shares its row.
        for (id in run.drop(index).take(count).map(Entry::id)) tiles += Tile.Cell(id, "$group:$id", count)
        index += count
    }
}

@Composable
private fun VideoPage() {
    var revision by remember { mutableIntStateOf(0) }
    // Platform state is re-read every 500 ms by bumping revision, which re-keys the remembered
    // values below.
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            revision++
        }
    }
    DisposableEffect(Unit) {
        // Pending config is written when the page leaves composition.
        onDispose { SettingsPlatform.flushConfig() }
    }

    val sections = remember(revision) { SettingsPlatform.videoSections() }
    val restart = remember(revision) { SettingsPlatform.restartRequired() }
    val warning = remember(revision) { SettingsPlatform.graphicsWarning() }
    // Remembered so every entry gets the same callback across recompositions; it forces an
    // immediate re-read instead of waiting for the next tick.
    val changed: () -> Unit = remember { { revision++ } }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        SettingsPage(SettingsCategory.Video, "Changes apply as you make them.") {
            if (restart) VideoBanner(changed)
            sections.forEach { section ->
                Section(section.group) {
                    // One column per 300 of measured width, between one and three.
                    val columns = (maxWidth.value / 300f).toInt().coerceIn(1, 3)
                    val tiles = remember(section.group, columns, section.items) {
                        placeSection(section.group, section.items, SettingsPlatform::resolved)
                    }
                    BlockGroups(columns, tiles.map { tile ->
                        when (tile) {
                            is Tile.Block -> tile.group
                            is Tile.Cell -> cell(tile.key, tile.width) {
                                SettingsEntry(SettingsPlatform.resolved(tile.id), changed)
                            }
                        }
                    })
                }
            }
            ResetFooter("Video & quality", SettingsPlatform::resetVideo, changed)
        }
    }
    // The dialog shows while graphicsWarning() is non-null; changed() re-reads it right after the
    // choice is committed.
    warning?.let { spec ->
        ConfirmDialog(spec) { accepted ->
            SettingsPlatform.commitPendingVideo(accepted)
            changed()
        }
    }
}

@Composable
private fun VideoBanner(changed: () -> Unit) {
    val restartLabel = SettingsPlatform.restartButtonLabel()
    // "Later" only triggers a refresh; the banner remains while restartRequired() stays true.
    SettingsNotice(tone = NoticeTone.Warning, trailing = { TextButton("Later", changed) }) {
        Text("Restart Minecraft to apply pending changes.")
        Button(
            text = restartLabel,
            onClick = SettingsPlatform::restartGame,
            modifier = Modifier.padding(start = 16.dp),
        )
    }
}

