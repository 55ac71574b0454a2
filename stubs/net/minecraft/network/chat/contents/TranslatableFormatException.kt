// Stand-in for Minecraft's malformed-translation error (host class, not rebuilt): a template whose
// placeholders do not fit its arguments.
package net.minecraft.network.chat.contents

class TranslatableFormatException(contents: TranslatableContents, message: String) :
    IllegalArgumentException("Error parsing: ${contents.key}: $message")
