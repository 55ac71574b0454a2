// Stand-in for Brigadier's string argument (Mojang's command library; no registry serves it): one word
// of the input.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext

class StringArgumentType private constructor() : ArgumentType<String> {
    override fun parse(word: String): String = word

    companion object {
        @JvmStatic
        fun word(): StringArgumentType = StringArgumentType()

        @JvmStatic
        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
