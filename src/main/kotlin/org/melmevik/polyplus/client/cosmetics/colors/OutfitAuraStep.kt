package org.melmevik.polyplus.client.cosmetics.colors

/**
 * One step of the outfit aura sequence.
 */
sealed interface OutfitAuraStep
{
    /** Write these colors. */
    class Write(val colors: Map<String, Int>) : OutfitAuraStep

    /** Clear the written colors. */
    object Clear : OutfitAuraStep

    /** The sequence has settled. */
    object Settled : OutfitAuraStep
}
