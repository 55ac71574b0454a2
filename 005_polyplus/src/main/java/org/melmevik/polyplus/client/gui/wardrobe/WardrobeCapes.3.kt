/*
 * Helpers for the wardrobe's cape cards: they find the local player's cape texture from a cape
 * source, build card titles and notes, and open a source's editor. rememberLocalModCape re-runs
 * localModCape every second while composed, so a cape that shows up or changes in another source
 * appears without reopening the screen. capeEditor and openCapeEditor look up the same CapeSources
 * entry; the second runs the editor in the client scope and passes any status back on the main
 * thread.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.class_2960
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSources
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.capes.OtherCapeModsSource
import org.melmevik.polyplus.compat.capes.WynntilsCapes

@Composable
fun rememberLocalModCape(provider: CapeProvider): class_2960? {
    // The first value is computed at once so the first frame already shows a cape, and keying on
    // provider restarts the polling loop when the provider changes.
    val texture by produceState<class_2960?>(localModCape(provider), provider) {
        while (true) {
            value = localModCape(provider)
            delay(1_000)
        }
    }
    return texture
}

/**
 * Returns null when the provider has no source or the source reports itself unavailable.
 */
private fun localModCape(provider: CapeProvider): class_2960? = CapeSources.of(provider)?.takeIf { it.available() }
    ?.let {
        // Wynntils has its own local-cape lookup, so no CapeTarget is built for it.
        if (provider == CapeProvider.WYNNTILS) return@let WynntilsCapes.localCape()
        // A source that throws yields null, and only a Texture look gives a texture id.
        runCatching {
            val target = CapeTarget().apply {
                id = ClientPlatform.localPlayerUuid()
                name = ClientPlatform.localPlayerName()
                local = true
            }
            (it.capeFor(target) as? CapeLook.Texture)?.id
        }.getOrNull()
    }

fun capeName(item: CosmeticUiItem, variantId: Int? = item.equippedVariantId): String {
    val variant = item.variant(variantId) ?: item.variants.firstOrNull()
    // A missing or blank variant name falls back to the item name.
    val version = variant?.name?.takeIf { it.isNotBlank() } ?: return item.name
    // The variant name is shown alone when the item is named like its type or is ungrouped with a
    // single variant; otherwise the item name is kept.
    val onlyVersion = item.name.equals(item.type.displayName, ignoreCase = true)
        || !item.grouped && item.variants.size == 1
    return if (onlyVersion) version else item.name
}

fun modCapeName(provider: CapeProvider): String =
    if (provider == CapeProvider.OTHER) OtherCapeModsSource.localLabel() ?: "Cape from another mod"
    else "${provider.displayName} cape"

fun modCapeNote(provider: CapeProvider, texture: class_2960?): String = when {
    provider == CapeProvider.WYNNTILS -> "Wynntils draws this on Wynncraft."
    texture == null -> "No cape found for you."
    else -> "Only changes what you see."
}

fun hostOf(url: String): String = url.substringAfter("://").substringBefore('/')

fun capeEditor(provider: CapeProvider): CapeEditor? {
    val source = CapeSources.of(provider) ?: return null
    // A source's editLabel wins over its editUrl.
    source.editLabel?.let { return CapeEditor(it, "settings") }
    source.editUrl?.let { return CapeEditor("Change on ${hostOf(it)}", "external-link") }
    return null
}

fun openCapeEditor(provider: CapeProvider, onStatus: (String) -> Unit) {
    val source = CapeSources.of(provider) ?: return
    PolyPlusClient.SCOPE.launch {
        // A null status means there is nothing to report.
        val status = source.openEditor() ?: return@launch
        ClientPlatform.runOnMain { onStatus(status) }
    }
}

private fun sourceName(provider: CapeProvider): String =
    if (provider == CapeProvider.OTHER) "another cape mod" else provider.displayName

/**
 * Providers without their own case get a generic sentence built from their display name.
 */
private fun whoSees(provider: CapeProvider): String = when (provider) {
    CapeProvider.POLYPLUS -> "Players with PolyPlus see this."
    CapeProvider.MOJANG -> "Everyone sees this."
    CapeProvider.OTHER -> "Players with that cape mod see this."
    CapeProvider.WYNNTILS -> "Players with Wynntils see this on Wynncraft."
    else -> "Players with ${provider.displayName} see this."
}

@Composable
fun ProviderBadge(provider: CapeProvider) {
    Badge(
        text = provider.displayName,
        modifier = Modifier.height(18.dp),
        style = BadgeStyle.Hairline,
        textStyle = TextStyle(fontSize = 10.sp),
        contentPadding = PaddingValues(horizontal = 6.dp)
    )
}

@Composable
fun CapeCardNote(note: String) {
    val t = PolyTheme.current
    // Long notes stop at two lines and end with an ellipsis.
    Text(text = note, color = t.textColorSecondary, style = t.typography.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
