package org.melmevik.polyplus.client.nameplate.render

import org.melmevik.polyplus.client.nameplate.NameplateEquip

/** A source of nameplate draw tags — the seam between the engine and its
 *  host draw machine.
 *
 *  Dispatch is split-phase: [prepare] computes and fills [out], then [draw]
 *  issues commands from the resolved state. [prepare] returns whether it
 *  published and [peek] asks read-only whether it would. [flush] flushes
 *  pending drawing; [endFrame] closes the frame. */
interface NameplateDrawSource {
    /** Compute for [tag] and fill [out]. Returns whether that tag published. */
    fun prepare(tag: NameplateDrawTag, out: NameplateDrawList): Boolean

    /**
     * Non-mutating availability probe using the same state [prepare] would
     * observe.
     */
    fun peek(tag: NameplateDrawTag, out: NameplateDrawList): Boolean

    /**
     * Continue a tag's lifecycle after measurement.
     */
    fun measured(tag: NameplateDrawTag)

    /** Replay the commands prepared for [tag]. */
    fun draw(tag: NameplateDrawTag, out: NameplateDrawList)

    /** Where badged items stamp for this equip configuration. */
    fun badgePlacement(equip: NameplateEquip): Int

    /** Flush pending drawing. */
    fun flush()

    /** Close the frame. */
    fun endFrame()
}
