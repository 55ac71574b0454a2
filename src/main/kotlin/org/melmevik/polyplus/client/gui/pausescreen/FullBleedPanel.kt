package org.melmevik.polyplus.client.gui.pausescreen

/** Marker for pause-screen panels drawn full bleed. */
interface FullBleedPanel
