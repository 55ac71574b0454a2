/*
 * Turns a colour-save hold into a callback that releases it.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves

internal fun holdRelease(hold: ColourSaves.Hold): () -> Unit = hold::release
