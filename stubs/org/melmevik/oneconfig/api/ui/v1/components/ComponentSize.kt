// Stand-in for OneConfig's component sizes (the maker's library, not served): small, medium and
// large, as the control heights they stand for.
package org.melmevik.oneconfig.api.ui.v1.components

enum class ComponentSize(val control: ControlSize) { S(ControlSize.Compact), M(ControlSize.Medium), L(ControlSize.Large) }
