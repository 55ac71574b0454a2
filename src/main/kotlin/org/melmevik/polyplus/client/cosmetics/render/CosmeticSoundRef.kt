package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_2960

/** One of a scene's one-shot sounds: either a Minecraft sound id ([vanilla]), or a bundled sound
 *  registered as [file] under the library name [key]. */
class CosmeticSoundRef(val vanilla: String?, val file: class_2960?, val key: String? = null)
