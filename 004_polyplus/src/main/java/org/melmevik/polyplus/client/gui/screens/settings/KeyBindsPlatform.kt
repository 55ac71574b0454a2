/*
 * Builds the rows of the key binds settings list from the game options' binding array and applies
 * reset, clear and rebind requests to those same bindings. rows() must run before the id-based
 * calls, since it fills the byId map that reset, clear, start and bind look ids up in. start()
 * registers an input capture with KeybindManager and sets KeyBindCapture.target. consumeKey and
 * consumeMouse then either build a chord through the OneConfig bridge or bind the first press
 * directly. Changes end in commit(), which saves the options, reconciles the bridge and bumps
 * KeyBindCapture.revision.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import java.util.function.BooleanSupplier
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_38554624 as I18n
import net.minecraft.unmapped.C_23708450 as KeyBinding
import net.minecraft.unmapped.C_76792751 as KeyNames
import org.lwjgl.input.Keyboard
import org.melmevik.oneconfig.api.ui.v1.keybind.KeyModifiers
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.keybind.internal.MinecraftKeybindBridgeImpl
import org.melmevik.oneconfig.internal.legacy.InputConstants
import org.melmevik.oneconfig.internal.legacy.KeyCodes
import org.melmevik.oneconfig.internal.legacy.chat.Component

/**
 * The Minecraft keybinding layer behind the key binds settings page: reading the
 * registered bindings out of the game options, translating them, detecting
 * conflicts, rebinding (including chords through the OneConfig bridge), the
 * in-game input-capture callback, and working out which mod owns each binding.
 */
object KeyBindsPlatform {

    const val keymap: Boolean = true

    private fun getMc(): Minecraft = Minecraft.m_20213497()

    /**
     * Rows follow KeyBinding's own sort order, and the position after sorting becomes each row's
     * order. keys is passed to row() unsorted, but it is only used there to search for conflicts.
     */
    fun rows(): List<KeyBindRow> {
        val keys = bindings()
        val seen = HashMap<String, KeyBinding>()
        return keys.sorted().mapIndexed { i, it ->
            val id = if (seen.containsKey(it.m_82538581())) "${it.m_82538581()}#$i" else it.m_82538581()
            seen[id] = it
            row(it, id, keys, i)
        }.also { byId = seen }
    }

    /**
     * Legacy ids carry the raw code after the prefix, so "key.legacy.250" is named from code 250.
     * A non-numeric suffix, or a lookup that throws, yields null.
     */
    fun keyLabel(keyId: String): String? {
        if (keyId.startsWith(LEGACY_PREFIX)) {
            return keyId.removePrefix(LEGACY_PREFIX).toIntOrNull()?.let(KeyNames::m_24794391)
        }
        return runCatching { label(InputConstants.getKey(keyId)) }.getOrNull()
    }

    /**
     * A translation equal to its key is treated as missing, so fallbackText is used, and then the
     * key itself.
     */
    fun text(key: String): String {
        val translated = I18n.m_54126296(key)
        return if (translated != key) translated else fallbackText[key] ?: key
    }

    fun anyChanged(): Boolean = bindings().any { !isDefault(it) }

    fun reset(id: String) {
        // Unknown ids are ignored without committing.
        val binding = find(id) ?: return
        getMc().f_58088711.m_57488115(binding, binding.m_34830082())
        commit()
    }

    fun clear(id: String) {
        val binding = find(id) ?: return
        // Code 0 means unbound, as row() also assumes. An already-unbound binding returns early so
        // nothing is saved.
        if (binding.m_31350030() == 0) return
        getMc().f_58088711.m_57488115(binding, 0)
        commit()
    }

    fun resetAll() {
        // Sets each binding directly instead of going through the options setter that reset and
        // clear use. The single commit afterwards saves all of them.
        bindings().forEach { it.m_05281935(it.m_34830082()) }
        commit()
    }

    fun start(id: String) {
        resetChord()
        // The capture is added only when none is active, so moving to another row mid-capture does
        // not register it twice.
        if (KeyBindCapture.target == null) {
            KeybindManager.addInputCapture(capture)
        }
        KeyBindCapture.target = id
        KeyBindCapture.revision++
    }

    fun stop() {
        resetChord()
        // resetChord runs even when idle. Removal happens only if start had registered the
        // capture.
        if (KeyBindCapture.target == null) return
        KeyBindCapture.target = null
        KeybindManager.removeInputCapture(capture)
        KeyBindCapture.revision++
    }

    @JvmStatic
    fun consumeKey(key: Int, pressed: Boolean): Boolean {
        if (KeyBindCapture.target != null) {
            // Non-positive keys are swallowed while capturing.
            if (key <= 0) return true
            val chord = if (key == Keyboard.KEY_ESCAPE) null else chordTarget()
            if (chord != null) {
                if (pressed) {
                    val code = KeyCodes.fromLegacy(key).value
                    // Keys with no positive modern code are consumed but add nothing to the chord.
                    if (code > 0) {
                        chordKeys.add(code)
                        heldKeys.add(key)
                        preview(chord)
                    }
                } else if (heldKeys.remove(key)) {
                    // finishChord does nothing until every held key and button has been released.
                    finishChord()
                }
                return true
            }
            if (!pressed) return false
            // Set before bind(), because bind() ends the capture. The same key's later events are
            // still consumed until its release clears this.
            swallowKey = key
            // Escape unbinds the key
            bind(if (key == Keyboard.KEY_ESCAPE) 0 else key)
            return true
        }
        val swallow = swallowKey
        if (swallow != null) {
            if (key <= 0) return true
            // Other keys pass through while one key is being swallowed.
            if (key != swallow) return false
            if (!pressed) swallowKey = null
            return true
        }
        return false
    }

    @JvmStatic
    fun consumeMouse(button: Int, pressed: Boolean): Boolean {
        // The cancelOnRelease check comes before the capture check, because stop() has usually
        // already cleared the target when the release arrives.
        if (button < 0) return false
        // A left press over the chip only arms cancelOnRelease and passes through. The matching
        // release then stops the capture without binding anything.
        if (button == 0 && cancelOnRelease && !pressed) {
            cancelOnRelease = false
            stop()
            return false
        }
        if (KeyBindCapture.target != null) {
            if (button == 0 && KeyBindCapture.overChip) {
                if (pressed) cancelOnRelease = true
                return false
            }
            val chord = chordTarget()
            if (chord != null) {
                if (pressed) {
                    chordMouse.add(KeyCodes.mouseFromLegacy(button))
                    heldMouse.add(button)
                    preview(chord)
                    return true
                }
                if (heldMouse.remove(button)) {
                    finishChord()
                    return true
                }
                // Releasing a button that was not pressed during this chord is not consumed.
                return false
            }
            if (!pressed) return false
            swallowButton = button
            // Mouse buttons are stored as negative codes offset by 100
            bind(button - 100)
            return true
        }
        // Consumes the one release that follows a mouse bind.
        if (!pressed && swallowButton == button) {
            swallowButton = null
            return true
        }
        return false
    }

    /**
     * The same instance is added in start() and removed in stop(). It reports true only while a
     * target is set.
     */
    private val capture = BooleanSupplier { KeyBindCapture.target != null }
    /**
     * Caches owner() results by "category|name". Vanilla categories are answered before the cache
     * is used.
     */
    private val owners = HashMap<String, String>()
    private const val LEGACY_PREFIX = "key.legacy."
    private val vanillaCategories = setOf(
        "key.categories.movement",
        "key.categories.misc",
        "key.categories.multiplayer",
        "key.categories.gameplay",
        "key.categories.ui",
        "key.categories.inventory",
        "key.categories.stream",
    )

    /**
     * These tokens are never tried as mod ids.
     */
    private val ignoredTokens = setOf(
        "key", "keys", "keybind", "keybinds", "keybinding", "keybindings",
        "category", "categories", "minecraft", "java", "fabricloader",
    )
    private val fallbackText = mapOf(
        "controls.keybinds.title" to "Key Binds",
    )
    private var byId: Map<String, KeyBinding> = emptyMap()
    /**
     * Holds the legacy key code that triggered the last direct bind, until that key is released.
     */
    private var swallowKey: Int? = null
    private var swallowButton: Int? = null
    private var cancelOnRelease = false
    /**
     * Modern key and mouse codes in the order they were pressed, handed to the bridge as the
     * chord.
     */
    private val chordKeys = LinkedHashSet<Int>()
    private val chordMouse = LinkedHashSet<Int>()
    /**
     * Legacy codes still held down. They are used only to tell when the chord is complete.
     */
    private val heldKeys = HashSet<Int>()
    private val heldMouse = HashSet<Int>()

    /**
     * The live options array, so changes made to its entries are what commit() saves.
     */
    private fun bindings(): Array<KeyBinding> = getMc().f_58088711.f_41636781

    private fun find(id: String): KeyBinding? = byId[id]

    private fun isDefault(b: KeyBinding): Boolean = b.m_31350030() == b.m_34830082()

    /**
     * Any failure, a missing bridge or an unmirrored binding gives an empty list.
     */
    private fun chordIds(key: KeyBinding): List<String> {
        return runCatching {
            val bridge = bridge() ?: return@runCatching null
            val shortcut = bridge.bindFor(key) ?: return@runCatching null
            // Null code arrays count as empty. Key codes of zero or below and negative button codes
            // are dropped before naming.
            val keys = (shortcut.keyCodes ?: IntArray(0))
                .filter { it > 0 }
                .map { InputConstants.Type.KEYBOARD.getOrCreate(it).name }
                .plus(modifierIds(shortcut.mods))
            val buttons = (shortcut.mouseBtns ?: IntArray(0))
                .filter { it >= 0 }
                .map { InputConstants.Type.MOUSE.getOrCreate(it).name }
            keys + buttons
        }.getOrNull() ?: emptyList()
    }

    /**
     * Each flag adds both the left and right ids. When has() reports both 2 and 1, the result is
     * the two control ids followed by the two shift ids.
     */
    private fun modifierIds(mods: Byte): List<String> {
        val ids = mutableListOf<String>()
        if (KeyModifiers.has(mods, 2.toByte())) {
            ids += listOf("key.keyboard.left.control", "key.keyboard.right.control")
        }
        if (KeyModifiers.has(mods, 1.toByte())) {
            ids += listOf("key.keyboard.left.shift", "key.keyboard.right.shift")
        }
        if (KeyModifiers.has(mods, 4.toByte())) {
            ids += listOf("key.keyboard.left.alt", "key.keyboard.right.alt")
        }
        if (KeyModifiers.has(mods, 8.toByte())) {
            ids += listOf("key.keyboard.left.win", "key.keyboard.right.win")
        }
        return ids
    }

    private fun bridge(): org.melmevik.oneconfig.api.ui.v1.keybind.internal.MinecraftKeybindBridgeImpl? {
        // A throwing instance() is treated the same as an absent bridge.
        return runCatching {
            org.melmevik.oneconfig.api.ui.v1.keybind.internal.MinecraftKeybindBridgeImpl.instance()
        }.getOrNull()
    }

    private fun mirrored(key: KeyBinding): Boolean {
        return runCatching { bridge()?.bindFor(key) != null }.getOrDefault(false)
    }

    /**
     * Null when not capturing, when the id no longer resolves, or when the bridge has no shortcut
     * for the binding. Only mirrored bindings get chord capture.
     */
    private fun chordTarget(): KeyBinding? {
        val target = KeyBindCapture.target ?: return null
        val key = find(target) ?: return null
        return key.takeIf(::mirrored)
    }

    private fun resetChord() {
        KeyBindCapture.overChip = false
        chordKeys.clear()
        chordMouse.clear()
        heldKeys.clear()
        heldMouse.clear()
        // The bridge preview is cleared only if a preview text was recorded.
        if (KeyBindCapture.preview == null) return
        runCatching { bridge()?.clearPreview() }
        KeyBindCapture.preview = null
    }

    private fun preview(key: KeyBinding) {
        KeyBindCapture.preview = runCatching {
            val bridge = bridge() ?: return@runCatching null
            // Empty key or button sets are sent as null, not as empty arrays.
            bridge.setPreview(key, chordKeys.toIntArray().takeIf { it.isNotEmpty() }, chordMouse.toIntArray().takeIf { it.isNotEmpty() })
            bridge.previewFor(key)?.m_30058393()
        }.getOrNull()
    }

    private fun finishChord() {
        // For example, while holding Ctrl and then pressing and releasing K, nothing happens until
        // Ctrl is released too. Then both keys are rebound together.
        if (heldKeys.isNotEmpty() || heldMouse.isNotEmpty()) return
        val key = chordTarget()
        val keys = chordKeys.toIntArray().takeIf { it.isNotEmpty() }
        val buttons = chordMouse.toIntArray().takeIf { it.isNotEmpty() }
        // Copies are taken before stop(), because stop() clears the chord sets through resetChord.
        // An empty chord skips the rebind but still ends the capture and commits.
        if (key != null && (keys != null || buttons != null)) {
            runCatching { bridge()?.menuRebind(key, keys, buttons, true) }
        }
        stop()
        commit()
    }

    /**
     * Without a bridge shortcut, or on any failure, the plain key text is shown.
     */
    private fun comboText(key: KeyBinding, fallback: String): String {
        return runCatching {
            val shortcut = bridge()?.bindFor(key) ?: return@runCatching null
            org.melmevik.oneconfig.api.ui.v1.keybind.internal.MinecraftKeybindBridgeImpl
                .comboLabel(shortcut, Component.literal(fallback))?.m_30058393()
        }.getOrNull() ?: fallback
    }

    private fun clashes(key: KeyBinding, other: KeyBinding): Boolean {
        return runCatching {
            val bridge = bridge() ?: return@runCatching null
            // The bridge decides only when at least one of the two bindings is mirrored.
            // Otherwise, or on failure or a null answer, the bindings clash when their codes are
            // equal.
            if (bridge.bindFor(key) == null && bridge.bindFor(other) == null) return@runCatching null
            bridge.menuConflict(key, other)
        }.getOrNull() ?: (other.m_31350030() == key.m_31350030())
    }

    private fun bind(code: Int) {
        // If the target id no longer resolves, nothing is rebound, but the capture still stops and
        // commit still runs.
        val binding = KeyBindCapture.target?.let(::find)
        if (binding != null) getMc().f_58088711.m_57488115(binding, code)
        stop()
        commit()
    }

    private fun commit() {
        KeyBinding.m_95396469()
        getMc().f_58088711.m_18664673()
        // Reconcile failures are ignored, so the revision still increases after the options are
        // saved.
        runCatching { MinecraftKeybindBridgeImpl.instance()?.reconcile() }
        KeyBindCapture.revision++
    }

    private fun keyId(code: Int): String {
        val key = KeyCodes.fromLegacy(code)
        // Code 0 keeps the unknown key's name. Any other unmapped code, such as 250, becomes
        // "key.legacy.250", which keyLabel can read back.
        return if (key == InputConstants.UNKNOWN && code != 0) "$LEGACY_PREFIX$code" else key.name
    }

    private fun keyText(code: Int): String {
        val key = KeyCodes.fromLegacy(code)
        return if (key == InputConstants.UNKNOWN) KeyNames.m_24794391(code) else label(key)
    }

    private fun label(key: InputConstants.Key): String {
        val text = key.displayName.m_30058393()
        // Only mouse keys whose display name is still an untranslated "key." string are renamed.
        // Any other mouse key with value 4 would read "Button 4".
        if (key.type != InputConstants.Type.MOUSE || !text.startsWith("key.")) return text
        return when (key.name) {
            "key.mouse.left" -> "Left Button"
            "key.mouse.right" -> "Right Button"
            "key.mouse.middle" -> "Middle Button"
            else -> "Button ${key.value}"
        }
    }

    private fun row(key: KeyBinding, id: String, all: Array<KeyBinding>, order: Int): KeyBindRow {
        val code = key.m_31350030()
        val unbound = code == 0
        // Unbound rows list no conflicts. Other bindings are excluded by identity and reported by
        // translated name.
        val conflicts = if (unbound) emptyList() else all
            .filter { it !== key && clashes(key, it) }
            .map { I18n.m_54126296(it.m_82538581()) }
        val conflict = conflicts.takeIf { it.isNotEmpty() }?.joinToString(", ")
            ?.let { "This key is also used for: $it" }
        val display = I18n.m_54126296(key.m_82538581())
        // Unbound bindings show an empty key text.
        val value = if (unbound) "" else comboText(key, keyText(code))
        return KeyBindRow(
            id = id,
            name = display,
            key = value,
            keyId = keyId(code),
            category = I18n.m_54126296(key.m_15552056()),
            owner = owner(key),
            order = order,
            isDefault = isDefault(key),
            unbound = unbound,
            conflictNames = conflicts,
            conflictMessage = conflict,
            chord = mirrored(key),
            chordKeys = chordIds(key),
        )
    }

    private fun owner(key: KeyBinding): String {
        if (key.m_15552056() in vanillaCategories) return "Minecraft"
        val cacheKey = "${key.m_15552056()}|${key.m_82538581()}"
        // Candidates come from the name's pieces, then the category's pieces, then the whole
        // category with only letters, digits, '_' and '-' kept. For "key.examplemod.open" in
        // "key.categories.examplemod", the order is examplemod, open, keycategoriesexamplemod. The
        // first loaded mod with a non-blank name wins, and otherwise the translated category is
        // used.
        return owners.getOrPut(cacheKey) {
            val category = key.m_15552056().lowercase().filter { it.isLetterOrDigit() || it == '_' || it == '-' }
            val tokens = tokens(key.m_82538581()) + tokens(key.m_15552056()) + category
            tokens.filter { it.isNotEmpty() && it !in ignoredTokens }
                .distinct()
                .firstNotNullOfOrNull { id ->
                    FabricLoader.getInstance().getModContainer(id).map { it.metadata.name }.orElse(null)
                        ?.takeIf(String::isNotBlank)
                } ?: I18n.m_54126296(key.m_15552056())
        }
    }

    private fun tokens(text: String): List<String> {
        // Adjacent separators produce empty pieces, which owner() filters out.
        return text.lowercase().split('.', ':', ' ', '/')
    }
}
