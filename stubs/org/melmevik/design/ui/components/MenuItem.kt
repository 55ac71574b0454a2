// Stand-in: org.melmevik.design's menu row is OneConfig's under another name (danger and dangerous both mark a red row).
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun MenuItem(
    text: String,
    onClick: () -> Unit,
    icon: String? = null,
    size: MenuItemSize = MenuItemSize.Regular,
    enabled: Boolean = true,
    selected: Boolean = false,
    danger: Boolean = false,
    dangerous: Boolean = danger,
    color: Color? = null,
) = org.melmevik.oneconfig.api.ui.v1.components.MenuItem(
    text, icon, null, size, dangerous, selected, enabled, onClick = onClick,
)
