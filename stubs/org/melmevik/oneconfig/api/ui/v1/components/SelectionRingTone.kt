// Stand-in for OneConfig's selection ring colours (the maker's library, not served): the ring round
// a selected card in the accent colour or in the text colour.
package org.melmevik.oneconfig.api.ui.v1.components

enum class SelectionRingTone { Accent, Text }
