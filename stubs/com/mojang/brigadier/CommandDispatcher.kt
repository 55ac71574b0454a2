// Stand-in for Brigadier's dispatcher (Mojang's command library; no registry serves it): registered
// command trees, and running an input line word by word down one of them.
package com.mojang.brigadier

import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

class CommandDispatcher<S> {
    /** The registered commands by name. */
    val roots = LinkedHashMap<String, LiteralArgumentBuilder<S>>()

    fun register(command: LiteralArgumentBuilder<S>): LiteralArgumentBuilder<S> = command.also { roots[it.literal] = it }

    /** Runs [input] (words separated by spaces) against the registered commands and returns the command's result. */
    fun execute(input: String, source: S): Int {
        val words = input.trim().split(' ').filter { it.isNotEmpty() }
        var node: ArgumentBuilder<S, *> = roots[words.firstOrNull()] ?: throw CommandSyntaxException("Unknown command")
        val arguments = HashMap<String, Any?>()
        for (word in words.drop(1)) {
            node = node.children.firstOrNull { it is LiteralArgumentBuilder<*> && it.literal == word }
                ?: node.children.firstOrNull { it is RequiredArgumentBuilder<*, *> }?.also {
                    val argument = it as RequiredArgumentBuilder<*, *>
                    arguments[argument.name] = argument.type.parse(word)
                }
                ?: throw CommandSyntaxException("Incorrect argument for command at '$word'")
        }
        val command = node.command ?: throw CommandSyntaxException("Unknown or incomplete command")
        return command.run(CommandContext(source, arguments))
    }
}
