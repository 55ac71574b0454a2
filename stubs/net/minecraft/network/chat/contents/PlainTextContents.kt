// Stand-in for Minecraft's literal component contents (host class, not rebuilt).
package net.minecraft.network.chat.contents

import net.minecraft.network.chat.ComponentContents

class PlainTextContents(val text: String) : ComponentContents {
    override fun resolve(): String = text
}
