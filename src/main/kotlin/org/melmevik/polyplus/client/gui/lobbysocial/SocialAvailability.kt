/*
 * Enumerates four availability states: Ready, Connecting, SignedOut and Declined.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

enum class SocialAvailability { Ready, Connecting, SignedOut, Declined }
