/*
 * Keeps the player's emote wheels, each of eight slots holding an emote id or nothing, in Compose
 * state that is loaded once from a JSON file and saved on each change. Reads go through slots,
 * which hides emotes the player does not own and falls back to the first eight owned ids when no
 * wheel is stored. Each edit builds a new Stored value and passes it to update, which replaces the
 * state before saving.
 */
package org.melmevik.polyplus.client.emotes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import kotlinx.serialization.Serializable
import java.io.File

object EmoteWheels {
  const val SLOT_COUNT = 8
  /**
   * As many wheels as slots; addWheel refuses to go past this count.
   */
  const val MAX_WHEELS = SLOT_COUNT
  private val LOGGER = LogManager.getLogger("polyplus/emote-wheels")
  private val file = File("Gala Client/emote-wheels.json")

  @Serializable
  private data class Stored(
    val active: Int = 0,
    val wheels: List<List<Int?>> = emptyList(),
  )

  private var stored by mutableStateOf(load())

  /**
   * Reports one wheel even when none are stored, so the default wheel counts as wheel 0.
   */
  val wheelCount: Int get() = stored.wheels.size.coerceAtLeast(1)
  val activeIndex: Int get() = stored.active.coerceIn(0, wheelCount - 1)

  fun slots(index: Int = activeIndex): List<Int?> {
    val owned = CosmeticCatalog.ownedEmoteIds()
    val wheel = stored.wheels.getOrNull(index) ?: return defaultSlots(owned)
    return List(SLOT_COUNT) { slot -> wheel.getOrNull(slot)?.takeIf { it in owned } }
  }

  /** Return the slot the emote occupies, placing it in the first empty slot of the wheel if there is room. */
  fun addToFirstEmpty(index: Int, emoteId: Int): Int? {
    val current = slots(index) // owned-filtered view; what the user sees
    if (emoteId in current) return current.indexOf(emoteId)
    val wheel = stored.wheels.getOrNull(index)
    val raw = if (wheel != null) List(SLOT_COUNT) { wheel.getOrNull(it) } else current
    // Prefers a slot stored as null, then one that only shows null because its emote is not owned;
    // e.g. a full stored wheel [5, 9, …] with 9 unowned yields slot 1.
    val firstEmpty = raw.indexOfFirst { it == null }.takeIf { it >= 0 }
      ?: current.indexOfFirst { it == null }.takeIf { it >= 0 }
      ?: return null
    assign(index, firstEmpty, emoteId)
    return firstEmpty
  }

  fun assign(index: Int, slot: Int, emoteId: Int?) {
    if (slot !in 0 until SLOT_COUNT) return
    val wheels = materialized().toMutableList()
    // Pads with empty wheels so that index exists.
    while (wheels.size <= index) wheels.add(List(SLOT_COUNT) { null })
    val next = MutableList(SLOT_COUNT) { wheels[index].getOrNull(it) }
    // Clears any other slot holding the same emote, so an emote sits in at most one slot per
    // wheel.
    if (emoteId != null) next.indices.forEach { if (next[it] == emoteId) next[it] = null }
    next[slot] = emoteId
    wheels[index] = next
    update(stored.copy(wheels = wheels))
  }

  fun addWheel(): Boolean {
    if (wheelCount >= MAX_WHEELS) return false
    val wheels = materialized() + listOf(List(SLOT_COUNT) { null })
    update(Stored(active = wheels.lastIndex, wheels = wheels))
    return true
  }

  fun removeWheel(index: Int) {
    val wheels = materialized()
    if (wheels.size <= 1 || index !in wheels.indices) return
    val next = wheels.filterIndexed { i, _ -> i != index }
    // Removing a wheel before the active one shifts it down: active 2, remove 0 gives active 1.
    update(Stored(active = (if (index < activeIndex) activeIndex - 1 else activeIndex).coerceAtMost(next.lastIndex), wheels = next))
  }

  fun setActive(index: Int) {
    if (index == activeIndex || index !in 0 until wheelCount) return
    update(stored.copy(active = index))
  }

  fun cycle(delta: Int) {
    if (wheelCount <= 1) return
    // floorMod wraps negative steps: active 0, delta -1, three wheels gives 2.
    setActive(Math.floorMod(activeIndex + delta, wheelCount))
  }

  private fun defaultSlots(owned: Set<Int>): List<Int?> = CosmeticCatalog.allEmoteDefinitions()
    .filter { it.id in owned }
    .sortedBy { it.id }
    .take(SLOT_COUNT)
    .map { it.id }
    .let { ids -> List(SLOT_COUNT) { ids.getOrNull(it) } }

  /**
   * With nothing stored, the default owned view of wheel 0 becomes the first real wheel, so edits
   * start from what the user saw.
   */
  private fun materialized(): List<List<Int?>> = stored.wheels.ifEmpty { listOf(slots(0)) }

  private fun update(next: Stored) {
    // The state changes before the write, so a failed save is only logged and the edit stays in
    // memory.
    stored = next
    runCatching {
      file.parentFile?.mkdirs()
      file.writeText(PolyPlusClient.JSON.encodeToString(Stored.serializer(), next))
    }.onFailure { LOGGER.warn("Failed to save emote wheels", it) }
  }

  /**
   * A missing or unreadable file gives an empty Stored, which shows the default slots.
   */
  private fun load(): Stored = runCatching {
    if (file.isFile) PolyPlusClient.JSON.decodeFromString(Stored.serializer(), file.readText()) else Stored()
  }.getOrElse { LOGGER.warn("Failed to read emote wheels; starting fresh", it); Stored() }
}
