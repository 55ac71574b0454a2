package org.melmevik.polyplus.client.cosmetics.colors

//saved colors
class SavedColors(
    internal val worn: Map<String, Int>?,
    internal val kept: Map<String, Int>?,
)
