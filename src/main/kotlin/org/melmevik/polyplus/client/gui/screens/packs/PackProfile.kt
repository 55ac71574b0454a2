package org.melmevik.polyplus.client.gui.screens.packs

/** A profile: its name, the packs it holds, and whether it is external. */
class PackProfile(
    val name: String,
    val packs: List<String>,
    val external: Boolean,
)
