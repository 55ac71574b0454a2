// Stand-in for Brigadier's node builder (Mojang's command library; no registry serves it): a node's
// children and the command that runs when the input ends on it. The builders are the tree itself.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    val children = ArrayList<ArgumentBuilder<S, *>>()

    var command: Command<S>? = null
        private set

    protected abstract fun getThis(): T

    fun then(child: ArgumentBuilder<S, *>): T = getThis().also { children += child }

    fun executes(command: Command<S>): T = getThis().also { this.command = command }
}
