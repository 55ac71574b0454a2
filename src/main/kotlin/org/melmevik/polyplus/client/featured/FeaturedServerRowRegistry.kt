package org.melmevik.polyplus.client.featured

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList

/** Finds the featured row a multiplayer list entry shows, held on the entry (FeaturedServerEntryAccess). */
object FeaturedServerRowRegistry {
    /** A featured server's row ([promoted], or sponsored), or a header row above them. */
    class Row(private val server: FeaturedServer?, private val promoted: Boolean = false) {
        /** Where the row's dismiss box was last drawn (FeaturedServerVanillaRenderer). */
        internal var dismissX = Int.MIN_VALUE
        internal var dismissY = Int.MIN_VALUE

        fun server(): FeaturedServer? = server

        fun header(): Boolean = server == null

        fun promoted(): Boolean = promoted

        /** Whether the mouse is on the row's dismiss box. */
        fun dismissHit(mouseX: Int, mouseY: Int): Boolean =
            mouseX - dismissX in 0 until FeaturedServerVanillaRenderer.DISMISS_SIZE && mouseY - dismissY in 0 until FeaturedServerVanillaRenderer.DISMISS_SIZE
    }

    /** The row above the sponsored servers; selected, it can't be joined or deleted. */
    open class Header : ServerSelectionList.Entry(), FeaturedServerEntryAccess {
        private var row = Row(null)

        override fun `polyplus$featuredRow`(): Row = row

        override fun `polyplus$setFeaturedRow`(row: Row) {
            this.row = row
        }

        /** What the row says. */
        protected open fun label(): String = "Sponsored"

        /** Its label at the row's top, in the game's font and the white the server rows draw their names in. */
        override fun extractContent(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, hovered: Boolean, partialTick: Float) =
            graphics.text(Minecraft.getInstance().font, label(), getX() + 3, getY() + 1, 0xFFFFFFFF.toInt())
    }

    /** A folder's row, above the saved servers filed under it. */
    class FolderHeader(private val folder: String) : Header() {
        fun folder(): String = folder

        override fun label(): String = folder
    }

    @JvmStatic
    fun get(entry: Any?): Row? = (entry as? FeaturedServerEntryAccess)?.`polyplus$featuredRow`()

    /** Marks [entry] as the row of the featured [server]. */
    @JvmStatic
    fun register(entry: ServerSelectionList.OnlineServerEntry, server: FeaturedServer, promoted: Boolean) =
        (entry as FeaturedServerEntryAccess).`polyplus$setFeaturedRow`(Row(server, promoted))
}
