package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.page.PageText
import org.melmevik.polyplus.client.gui.preview.PreviewSkin

/**
 * The wardrobe as OneConfig's Wardrobe page: the cosmetics screen (the wardrobe shell, or its
 * capes-only form until online services are allowed). OneConfig's sidebar leaves the page, and the
 * shell previews the player's own skin, so [preloadSkin], [onBack] and [backLabel] change nothing here.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun WardrobePage(preloadSkin: PreviewSkin?, onBack: () -> Unit, backLabel: PageText) = PolyPlusCosmeticsScreen()
