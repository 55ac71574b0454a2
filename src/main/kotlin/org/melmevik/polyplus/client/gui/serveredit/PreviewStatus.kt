/*
 * Lists preview check states; tag is the display text, null for Idle.
 */
package org.melmevik.polyplus.client.gui.serveredit

internal enum class PreviewStatus(val tag: String?) {
    Idle(null),
    Checking("Checking"),
    Online("Online"),
    Incompatible("Incompatible"),
    Offline("Offline"),
}
