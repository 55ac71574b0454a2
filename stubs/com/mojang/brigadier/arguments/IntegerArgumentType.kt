// Stand-in for Brigadier's integer argument (Mojang's command library; no registry serves it): a
// whole number within [minimum, maximum].
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

/**
 * The number is read from a whole space-separated word with toIntOrNull, unlike Brigadier, whose
 * integer argument reads it from a StringReader at the cursor.
 */
class IntegerArgumentType private constructor(val minimum: Int, val maximum: Int) : ArgumentType<Int> {
    override fun parse(word: String): Int {
        val value = word.toIntOrNull() ?: throw CommandSyntaxException("Expected integer, got '$word'")
        if (value < minimum) throw CommandSyntaxException("Integer must not be less than $minimum, found $value")
        if (value > maximum) throw CommandSyntaxException("Integer must not be more than $maximum, found $value")
        return value
    }

    companion object {
        @JvmStatic
        fun integer(min: Int, max: Int): IntegerArgumentType = IntegerArgumentType(min, max)

        @JvmStatic
        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name, Int::class.javaObjectType)
    }
}
