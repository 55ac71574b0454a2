/*
 * Shows the note for a mod-provided cape by passing the text that modCapeNote builds from the
 * provider and texture to CapeCardNote.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable

import net.minecraft.resources.Identifier

import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider

/** The note a mod-cape card shows. */
@Composable
private fun CapeCardNoteContent(provider: CapeProvider, texture: Identifier) {
    CapeCardNote(modCapeNote(provider, texture))
}
