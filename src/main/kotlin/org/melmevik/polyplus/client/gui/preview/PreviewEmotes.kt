/*
 * Picks the EmoteController used to draw a menu preview. Override sources with a cached emote get
 * either a frozen controller kept per emote id or a looping controller kept per channel; every
 * other source shares the idle controller. The per-channel and per-id maps persist between calls,
 * so a looping controller's state and last request carry over from one render to the next.
 */
package org.melmevik.polyplus.client.gui.preview

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.playback.EmoteController

/**
 * Playback state for the menu previews: one looping controller per channel, one frozen
 * controller per still emote id, and an idle controller for everything else.
 */
internal object PreviewEmotes {
    private val idle = EmoteController()

    private class Loop {
        val controller = EmoteController(preview = true)

        /** The emote last started on [controller], used to tell a new request from a repeat. */
        var shown: PreviewEmote? = null
    }

    /**
     * Keyed by channel string, so every request using the default empty channel shares one loop.
     */
    private val loops = HashMap<String, Loop>()

    /** One still controller per emote id. */
    private val stills = HashMap<Int, EmoteController>()

    /** Shared counter for callers' replay tokens, so tokens never repeat across callers. */
    private val plays = AtomicInteger()

    /** A fresh replay token; see [PreviewEmote.play]. */
    fun nextPlay(): Int = plays.incrementAndGet()

    /** Where a still freezes, as a fraction of the clip. */
    private const val STILL_AT = 0.4f

    /** How long an emote without a positive length is taken to last. */
    private const val UNTIMED_SECONDS = 2f

    private const val MS_PER_SECOND = 1000f

    /**
     * The controller to render [source] with. May be [idle] when the source asks for no emote
     * or the emote isn't cached.
     */
    fun controllerFor(source: PlayerPreviewSource): EmoteController {
        if (source !is PlayerPreviewSource.Override) return idle
        val wanted = source.emote ?: return idle
        val emote = CosmeticAssetCache.getEmote(wanted.id) ?: return idle
        if (wanted.still) return still(wanted.id, emote)
        val loop = loops.getOrPut(wanted.channel) { Loop() }
        val controller = loop.controller
        val playing = controller.playing
        // Only restart when the requested emote actually changed - the replay token is what
        // says so when the id is the same - or when the controller stopped playing it and
        // isn't still fading out.
        val shown = loop.shown
        // Example: shown id 5 play 2 and wanted id 5 play 3 restarts; wanted play 2 counts as a
        // repeat.
        val played = shown == null || wanted.id != shown.id || wanted.play > shown.play
        // A repeat still restarts if nothing is playing, or if a different emote is playing and
        // not blending out.
        if (played || playing == null || (playing !== emote && !controller.isBlendingOut)) {
            controller.play(emote)
            // Recording the request makes later calls with the same id and token count as repeats.
            loop.shown = wanted
        }
        return controller
    }

    /** A controller started [STILL_AT] of the way into [emote]. */
    private fun still(id: Int, emote: Emote): EmoteController =
        stills.getOrPut(id) { EmoteController(preview = true) }.also {
            // Example: a 5 s clip gives 5 × 0.4 × 1000 = 2000 ms; a non-positive length gives 800
            // ms.
            val lengthSeconds = emote.lengthSeconds.takeIf { s -> s > 0f } ?: UNTIMED_SECONDS
            // Called on every request, so each call sets the same offset again.
            it.play(emote, elapsedMs = (lengthSeconds * STILL_AT * MS_PER_SECOND).toLong())
        }
}
