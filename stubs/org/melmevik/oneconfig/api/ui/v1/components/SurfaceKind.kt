// Stand-in for OneConfig's surface kinds (the maker's library, not served): a raised card, or a
// sunken field inside one.
package org.melmevik.oneconfig.api.ui.v1.components

enum class SurfaceKind { Card, Field }
