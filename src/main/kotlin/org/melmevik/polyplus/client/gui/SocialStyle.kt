package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// The colours and shapes of the client's social-style panels, fields and text.

/** Text that explains rather than names: readable on the panel colours, dimmer than primary text. */
val socialTextSecondary = Color(0xFFB4B8C0)

/** Fields, cards and other inset controls inside a panel. */
val socialControlBackground = Color(0xFF2A2D34)

val socialFieldShape: Shape = RoundedCornerShape(8.dp)
