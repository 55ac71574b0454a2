package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import java.util.Properties

/** The wardrobe's strings, loaded by name from assets/polyplus/strings/wardrobe.properties. */
object Res {
    object string {
        val wardrobe_order_label = StringResource("wardrobe_order_label")
        val wardrobe_order_close = StringResource("wardrobe_order_close")
        val wardrobe_order_hint = StringResource("wardrobe_order_hint")
    }
}

/** A string of the wardrobe's strings file, by its key. */
class StringResource(val key: String)

private val wardrobeStrings: Properties by lazy {
    Properties().apply {
        Res::class.java.getResourceAsStream("/assets/polyplus/strings/wardrobe.properties")
            ?.reader(Charsets.UTF_8)?.use { load(it) }
    }
}

/** The text that [resource] names in the strings file. */
@Composable
fun stringResource(resource: StringResource): String = wardrobeStrings.getProperty(resource.key, resource.key)
