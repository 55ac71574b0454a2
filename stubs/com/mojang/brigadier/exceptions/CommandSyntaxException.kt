// Stand-in for Brigadier's parse error (Mojang's command library; no registry serves it).
package com.mojang.brigadier.exceptions

class CommandSyntaxException(message: String) : Exception(message)
