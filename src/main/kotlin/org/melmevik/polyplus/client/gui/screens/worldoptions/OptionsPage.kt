package org.melmevik.polyplus.client.gui.screens.worldoptions

/** Which sub-page of the World Options screen is shown. */
internal enum class OptionsPage { Main, Rules }
