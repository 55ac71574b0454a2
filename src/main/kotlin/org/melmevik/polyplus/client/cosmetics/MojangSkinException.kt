/*
 * An exception that carries only a message and no cause.
 */
package org.melmevik.polyplus.client.cosmetics

class MojangSkinException(message: String) : Exception(message)
