/*
 * Declares what the edit-world screen reads from and calls on a backend. The three can* flags
 * default to true, so an implementation must override them to hide unsupported actions.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.ui.graphics.ImageBitmap

/** Backend hooks for editing an existing world. */
interface EditWorldDraft {
    val name: String
    val folder: String
    val icon: ImageBitmap?
    val hasIcon: Boolean
    val lastPlayed: Long
    val mode: String?
    val version: String?
    val hardcore: Boolean
    val commands: Boolean

    fun cancel()
    fun save(name: String)
    fun resetIcon()
    fun openFolder()
    fun backup()
    fun openBackups()
    fun optimize()
    fun delete()

    val canResetIcon: Boolean get() = true
    val canBackup: Boolean get() = true
    val canOptimize: Boolean get() = true
}
