/*
 * Turns the metadata JSON of installed cosmetic and pet assets into a "try it" panel for a
 * preview: tryInfo reads every id's metadata and collects deduplicated TryActions and descriptive
 * sentences, and the composables render them as chips and text. rememberTryInfo caches that result
 * per id list and asset install state, while rememberTryOn keeps one PreviewTryOn per key. A chip
 * click goes through run to the matching PreviewTryOn call, and a Hold chip shows as selected
 * while its signal is held.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Locale

import org.melmevik.design.ui.components.Chip
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.pets.PetAssets

@Composable
fun rememberTryOn(key: Any?): PreviewTryOn {
    // A new PreviewTryOn is created only when key changes, so chip state survives recomposition.
    val tryOn = remember(key) { PreviewTryOn() }
    // Keyed on the instance, so when key changes or the caller leaves composition, the old
    // instance is reset and no held signal stays active.
    DisposableEffect(tryOn) { onDispose { tryOn.reset() } }
    return tryOn
}

@Composable
fun rememberTryInfo(ids: List<Int>?): TryInfo {
    // Read during composition so it can serve as a remember key: when installs changes, tryInfo
    // runs again and picks up assets installed after the first composition.
    val installs = CosmeticAssetCache.installs
    return remember(ids, installs) {
        if (ids == null) TryInfo.EMPTY else tryInfo(ids)
    }
}

@Composable
fun TryOnBar(info: TryInfo, tryOn: PreviewTryOn, modifier: Modifier = Modifier) {
    // Sentences are not drawn here (TryOnLines shows them), so metadata that yields only lines
    // gives no bar at all.
    if (info.actions.isEmpty()) return
    Column(
        modifier
            .fillMaxWidth()
            .themedSurface(SurfaceKind.Field, PolyTheme.shape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Try it", color = PolyTheme.current.textColorSecondary, style = PolyTheme.current.typography.small)
        // Height is capped at MAX_ACTIONS_HEIGHT; once the wrapped chips are taller than that,
        // they scroll.
        ScrollContainer(
            rememberScrollState(),
            Modifier.fillMaxWidth().heightIn(max = MAX_ACTIONS_HEIGHT),
        ) {
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (action in info.actions) {
                    // Only Hold actions can show as selected; pulses, jumps, wear-again and
                    // effects are one-shot and never stay selected.
                    val held = action is TryAction.Hold && tryOn.isHeld(action.signal)
                    Chip(
                        action.label,
                        selected = held,
                        onClick = { action.run(info, tryOn) },
                        size = ControlSize.Compact,
                    )
                }
            }
        }
    }
}

@Composable
fun TryOnLines(info: TryInfo) {
    if (info.lines.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        info.lines.forEach {
            Text(it, color = PolyTheme.current.textColorSecondary, style = PolyTheme.current.typography.small)
        }
    }
}

/**
 * WearAgain passes info.targets, which holds each id together with both of its resolved variants,
 * not just the ids the caller passed.
 */
private fun TryAction.run(info: TryInfo, tryOn: PreviewTryOn) = when (this) {
    is TryAction.Hold -> tryOn.toggle(signal)
    is TryAction.Pulse -> tryOn.pulse(signal)
    TryAction.Jump -> tryOn.jump()
    TryAction.WearAgain -> tryOn.wearAgain(info.targets)
    is TryAction.Effect -> tryOn.fire(name)
}

/** What can be tried for these ids, read from the installed assets' metadata. Empty when none offers anything. */
@Suppress("CyclomaticComplexMethod")
fun tryInfo(ids: List<Int>): TryInfo {
    // Keyed by action key with insertion order kept, so chips appear in the order the metadata was
    // read and each key gets one chip.
    val actions = LinkedHashMap<String, TryAction>()
    val lines = LinkedHashSet<String>()
    // Each id falls back to its variant for true, then for false; an id where none has readable
    // metadata adds nothing.
    for (id in ids) {
        val meta = metaOf(id)
            ?: metaOf(CosmeticCatalog.resolveVariantForSkin(id, true))
            ?: metaOf(CosmeticCatalog.resolveVariantForSkin(id, false))
            ?: continue
        read(meta, actions, lines)
    }
    // Returning EMPTY early skips the variant lookups for targets when nothing is offered.
    if (actions.isEmpty() && lines.isEmpty()) return TryInfo.EMPTY
    // A set, so a variant that resolves to the id itself, or one shared between ids, appears only
    // once.
    val targets = ids.flatMapTo(HashSet()) { id ->
        listOf(id, CosmeticCatalog.resolveVariantForSkin(id, true), CosmeticCatalog.resolveVariantForSkin(id, false))
    }
    return TryInfo(actions.values.toList(), lines.toList(), targets)
}

/**
 * Any exception while looking up the asset, and any JSON that fails to parse or is not an object,
 * becomes null, so tryInfo simply skips that id.
 */
private fun metaOf(id: Int): JsonObject? {
    val json = runCatching {
        CosmeticAssetCache.getAttachedCosmetic(id)?.scene?.asset?.metaJson()
            ?: PetAssets.get(id)?.cosmetic?.metaJson()
    }.getOrNull() ?: return null
    return runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull()
}

@Suppress("NestedBlockDepth")
private fun read(meta: JsonObject, actions: MutableMap<String, TryAction>, lines: MutableSet<String>) {
    for (reaction in meta.array("reactions").objects()) {
        val name = reaction.string("signal")
        // A missing signal name or one not in SIGNAL_NAMES gives -1.
        val index = if (name != null) PlayerSignals.SIGNAL_NAMES.indexOf(name) else -1
        val trigger = reaction.string("on")
        // A reaction without a known signal offers an action only when triggered "on" equip
        // (WearAgain); otherwise it only adds a sentence.
        if (index < 0) {
            if (trigger == "equip") {
                add(actions, TryAction.WearAgain)
                lines += "Plays when you put it on"
                continue
            }
            lines += "Plays when it comes into view"
            continue
        }
        // A "while" trigger gives a held toggle and any other trigger a pulse, although actionFor
        // turns a non-held AL into Jump.
        add(actions, actionFor(index, trigger == "while"))
        // Signals with no phrase still add their action but no sentence; for AL, only "start" and
        // "stop" triggers have one.
        val phrase = phrase(index, trigger) ?: continue
        // When a reaction has both, "effect" wins over "colorway".
        lines += when {
            reaction.string("effect") != null -> "Plays an effect $phrase"
            reaction.string("colorway") != null -> "Changes color $phrase"
            else -> "Reacts $phrase"
        }
    }
    // Spring bones count only when the value is a primitive above zero; a missing or non-primitive
    // entry counts as 0.
    val bendy = (meta.get("spring_bones")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0) > 0
    val controlled = (meta.array("controllers")?.size() ?: 0) > 0
    val pet = meta.get("pet")?.isJsonObject == true
    if (bendy) lines += "Swings as you move"
    // A pet takes this first branch even when it also has spring bones, so it gets the "Swings"
    // line but not Jump or GENERAL_SIGNALS.
    when {
        pet -> {
            val clips = clipNames(meta)
            // The hurt pulse goes in before the pet's held signals and is dropped by add if a
            // reaction already held FLINCH_SIGNAL.
            if (FLINCH_SIGNAL.plays(clips)) add(actions, TryAction.Pulse(FLINCH_SIGNAL, "Get hurt"))
            for (signal in PET_SIGNALS) {
                if (signal.plays(clips)) add(actions, actionFor(signal, true))
            }
        }
        // Non-pet pieces get Jump, held toggles for GENERAL_SIGNALS and a hurt pulse; add keeps
        // any earlier action with the same key.
        bendy || controlled -> {
            add(actions, TryAction.Jump)
            for (signal in GENERAL_SIGNALS) add(actions, actionFor(signal, true))
            add(actions, TryAction.Pulse(FLINCH_SIGNAL, "Get hurt"))
        }
    }
    // Every name under effects.named becomes an Effect chip, but only the four server moments add
    // a sentence.
    val moments = meta.get("effects")?.takeIf { it.isJsonObject }?.asJsonObject
    for (named in moments.array("named").strings()) {
        add(actions, TryAction.Effect(named, effectLabel(named)))
        momentLine(named)?.let { lines += it }
    }
}

/** Short lower-case names of this pet's clips, preferring those qualified by the model id. */
private fun clipNames(meta: JsonObject): Set<String> {
    val raw = meta.array("clips").objects().mapNotNull { it.string("name") }
    val id = meta.string("id")
    // Example: with id "fox" and clips "a.fox.Sleep" and "a.cat.Run", only the first contains
    // ".fox.", giving {"sleep"}; if no clip contains the qualifier, every clip is used.
    val qualifier = if (id != null) ".$id." else null
    val own = if (qualifier != null) raw.filter { qualifier in it } else raw
    val names = (own.ifEmpty { raw })
    return names.mapTo(HashSet()) { it.substringAfterLast('.').lowercase(Locale.ROOT) }
}

/** Whether this signal has a clip this pet makes. A signal with no expectation always reacts. */
private fun Int.plays(clips: Set<String>): Boolean {
    // Example: signal 4 is offered when the pet has a "rain" or a "shake" clip.
    val expected = PET_CLIPS[this] ?: return true
    return expected.any { it in clips }
}

/** A held action replaces a pulse on the same signal; a pulse is dropped when that signal is already held. */
private fun add(actions: MutableMap<String, TryAction>, action: TryAction) {
    // The order of calls matters: a Pulse arriving after a Hold on the same signal is ignored, and
    // a Hold arriving after a Pulse removes it and goes in at the end of the order.
    if (action is TryAction.Pulse && "hold:${action.signal}" in actions) return
    if (action is TryAction.Hold) actions.remove("pulse:${action.signal}")
    // When keys repeat, as with Jump added twice, the first action is kept along with its place.
    actions.putIfAbsent(action.key, action)
}

/**
 * AL and FLINCH_SIGNAL get fixed labels; other signals take LABELS or derived words, e.g.
 * actionFor(16, true) gives Hold(16, "Walk").
 */
private fun actionFor(signal: Int, hold: Boolean): TryAction {
    return when {
        hold && signal == AL -> TryAction.Hold(signal, "In the air")
        hold && signal == FLINCH_SIGNAL -> TryAction.Hold(signal, "Hurt")
        signal == AL -> TryAction.Jump
        signal == FLINCH_SIGNAL -> TryAction.Pulse(signal, "Get hurt")
        hold -> TryAction.Hold(signal, LABELS[signal] ?: signalWords(signal))
        else -> TryAction.Pulse(signal, LABELS[signal] ?: signalWords(signal))
    }
}

private fun signalWords(signal: Int): String {
    // An index outside SIGNAL_NAMES gives the label "Try".
    val name = PlayerSignals.SIGNAL_NAMES.getOrNull(signal) ?: return "Try"
    // Example: a name "is_foo_bar" becomes "Foo bar".
    val words = name.removePrefix("is_").replace('_', ' ')
    return words.replaceFirstChar { it.uppercase() }
}

private fun phrase(signal: Int, trigger: String?): String? {
    // Only AL's sentence depends on the trigger; every other signal uses PHRASES whatever the
    // trigger, and null when it has no entry.
    if (signal == AL) return when (trigger) {
        "start" -> "when you land"
        "stop" -> "when you jump"
        else -> null
    }
    return PHRASES[signal]
}

/** A named effect's button label. */
private fun effectLabel(name: String): String = when (name) {
    "join" -> "Join"
    "kill" -> "Kill"
    "death" -> "Death"
    "respawn" -> "Respawn"
    else -> name.replace('_', ' ').replace('-', ' ').replaceFirstChar { it.uppercase() }
}

/** The sentence for a server moment, where the name knows one; null otherwise. */
private fun momentLine(name: String): String? = when (name) {
    "join" -> "Plays an effect when you join a server"
    "kill" -> KILL_LINE
    "death" -> "Plays an effect where you die"
    "respawn" -> "Plays an effect when you respawn"
    else -> null
}

/**
 * Takes a null receiver, so chains like moments.array work when "effects" is missing; a missing or
 * non-array entry gives null.
 */
private fun JsonObject?.array(key: String): JsonArray? = this?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray

private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * Elements that are not objects are dropped, and a null array gives an empty list.
 */
private fun JsonArray?.objects(): List<JsonObject> =
    this?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }.orEmpty()

/**
 * Non-primitive elements are dropped, and a null array gives an empty list.
 */
private fun JsonArray?.strings(): List<String> =
    this?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()

/**
 * Signal index that actionFor and phrase handle apart from the tables: held it reads "In the air",
 * otherwise it becomes Jump.
 */
private const val AL = 11
private const val FLINCH_SIGNAL = 7
private const val KILL_LINE = "Plays an effect when you get a kill, only on servers that support it"
private val MAX_ACTIONS_HEIGHT = 96.dp

/** Signals offered for pieces with spring bones or controllers. */
private val GENERAL_SIGNALS = intArrayOf(16, 1, 0)
/**
 * Offered as held toggles on pets, each only when plays finds one of its PET_CLIPS names.
 */
private val PET_SIGNALS = intArrayOf(15, 4, 13, 14, 8)
/** Clip names a pet needs for a signal to be offered. No entry means the signal always reacts. */
private val PET_CLIPS = mapOf(
    FLINCH_SIGNAL to listOf("flinch"),
    15 to listOf("alert"),
    4 to listOf("rain", "shake"),
    13 to listOf("sleep", "lie", "sit"),
    14 to listOf("celebrate"),
    8 to listOf("glide"),
)
/**
 * Signals missing here (7 and 11 are handled by actionFor first) fall back to signalWords.
 */
private val LABELS = mapOf(
    0 to "Sneak",
    1 to "Sprint",
    2 to "Swim",
    3 to "In water",
    4 to "Rain",
    5 to "Snow",
    6 to "On fire",
    8 to "Glide",
    9 to "Fly",
    10 to "Fall",
    12 to "Ride",
    13 to "Sleep",
    14 to "Emote",
    15 to "Fight",
    16 to "Walk",
    21 to "Ocean",
)
// Sentence endings describing when each signal applies.
private val PHRASES = mapOf(
    0 to "when you sneak",
    1 to "when you sprint",
    2 to "when you swim",
    3 to "in water",
    4 to "in the rain",
    5 to "in the snow",
    6 to "when you're on fire",
    FLINCH_SIGNAL to "when you get hurt",
    8 to "when you glide",
    9 to "when you fly",
    10 to "when you fall",
    12 to "when you ride",
    13 to "when you sleep",
    14 to "when you emote",
    15 to "in a fight",
    16 to "when you move",
    21 to "in the ocean",
)
