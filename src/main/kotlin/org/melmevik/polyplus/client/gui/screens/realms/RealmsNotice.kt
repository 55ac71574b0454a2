/*
 * Immutable notice data: an id, message text, a labeled link URI and a dismissable flag.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import java.net.URI
import java.util.UUID

class RealmsNotice(
    val id: UUID,
    val message: String,
    val label: String,
    val url: URI,
    val dismissable: Boolean,
)
