package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

// The social tokens under the lower-case names many files use: the same values as SocialTheme's
// (SocialTextPrimary is read as socialTextPrimary, and so on).

val socialTextPrimary: Color @Composable get() = SocialTextPrimary
val socialTextSecondary: Color @Composable get() = SocialTextSecondary
val socialBorderColor: Color @Composable get() = SocialBorderColor
val socialBorderWidth: Dp get() = SocialBorderWidth
val socialDangerColor: Color get() = SocialDangerColor
val socialDangerText: Color @Composable get() = SocialDangerText
val socialSuccessColor: Color get() = SocialSuccessColor
val socialWindowShape: Shape @Composable get() = SocialWindowShape
val socialWindowScrim: Color get() = SocialWindowScrim
val socialWindowBackground: Color @Composable get() = SocialWindowBackground
val socialControlBackground: Color @Composable get() = SocialControlBackground
val socialFieldShape: Shape @Composable get() = SocialFieldShape
val panelSurface: Color @Composable get() = PanelSurface
val mutedText: Color @Composable get() = MutedText
val cardSurface: Color @Composable get() = CardSurface
val socialHoverBorder: Color @Composable get() = SocialHoverBorder
val socialPanelShape: Shape @Composable get() = SocialPanelShape
val socialPopupBackground: Color @Composable get() = SocialPopupBackground
val socialCardBackground: Color @Composable get() = SocialCardBackground
val socialDropdownBackground: Color @Composable get() = SocialDropdownBackground
val socialSuccessText: Color @Composable get() = SocialSuccessText
val socialWarnText: Color @Composable get() = SocialWarnText
val socialScrim: Color get() = SocialScrim
val kitDangerColor: Color get() = KitDangerColor
val socialTextMuted: Color @Composable get() = MutedText

// The danger tint's fill and outline on controls (PauseClassic's danger buttons): the danger colour, faint and stronger.
val socialDangerFill: Color get() = SocialDangerColor.copy(alpha = 0.16f)
val socialDangerLine: Color get() = SocialDangerColor.copy(alpha = 0.6f)

// The account popups' panel outline: the social border's width, and its colour as a brush.
val socialPanelBorderWidth: Dp get() = SocialBorderWidth
val socialPanelBorderBrush: Brush @Composable get() = SolidColor(SocialBorderColor)
