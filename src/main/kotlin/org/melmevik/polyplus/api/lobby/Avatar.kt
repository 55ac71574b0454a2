/*
 * Immutable record pairing an avatar's UUID and name with its role.
 */
package org.melmevik.polyplus.api.lobby

import java.util.UUID

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
@JvmRecord
data class Avatar(val id: UUID, val name: String, val role: AvatarRole)
