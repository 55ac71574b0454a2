/*
 * Declares an empty VideoSession class with no state or behaviour.
 */
package org.melmevik.polyplus.client.gui.screens.settings

class VideoSession
