/*
 * Role carried by each Avatar; the enum defines three values.
 */
package org.melmevik.polyplus.api.lobby

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
enum class AvatarRole {
    SELF,
    PARTY,
    BACKGROUND
}
