// Stand-in for OneConfig's notification kinds (the maker's library, not served): what a toast
// reports, which picks its colour.
package org.melmevik.oneconfig.api.notifications.v1

import androidx.compose.ui.graphics.Color

enum class NotificationType(val color: Color) { ERROR(Color(0xFF8E2424)), SUCCESS(Color(0xFF23703C)) }
