package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer

// Scrolls the grid to the item unless it already lies fully inside the viewport.
private fun CoroutineScope.revealItem(grid: LazyGridState, index: Int) {
    val visible = grid.layoutInfo.visibleItemsInfo
    val viewport = grid.layoutInfo.viewportEndOffset
    // If the item is not in the visible list it is off screen, and the grid always scrolls to it.
    val info = visible.firstOrNull { it.index == index }
    val isFullyVisible = info != null &&
        info.offset.y >= 0 &&
        info.offset.y + info.size.height <= viewport
    // `animateScrollToItem` moves the item to the top of the viewport, so returning here keeps an
    // already visible tile from jumping.
    if (isFullyVisible) return
    // The scroll is suspending, so it runs in the caller's scope, which also owns its
    // cancellation.
    launch { grid.animateScrollToItem(index) }
}

@Composable
private fun PickerGrid(
    model: PickerModel,
    shown: List<PickerEntry>,
    grid: LazyGridState,
    cursor: String,
    onTileClick: (PickerEntry) -> Unit,
) {
    // Click lambdas read the model through this holder, so a click handled after the model changes
    // acts on the current model, not the one captured earlier.
    val currentModel = rememberUpdatedState(model)
    // The double-click key and time are remembered, so they survive recomposition of the grid.
    val lastClickKey = remember { mutableStateOf<String?>(null) }
    val lastClickAt = remember { mutableLongStateOf(0L) }

    ScrollContainer(
        scrollState = grid,
        modifier = Modifier.fillMaxSize(),
        horizontal = false,
        vertical = true,
    ) {
        LazyVerticalGrid(
            state = grid,
            columns = GridCells.Adaptive(132.dp),
            contentPadding = PaddingValues(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keys are the item ids. The lazy grid rejects duplicate keys, so each id must occur
            // once per list.
            when (model) {
                is PickerModel.Cosmetics -> items(model.cosmetics, key = { it.cosmetic.cosmeticId }) { owned ->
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

        // Entries are resolved by index into the model's lists, so `shown` must be built from this
        // same model, or the lookup throws an out-of-range error.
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
            // Tiles that are not the cursor get a fully transparent stroke, which hides the
            // outline.
            val isCursor = id == cursor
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
