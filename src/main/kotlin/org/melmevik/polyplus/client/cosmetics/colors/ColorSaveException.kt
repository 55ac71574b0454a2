/*
 * A plain Exception subclass that carries nothing but its message.
 */
package org.melmevik.polyplus.client.cosmetics.colors

class ColorSaveException(message: String) : Exception(message)
