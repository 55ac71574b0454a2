package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.oneconfig.api.config.v1.Property

/** A titled group of config options. */
internal class OptionSection(
    val title: String,
    val options: List<Property<*>>,
)
