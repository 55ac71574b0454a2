/*
 * A plain Exception subclass that takes only a message, with no cause attached.
 */
package org.melmevik.polyplus.client.cosmetics

class MojangCapeException(message: String) : Exception(message)
