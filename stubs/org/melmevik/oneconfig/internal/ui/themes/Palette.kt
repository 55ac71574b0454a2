// Stand-in for OneConfig's theme palette (the maker's library, internals, not served): the family a
// built-in theme's colours come from.
package org.melmevik.oneconfig.internal.ui.themes

class Palette(val group: String)
