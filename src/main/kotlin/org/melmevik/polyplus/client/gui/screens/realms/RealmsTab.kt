/*
 * Names two Realms tab values, Realms and Invites, in declaration order.
 */
package org.melmevik.polyplus.client.gui.screens.realms

internal enum class RealmsTab { Realms, Invites }
