/*
 * Lists Emotecraft's client emotes and plays or stops them on the local player. It reaches
 * Emotecraft only through reflected static methods. The lazy api is resolved at most once, on the
 * first call to emotes, play or stop through usable. It stays null when the mod is missing or the
 * lookup fails. Each Emote keeps the opaque animation object so that play can hand it back
 * unchanged. Its display name is pulled from that object by reflection and parsed as a text
 * component.
 */
package org.melmevik.polyplus.compat

import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import java.lang.reflect.Method
import net.minecraft.class_5455
import net.minecraft.class_8824
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Reads the emotes registered with Emotecraft and plays them through its client API.
 *
 * Emotecraft is only reached through reflection, and the lookup is deferred until an emote is
 * requested, so `io.github.kosmx.emotes.api.events.client.ClientEmoteAPI` is never loaded when
 * Emotecraft isn't installed.
 */
object EmotecraftCompat {
    private const val API = "io.github.kosmx.emotes.api.events.client.ClientEmoteAPI"
    private const val NAME_KEY = "name"
    private const val UNNAMED = "Unnamed emote"

    /**
     * Every call below reports its failures here, and usable checks its broken state before
     * touching any reflected method.
     */
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/EmotecraftCompat"))

    /**
     * The reflected Emotecraft API, resolved once and only when Emotecraft is present.
     */
    private val api: Api? by lazy {
        if (!Mods.emotecraft) {
            null
        } else try {
            val owner = Class.forName(API)
            // playEmote is matched by parameter count alone, so whatever type its single animation
            // parameter has is accepted.
            Api(owner.getMethod("clientEmoteList"), Reflect.methodByArity(owner, "playEmote", 1), owner.getMethod("stopEmote"))
        } catch (error: Throwable) {
            hook.fail("Emotecraft has no client emote API; its emotes won't show in the emote wheel", error)
            null
        }
    }

    /**
     * animation is the untouched Emotecraft object, passed back as is when the emote is played.
     */
    class Emote internal constructor(val name: String, internal val animation: Any)

    private class Api(val list: Method, val play: Method, val stop: Method)

    /** Every registered client emote, alphabetically, empty when Emotecraft isn't installed. */
    fun emotes(): List<Emote> {
        val api = usable() ?: return emptyList()
        /**
         * Null entries are dropped, and a result that isn't a Collection lands in the catch. Names
         * sort case-insensitively, so "apple", "Bow", "cat" keep that order.
         */
        return try {
            (api.list.invoke(null) as Collection<*>)
                .filterNotNull()
                .map { Emote(displayName(it), it) }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        } catch (error: Throwable) {
            hook.fail("Could not read Emotecraft's emotes", error)
            emptyList()
        }
    }

    /**
     * Plays [emote] on the local player through Emotecraft.
     *
     * @return whether Emotecraft accepted it.
     */
    fun play(emote: Emote): Boolean {
        val api = usable() ?: return false
        // Outside a world nothing is invoked, and the call reports false.
        if (!ClientPlatform.inWorld()) return false
        return try {
            // Only a Boolean true counts as accepted, so a null or any other return value gives
            // false.
            api.play.invoke(null, emote.animation) == true
        } catch (error: Throwable) {
            hook.fail("Could not play an Emotecraft emote", error)
            false
        }
    }

    /** Stops whatever emote is currently playing. */
    fun stop() {
        val api = usable() ?: return
        if (!ClientPlatform.inWorld()) return
        try {
            api.stop.invoke(null)
        } catch (error: Throwable) {
            hook.fail("Could not stop the Emotecraft emote", error)
        }
    }

    /** Repeated failures cost nothing: a broken hook short-circuits before it's re-entered. */
    private fun usable(): Api? = if (hook.broken) null else api

    /**
     * The emote's name as plain text, or [UNNAMED] when it has no readable name.
     */
    private fun displayName(animation: Any): String {
        // A null raw name becomes "", and any blank result becomes UNNAMED.
        val name = text(rawName(animation))
        return name.ifBlank { UNNAMED }
    }

    private fun rawName(animation: Any): Any? {
        // When data() exists and returns non-null, its getRaw result is final even if it is null.
        // extraData is consulted only when data is missing or returns null.
        Reflect.method(animation.javaClass, "data")?.invoke(animation)?.let { data ->
            return Reflect.method(data.javaClass, "getRaw", String::class.java)?.invoke(data, NAME_KEY)
        }
        // Without a data accessor, fall back to the name in the animation's extraData map.
        val extra = Reflect.field(animation.javaClass, "extraData")?.get(animation) as? Map<*, *>
        return extra?.get(NAME_KEY)
    }

    /**
     * Parses Emotecraft's serialized text as a Minecraft text component and returns its plain
     * string, or the raw text itself when it can't be parsed.
     */
    private fun text(raw: Any?): String {
        if (raw == null) return ""
        val json = raw.toString()
        if (json.isBlank()) return ""
        return try {
            // Any failure while building the ops or parsing falls back to the raw JSON string,
            // including getOrThrow on an invalid component.
            val ops = class_5455.field_40585.method_57093(JsonOps.INSTANCE)
            class_8824.field_46597.parse(ops, JsonParser.parseString(json)).getOrThrow().string
        } catch (_: Throwable) {
            json
        }
    }
}
