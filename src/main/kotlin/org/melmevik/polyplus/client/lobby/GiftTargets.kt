/*
 * Resolves which target a screen point hovers: the nearest live gift whose box touches the point,
 * or else the first live non-gift that touches it.
 */
package org.melmevik.polyplus.client.lobby

/**
 * Hover order for boxes that overlap in frame. A gift is checked before other targets, and a nearer
 * gift beats a farther one only within that class.
 */
object GiftTargets {
    fun pick(targets: List<GiftTarget>, x: Double, y: Double): GiftTarget? {
        var closest: GiftTarget? = null
        // Strict less-than keeps the earlier of two gifts at equal depth.
        for (box in targets) if (
            box.live &&
            box.gift &&
            box.box.touches(x, y) &&
            (closest == null || box.depth < closest.depth)
        ) closest = box

        if (closest != null) return closest

        // Non-gifts ignore depth and follow list order.
        return targets.firstOrNull { it.live && !it.gift && it.box.touches(x, y) }
    }
}
