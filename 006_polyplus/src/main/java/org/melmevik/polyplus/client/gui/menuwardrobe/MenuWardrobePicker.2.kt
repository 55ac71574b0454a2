/*
 * Shows the wardrobe picker's grid: a vertically scrolling lazy grid with one card per owned item
 * of the model's kind. Each card marks whether its id is equipped and toggles it on click. An
 * outline element is laid over the grid for every shown entry; it highlights the entry whose id
 * matches cursor and calls onTileClick only on a left-button double-click. Two holder classes
 * carry the picker's chosen shape and an aura colour choice, and EntryArt_4 picks how one entry's
 * art is drawn.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe


// Another version of MenuWardrobePicker's grid, moved aside from MenuWardrobePicker.kt: a
// PickerModel per cosmetic kind (Cosmetics, Emotes, Capes, Frames, Sprays, SleepingEmotes, Pets) with
// its equipped ids and toggles, a PickerEntry per kind by index, the cards (CosmeticCard, EmoteCard,
// SprayCard, SleepingEmoteCard, PetCard), an element/bounds tile outline, and entries with a mesh or
// texture to show. None of these stands in any part; the picker builds on 004's PickerModel and
// 003's PickerEntry and draws its grid with pickerGrid and PickerTile instead.

@Composable
private fun PickerGrid(
    model: PickerModel,
    shown: List<PickerEntry>,
    grid: LazyGridState,
    cursor: String,
    onTileClick: (PickerEntry) -> Unit,
) {
    // Card click handlers read currentModel.value when the click happens, so a toggle goes to the
    // model from the latest composition rather than the one the lambda was built in.
    val currentModel = rememberUpdatedState(model)
    // Click history shared by every outline tile and kept across recompositions: the id and time
    // of the last left click. Both clicks of a double-click must land on the same id, so clicking
    // tile a and then tile b quickly does nothing.
    val lastClickKey = remember { mutableStateOf<String?>(null) }
    val lastClickAt = remember { mutableLongStateOf(0L) }

    // Scrolls vertically only and uses the same LazyGridState as the grid, so both share one
    // scroll position.
    ScrollContainer(
        scrollState = grid,
        modifier = Modifier.fillMaxSize(),
        horizontal = false,
        vertical = true,
    ) {
        // Adaptive columns fit as many cells of at least 132dp as the width allows. At 600dp wide,
        // 580dp remain after padding, and (580 + 8) / (132 + 8) gives 4 columns, each widened to
        // fill the row.
        LazyVerticalGrid(
            state = grid,
            columns = GridCells.Adaptive(132.dp),
            contentPadding = PaddingValues(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Every branch keys its items by the item's own id, so a card keeps its state when the
            // list reorders, and ids must be unique within a list. A card counts as equipped when
            // its id is in equippedIds.
            when (model) {
                is PickerModel.Cosmetics -> items(model.cosmetics, key = { it.cosmetic.cosmeticId }) { owned ->
                    CosmeticCard(
                        owned = owned,
                        equipped = owned.cosmeticId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.cosmeticId) {
                                // Cosmetics, capes and frames pass the whole owned item to
                                // replaceWith, while emotes, sprays, sleeping emotes and pets pass
                                // only the id to placeInEmptySlot.
                                it.replaceWith(owned)
                            }
                        },
                    )
                }

                is PickerModel.Emotes -> items(model.emotes, key = { it.emoteId }) { owned ->
                    EmoteCard(
                        owned = owned,
                        equipped = owned.emoteId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.emoteId) {
                                it.placeInEmptySlot(owned.emoteId)
                            }
                        },
                    )
                }

                is PickerModel.Capes -> items(model.capes, key = { it.cosmetic.cosmeticId }) { owned ->
                    CosmeticCard(
                        owned = owned,
                        equipped = owned.cosmeticId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.cosmeticId) {
                                it.replaceWith(owned)
                            }
                        },
                    )
                }

                is PickerModel.Frames -> items(model.frames, key = { it.cosmetic.cosmeticId }) { owned ->
                    CosmeticCard(
                        owned = owned,
                        equipped = owned.cosmeticId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.cosmeticId) {
                                it.replaceWith(owned)
                            }
                        },
                    )
                }

                is PickerModel.Sprays -> items(model.sprays, key = { it.spray.sprayId }) { owned ->
                    SprayCard(
                        owned = owned,
                        equipped = owned.spray.sprayId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.spray.sprayId) {
                                it.placeInEmptySlot(owned.spray.sprayId)
                            }
                        },
                    )
                }

                is PickerModel.SleepingEmotes -> items(model.sleepingEmotes, key = { it.sleepingEmote.sleepingEmoteId }) { owned ->
                    SleepingEmoteCard(
                        owned = owned,
                        equipped = owned.sleepingEmote.sleepingEmoteId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.sleepingEmote.sleepingEmoteId) {
                                it.placeInEmptySlot(owned.sleepingEmote.sleepingEmoteId)
                            }
                        },
                    )
                }

                is PickerModel.Pets -> items(model.pets, key = { it.pet.petId }) { owned ->
                    PetCard(
                        owned = owned,
                        equipped = owned.pet.petId in model.equippedIds,
                        onClick = {
                            currentModel.value.toggle(owned.pet.petId) {
                                it.placeInEmptySlot(owned.pet.petId)
                            }
                        },
                    )
                }
            }
        }

        // Each entry's id is read from the model's list for its kind at entry.index, so the index
        // must lie within that list or the lookup throws; Action entries carry their own id.
        shown.forEach { entry ->
            val id = when (entry) {
                is PickerEntry.Cosmetic -> model.cosmetics()[entry.index].cosmetic.cosmeticId
                is PickerEntry.Emote -> model.emotes()[entry.index].emoteId
                is PickerEntry.Cape -> model.capes()[entry.index].cosmetic.cosmeticId
                is PickerEntry.Frame -> model.frames()[entry.index].cosmetic.cosmeticId
                is PickerEntry.Spray -> model.sprays()[entry.index].spray.sprayId
                is PickerEntry.SleepingEmote -> model.sleepingEmotes()[entry.index].sleepingEmote.sleepingEmoteId
                is PickerEntry.Pet -> model.pets()[entry.index].pet.petId
                is PickerEntry.Action -> entry.id
            }
            // Only the tile whose id equals cursor gets the accent stroke; the rest draw the same
            // 2f stroke fully transparent.
            val isCursor = id == cursor
            // The click handler ignores every button but 0 and records each left click. Clicks on
            // one tile at 0, 200 and 400 ms fire onTileClick twice, since both 200 ms gaps are
            // under 300. A gap of 300 ms or more fires nothing.
            Element(
                bounds = { accent ->
                    ElementBounds(
                        expandSize = Size(1f, 1f),
                        bounds = Stroke(if (isCursor) accent else Color(0f, 0f, 0f, 0f), 2f),
                    )
                },
                elementState = ElementState(
                    onClick = { button ->
                        if (button != 0) return@ElementState
                        val now = System.currentTimeMillis()
                        val doubleClick = lastClickKey.value == id && now - lastClickAt.value < 300L
                        lastClickKey.value = id
                        lastClickAt.value = now
                        if (doubleClick) onTileClick(entry)
                    },
                ),
            )
        }
    }
}

/**
 * The picker's decided shape for the selected cosmetic.
 */
private class PickerModel(
    val category: CosmeticCategory?,
    val fit: FitDimension?,
    val headline: String?,
    val note: String?,
    val target: PickerEntry?,
    val activeColor: Boolean,
    val aura: AuraChoice?,
    val forceToggle: Boolean,
    val onApply: () -> Unit,
)

/**
 * An aura colour choice: the current colour and its preview/commit callbacks.
 */
private class AuraChoice(
    val color: Int?,
    val active: Boolean,
    val onPreview: (Int?) -> Unit,
    val onCommit: (Int?) -> Unit,
)

/**
 * Picks one way to draw an entry's art, checked in order: a mesh goes to the item viewer, the
 * avatar handle texture draws the avatar portrait, any other texture is drawn as a fitted image,
 * and with neither the item itself is rendered.
 */
@Composable
private fun EntryArt_4(entry: PickerEntry, model: PickerModel, modifier: Modifier) {
    val mesh = entry.mesh
    when {
        // A mesh wins even when a texture is also set.
        mesh != null -> WardrobeItemViewer(mesh, model.viewerGating, modifier, zoom = entry.zoom)
        // This check must come before the general texture check, or the handle would be drawn as
        // an ordinary image.
        entry.texture == ModelEditorCosmeticsModel.AVATAR_HANDLE -> AvatarPortrait(modifier, contain = true)
        entry.texture != null -> Image(entry.texture, modifier, contentScale = ContentScale.Fit)
        // The item itself is its art: banners (and any flat item) render as one.
        else -> InventoryItem(entry.item, modifier)
    }
}

