/*
 * Holds the colour-editor state for one cosmetic card and drives its live preview and saves.
 * Opening builds a draft from the colourway's base colours overlaid with the stored palette, and
 * previews it on every id. Edits and resets replace the draft and preview it again. Saving masks
 * the draft, picks target cosmetics, takes the ColourSaves lock and writes to all targets in one
 * batch. The session token links a finished save to the editor session that started it. The editor
 * must be opened before a save does anything.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalette
import org.melmevik.polyplus.client.cosmetics.colors.CustomPaletteOrder
import org.melmevik.polyplus.client.cosmetics.colors.EditorSessions
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Colour editor state for one cosmetic card: a [draft] palette shared by the
 * cosmetics in [ids], previewed live and saved to them and their counterparts.
 */
class CustomColours(val ids: List<Int>, val palette: CosmeticPalette, val colorway: String?) {
	/**
	 * Uses ids.first(), so ids must not be empty or this throws.
	 */
	private val primary: Int get() = ids.first()

	/** Counterpart cosmetics of [ids]. */
	private val counterparts by lazy { counterpartsOf(ids) }

	/** Ids held by [ColourSaves] while a save for this card is in flight. */
	private val lockIds by lazy { ColourSaves.group(ids + counterparts.sameColourway + counterparts.others) }
	/**
	 * Hands out the session tokens that open() stores and that save() checks with owns().
	 */
	private val sessions = EditorSessions()

	/** Token of the current editor session, checked before closing after a save. */
	private var session = 0L

	/** The palette slot whose colour picker is open, if any. */
	var openSlot: String? by mutableStateOf(null)
	/**
	 * Only open() and close() change this.
	 */
	var editing by mutableStateOf(false)
		private set

	/** Colours being edited, by palette slot. */
	var draft by mutableStateOf(emptyMap<String, Int>())
		private set

	/** Whether the user changed the draft in this session. */
	private var touched = false

	/** Whether the draft was loaded after the saved palettes arrived. */
	private var draftFromSaved = false

	/** Whether a colour save holding these ids is in flight. */
	val saving: Boolean get() = ColourSaves.pending(lockIds)

	/** Whether the primary cosmetic has custom colours applied locally. */
	val active: Boolean get() = CosmeticColors.revision.let { CosmeticColors.localColors(primary) != null }

	/**
	 * True while editing, or when local custom colours exist for the primary id.
	 */
	val selected: Boolean get() = editing || active

	/** The saved palette shared across [ids] and their counterparts, if any. */
	fun stored(): Map<String, Int>? = sharedPalette(
		ids, counterparts,
		CosmeticColors::localColors, CosmeticColors::remembered, localSaveOrder()
	)

	/** Whether the saved palettes have loaded. */
	val ready: Boolean get() = CosmeticColors.revision.let { CosmeticColors.palettesLoaded }

	/** Opens the editor on a fresh draft and previews it. */
	fun open() {
		// Does nothing while a save is in flight, so a write in progress never has its draft
		// reloaded.
		if (saving) return
		// Clearing touched lets refreshDraft replace this draft once the palettes load.
		touched = false
		loadDraft()
		session = sessions.open()
		editing = true
		preview()
	}

	/**
	 * Reloads the draft once the saved palettes arrive, unless the user has
	 * already changed it.
	 */
	fun refreshDraft() {
		// Reloads at most once per open. After a load with palettes ready, draftFromSaved stays
		// true, and any user change sets touched.
		if (editing && !touched && !draftFromSaved && ready) {
			loadDraft()
			preview()
		}
	}

	/**
	 * Loads the colourway's base colours, overlaid with the stored colours of
	 * slots the palette can customise.
	 */
	private fun loadDraft() {
		// Records whether palettes were loaded at load time. A draft built earlier is then
		// eligible for refreshDraft.
		draftFromSaved = CosmeticColors.palettesLoaded
		val stored = stored().orEmpty()
		val baseColours = palette.baseColors(colorway)
		// Stored values win over base ones because the right map wins in plus. Slots the palette
		// cannot customise are dropped. For example, base {a:1,b:2} with stored {b:5,c:9} and
		// customisable a,b gives {a:1,b:5}.
		draft = baseColours + stored.filterKeys { id -> palette.customizable.any { it.id == id } }
	}

	fun change(slot: String, rgb: Int) {
		if (saving) return
		touched = true
		// Masking drops the alpha byte: 0xFF112233 is stored as 0x112233.
		draft = draft + (slot to (rgb and RGB_MASK))
		preview()
	}

	fun resetDraft() {
		if (saving) return
		// Marks the draft touched so a late refreshDraft cannot overwrite the reset.
		touched = true
		draft = palette.baseColors(colorway)
		preview()
	}

	/**
	 * Saves the masked draft to every target cosmetic, holding the colour-save
	 * lock until all writes finish.
	 */
	fun save(onResult: (Result<Unit>) -> Unit) {
		if (!editing) return
		// A snapshot of the draft, so later edits change neither what is written nor the closeIf
		// comparison.
		val colors = masked(draft)
		val targets = paletteWrites(
			ids, counterparts, colors,
			owned = CosmeticCatalog.ownedCosmeticIds()::contains,
			worn = CosmeticCatalog.localEquipped().ids().toHashSet()::contains,
			savedWorn = ::savedWorn, savedKept = ::savedKept
		)
		val account = ClientPlatform.localPlayerUuid()
		val group = (ids + counterparts.sameColourway + counterparts.others).toSet()
		// If the lock is already held, onResult gets the refused result and nothing is written.
		val look = ColourSaves.start(lockIds) ?: return onResult(ColourSaves.refused())
		openSlot = null
		// Captured now, so a save finishing after a close and reopen does not close the newer
		// session.
		val token = session
		launchForAll(
			look, onResult, account, targets,
			// close only if the same session is still showing the saved colours
			closeIf = { sessions.owns(token) && masked(draft) == colors },
			onSaved = { CustomPaletteOrder.mark(account, targets) },
			afterSaved = { reconcileWornPalettes(group) }
		) { id, gen -> CosmeticColors.set(id, colors, account, gen) }
	}

	/** Closes the editor and ends the preview of every id. */
	fun close() {
		openSlot = null
		editing = false
		sessions.close()
		// Only ids were previewed, so only they end their preview.
		ids.forEach { CosmeticColors.endPreview(it) }
	}

	/** Reverts the owned targets to the designed colours. */
	fun useDesigned(onResult: (Result<Unit>) -> Unit) {
		if (saving) return onResult(ColourSaves.refused())
		// The editor closes before the revert starts, even if the lock is then refused.
		close()
		val targets = designedTargets(
			ids, counterparts,
			owned = CosmeticCatalog.ownedCosmeticIds()::contains,
			savedWorn = ::savedWorn
		)
		if (targets.isEmpty()) return
		val token = ColourSaves.start(lockIds) ?: return onResult(ColourSaves.refused())
		val account = ClientPlatform.localPlayerUuid()
		launchForAll(token, onResult, account, targets) { id, look ->
			CosmeticColors.deactivate(id, account, look)
		}
	}

	/**
	 * Runs [call] for each target while holding [token], passing the
	 * [CosmeticColors.lookGeneration] taken at launch. On success the editor
	 * closes if [closeIf] allows it; [onResult] is always told, and
	 * [afterSaved] runs after a successful batch.
	 */
	private fun launchForAll(
		token: Long,
		onResult: (Result<Unit>) -> Unit,
		account: UUID,
		targets: List<Int>,
		closeIf: () -> Boolean = { false },
		onSaved: () -> Unit = {},
		afterSaved: () -> Unit = {},
		call: suspend (Int, Long) -> Result<Unit>,
	) {
		// Read once, so every write in the batch carries the same look generation.
		val gen = CosmeticColors.lookGeneration()
		launchHolding(
			token,
			{ saveAllOrNone(targets, account, gen, onSaved, call) }
		) {
			// The editor closes before onResult is told, and afterSaved runs only after a success.
			if (it.isSuccess && closeIf()) close()
			onResult(it)
			if (it.isSuccess) afterSaved()
		}
	}

	/** Keeps only the RGB bits of each colour. */
	private fun masked(colors: Map<String, Int>) = colors.mapValues { (_, rgb) -> rgb and RGB_MASK }

	private fun preview() = ids.forEach { CosmeticColors.preview(it, draft) }

	private companion object {
		/**
		 * Keeps the low 24 bits: red, green and blue.
		 */
		const val RGB_MASK = 0xFFFFFF
	}
}
