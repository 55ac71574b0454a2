package org.melmevik.polyplus.client.gui.screens.settings

import com.mojang.blaze3d.platform.InputConstants
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.function.BooleanSupplier
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.event.Event
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.melmevik.oneconfig.api.ui.v1.keybind.KeyModifiers
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.keybind.internal.MinecraftKeybindBridgeImpl
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Reads and edits the vanilla key mappings for the keybinds settings screen and captures new
 * bindings from the current screen's input.
 */
object KeyBindsPlatform {

    const val keymap = true

    private val mc: Minecraft get() = Minecraft.getInstance()

    /**
     * Weakly keyed by each screen's Fabric event, so the events of a screen hooked twice (on every
     * init and again by start) get only one listener, and the events of discarded screens can
     * still be collected.
     */
    private val hooked = Collections.newSetFromMap(WeakHashMap<Event<*>, Boolean>())
    private var installed = false
    private var swallowKey: Int? = null
    private var swallowButton: Int? = null
    private var cancelOnRelease = false

    // Input-capture predicate registered with KeybindManager while a binding is being captured.
    private val capture = BooleanSupplier { KeyBindCapture.target != null }

    // Category namespace → owning mod's display name, cached.
    private val owners = HashMap<String, String>()

    // Maps the ids handed to the UI to their KeyMapping. An id is the mapping's name, with a
    // `#index` suffix when that name is already taken.
    private var byId: Map<String, KeyMapping> = emptyMap()

    fun rows(): List<KeyBindRow> {
        val all = mc.options.keyMappings
        val ids = HashMap<String, KeyMapping>()
        val rows = all.sorted().mapIndexed { index, mapping ->
            val baseId = mapping.name
            // Ids depend on the sorted order. If two mappings share "key.x" and sit at indexes 3
            // and 7, they get "key.x" and "key.x#7". The ids only stay valid until the next rows()
            // call rebuilds byId.
            val id = if (ids.containsKey(baseId)) "$baseId#$index" else baseId
            ids[id] = mapping
            row(mapping, id, all, index)
        }
        byId = ids
        return rows
    }

    /** Display name of the key with the given id, or null when the id is unknown. */
    fun keyLabel(keyId: String): String? =
        runCatching { InputConstants.getKey(keyId).displayName.string }.getOrNull()

    fun text(key: String): String = Component.translatable(key).string

    fun anyChanged(): Boolean = mc.options.keyMappings.any { !it.isDefault }

    fun reset(id: String) {
        val mapping = find(id) ?: return
        mapping.setKey(mapping.defaultKey)
        commit()
    }

    fun clear(id: String) {
        val mapping = find(id) ?: return
        // Already unbound: returns without saving or bumping the revision.
        if (mapping.isUnbound) return
        mapping.setKey(InputConstants.UNKNOWN)
        commit()
    }

    fun resetAll() {
        // All mappings are changed first, then saved once.
        mc.options.keyMappings.forEach { it.setKey(it.defaultKey) }
        commit()
    }

    fun start(id: String) {
        install()
        ClientPlatform.currentScreen()?.let(::hook)
        resetChord()
        // Only registered when no capture is running, so moving capture to another row doesn't add
        // the predicate twice. stop() removes it once.
        if (KeyBindCapture.target == null) KeybindManager.addInputCapture(capture)
        KeyBindCapture.target = id
        KeyBindCapture.revision++
    }

    /** Whether typed characters are held back from the game: while capturing, and until a swallowed key is released. */
    @JvmStatic
    fun blockChar(): Boolean = KeyBindCapture.target != null || swallowKey != null

    fun stop() {
        resetChord()
        // Chord state is reset before this check, so it is cleared even when nothing is being
        // captured.
        if (KeyBindCapture.target == null) return
        KeyBindCapture.target = null
        KeybindManager.removeInputCapture(capture)
        KeyBindCapture.revision++
    }

    // ─── Chord capture ────
    //
    // When the mapping being rebound is mirrored by the OneConfig keybind bridge, the keys and
    // buttons held build a live preview chord instead of rebinding to a single key. Once every
    // held input is released, the chord is handed to the bridge and capture ends.

    /** The inputs pressed for the chord being recorded (insertion order, deduped). */
    private val chordKeys = LinkedHashSet<Int>() // keyboard key codes
    private val chordMouse = LinkedHashSet<Int>() // mouse buttons
    private val heldKeys = HashSet<Int>() // currently held — used to detect "all released"
    private val heldMouse = HashSet<Int>()

    private fun bridge(): MinecraftKeybindBridgeImpl? =
        runCatching { MinecraftKeybindBridgeImpl.instance() }.getOrNull()

    private fun mirrored(key: KeyMapping): Boolean =
        runCatching { bridge()?.bindFor(key) != null }.getOrDefault(false)

    /** The mapping being captured, if the bridge mirrors it. */
    private fun chordTarget(): KeyMapping? =
        KeyBindCapture.target?.let(::find)?.takeIf(::mirrored)

    private fun resetChord() {
        KeyBindCapture.overChip = false
        chordKeys.clear(); chordMouse.clear(); heldKeys.clear(); heldMouse.clear()
        // The bridge is only asked to clear a preview that was actually set.
        if (KeyBindCapture.preview == null) return
        runCatching { bridge()?.clearPreview() }
        KeyBindCapture.preview = null
    }

    /** Pushes the inputs pressed so far into the bridge's preview for [key] and stores its label. */
    private fun preview(key: KeyMapping) {
        // Any bridge failure leaves the preview null rather than stale.
        KeyBindCapture.preview = runCatching {
            val bridge = bridge() ?: return@runCatching null
            bridge.setPreview(
                key,
                chordKeys.toIntArray().takeIf { it.isNotEmpty() },
                chordMouse.toIntArray().takeIf { it.isNotEmpty() }
            )
            bridge.previewFor(key)?.string
        }.getOrNull()
    }

    /**
     * Once nothing is held any more, hands the recorded chord to the bridge (if there is one and
     * the target is mirrored), then ends capture and commits.
     */
    private fun finishChord() {
        if (heldKeys.isEmpty() && heldMouse.isEmpty()) {
            val key = chordTarget()
            val keys = chordKeys.toIntArray().takeIf { it.isNotEmpty() }
            val mouse = chordMouse.toIntArray().takeIf { it.isNotEmpty() }
            // A chord with no inputs is not handed over, but capture still ends below.
            if (key != null && (keys != null || mouse != null)) {
                runCatching { bridge()?.menuRebind(key, keys, mouse, true) }
            }
            // stop() runs before commit, so the refreshed rows no longer show a capture in
            // progress.
            stop() // resets chord state and ends capture
            commit()
        }
    }

    private fun keyPressed(code: Int, escape: Boolean, key: () -> InputConstants.Key): Boolean {
        if (KeyBindCapture.target == null) return true
        // Escape never joins a chord. It always unbinds the target, mirrored or not.
        val chordTarget = if (escape) null else chordTarget()
        if (chordTarget != null) {
            // Mirrored binding: collect key presses into the chord.
            if (code > 0) { chordKeys += code; heldKeys += code; preview(chordTarget) }
            return false
        }
        // Remembered so the matching release is consumed too. It also blocks typed characters
        // until that release.
        swallowKey = code
        bind(if (escape) InputConstants.UNKNOWN else key())
        return false
    }

    private fun keyReleased(code: Int): Boolean {
        // Checked before the swallowed key, so chord releases always go to finishChord.
        if (heldKeys.remove(code)) { finishChord(); return false } // the chord finishes once everything is released
        if (swallowKey == code) { swallowKey = null; return false }
        return true
    }

    private fun mousePressed(button: Int): Boolean {
        if (KeyBindCapture.target == null) return true
        // A left click on the chip cancels capture on release instead of binding the button.
        if (button == 0 && KeyBindCapture.overChip) { cancelOnRelease = true; return true }
        val chordTarget = chordTarget()
        if (chordTarget != null) {
            chordMouse += button; heldMouse += button; preview(chordTarget); return false
        }
        swallowButton = button
        // Without a mirrored target, any button is bound directly, including a left click off the
        // chip.
        bind(InputConstants.Type.MOUSE.getOrCreate(button))
        return false
    }

    private fun mouseReleased(button: Int): Boolean {
        // The release is passed on so the screen sees a complete click on the chip.
        if (button == 0 && cancelOnRelease) { cancelOnRelease = false; stop(); return true }
        if (heldMouse.remove(button)) { finishChord(); return false }
        if (swallowButton == button) { swallowButton = null; return false }
        return true
    }

    /** The screen went away: drop pending swallows, and stop capture if inputs were still held. */
    private fun screenRemoved() {
        swallowKey = null
        swallowButton = null
        cancelOnRelease = false
        // Capture with nothing held survives the screen change. Only a half-pressed chord is
        // abandoned.
        if (heldKeys.isNotEmpty() || heldMouse.isNotEmpty()) stop()
    }

    /** The key ids of the bridge's bind for [key] (keys, modifiers, mouse buttons); empty when there is none. */
    private fun chordIds(key: KeyMapping): List<String> = runCatching {
        val cb = bridge()?.bindFor(key) ?: return@runCatching null
        val kc = cb.keyCodes ?: IntArray(0)
        // Key codes of zero or below are dropped. Mouse button 0 is kept because it is the left
        // button.
        val kb = kc.filter { it > 0 }.map { InputConstants.Type.KEYSYM.getOrCreate(it).name }
        kb + modifierIds(cb.mods) + (cb.mouseBtns ?: IntArray(0)).filter { it >= 0 }.map { InputConstants.Type.MOUSE.getOrCreate(it).name }
    }.getOrNull() ?: emptyList()

    /** Left and right key ids for each modifier set in [mods]. */
    private fun modifierIds(mods: Byte): List<String> = buildList {
        // Bits as used here: 1 shift, 2 control, 4 alt, 8 win. Each set bit yields both the left
        // and right key ids.
        if (KeyModifiers.has(mods, 2)) addAll(listOf("key.keyboard.left.control", "key.keyboard.right.control"))
        if (KeyModifiers.has(mods, 1)) addAll(listOf("key.keyboard.left.shift", "key.keyboard.right.shift"))
        if (KeyModifiers.has(mods, 4)) addAll(listOf("key.keyboard.left.alt", "key.keyboard.right.alt"))
        if (KeyModifiers.has(mods, 8)) addAll(listOf("key.keyboard.left.win", "key.keyboard.right.win"))
    }

    private fun bind(key: InputConstants.Key) {
        val id = KeyBindCapture.target ?: return
        find(id)?.setKey(key)
        stop()
        commit()
    }

    private fun find(id: String): KeyMapping? = byId[id]

    /** Re-syncs key mappings, saves the options, reconciles the bridge and bumps the revision
     * so the rows refresh. */
    private fun commit() {
        // Rebuilds the key-to-mapping lookup after setKey so the new binding takes effect before
        // it is saved.
        KeyMapping.resetMapping()
        mc.options.save()
        runCatching { MinecraftKeybindBridgeImpl.instance()?.reconcile() }
        KeyBindCapture.revision++
    }

    /** Builds one display row. A binding conflicts with another bound to the same key unless
     * both are at their defaults. */
    private fun row(key: KeyMapping, id: String, all: Array<KeyMapping>, order: Int): KeyBindRow {
        val conflicting = if (key.isUnbound) {
            emptyList()
        } else {
            // Identity comparison excludes the mapping itself. Two mappings that share a key at
            // their defaults are not reported.
            all.filter { it !== key && key.same(it) && (!it.isDefault || !key.isDefault) }
                .map { Component.translatable(it.name).string }
        }
        return KeyBindRow(
            id,
            Component.translatable(key.name).string,
            if (key.isUnbound) "" else key.translatedKeyMessage.string,
            key.saveString(),
            key.category.label().string,
            owner(key.category.id().namespace),
            order,
            key.isDefault,
            key.isUnbound,
            conflicting,
            if (conflicting.isEmpty()) null else
                Component.translatable("controls.keybinds.duplicateKeybinds", conflicting.joinToString(", ")).string,
            mirrored(key),
            chordIds(key),
        )
    }

    /**
     * Cached per namespace. A mod without a name, or with a blank one, shows its namespace with
     * the first letter uppercased.
     */
    private fun owner(namespace: String): String = owners.getOrPut(namespace) {
        if (namespace == "minecraft") "Minecraft"
        else FabricLoader.getInstance().getModContainer(namespace)
            .map { it.metadata.name }.filter(String::isNotBlank)
            .orElse(namespace.replaceFirstChar { it.uppercase(Locale.ROOT) })
    }

    /** Hooks capture into every screen as it initializes. Registered once. */
    private fun install() {
        if (installed) return
        installed = true
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ -> hook(screen) }
    }

    /** Registers the keyboard/mouse predicates onto this screen once; they pass events through
     * while nothing is being captured. */
    private fun hook(screen: Screen) {
        // The removal listener is attached first so held-input cleanup is in place before input is
        // captured.
        hookRemove(screen)
        ScreenKeyboardEvents.allowKeyPress(screen).takeIf(hooked::add)?.register { _, event ->
            keyPressed(event.key(), event.isEscape) { InputConstants.getKey(event) }
        }
        ScreenKeyboardEvents.allowKeyRelease(screen).takeIf(hooked::add)?.register { _, event -> keyReleased(event.key()) }
        // Swallow typed characters while capturing so they don't reach a focused text field.
        ScreenKeyboardEvents.allowCharType(screen).takeIf(hooked::add)?.register { _, _ -> KeyBindCapture.target == null && swallowKey == null }
        ScreenMouseEvents.allowMouseClick(screen).takeIf(hooked::add)?.register { _, event -> mousePressed(event.button()) }
        ScreenMouseEvents.allowMouseRelease(screen).takeIf(hooked::add)?.register { _, event -> mouseReleased(event.button()) }
    }

    /** Registers the removal listener once per screen. */
    private fun hookRemove(screen: Screen) {
        ScreenEvents.remove(screen).takeIf(hooked::add)?.register { screenRemoved() }
    }
}
