/*
 * Builds a startup texture's contents from the art at its path rather than from the resource
 * manager, always with the same fixed texture settings.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_1011
import net.minecraft.class_10537
import net.minecraft.class_10539
import net.minecraft.class_1084
import net.minecraft.class_12253
import net.minecraft.class_2960
import net.minecraft.class_3300

/**
 * A startup texture read from its art path.
 */
internal class StartupTexture(id: class_2960, private val path: String) :
    class_10537(id) {
    override fun method_65809(resourceManager: class_3300): class_10539 {
        // use closes the art stream even when reading the image throws.
        val image = openArt(path).use(class_1011::method_4309)
        return class_10539(
            image,
            class_1084(true, true, class_12253.field_64077, 0f),
        )
    }
}
