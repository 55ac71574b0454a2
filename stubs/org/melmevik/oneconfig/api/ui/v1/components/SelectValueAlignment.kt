// Stand-in for OneConfig's select value alignment (the maker's library, not served): where the
// chosen value sits in a select's button.
package org.melmevik.oneconfig.api.ui.v1.components

enum class SelectValueAlignment { Start, Center, End }
