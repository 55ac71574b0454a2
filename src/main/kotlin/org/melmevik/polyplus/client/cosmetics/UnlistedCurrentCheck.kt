/*
 * Exposes CosmeticCatalog.unlistedCurrent on one receiver as a no-argument Boolean function.
 */
package org.melmevik.polyplus.client.cosmetics

private class UnlistedCurrentCheck(private val receiver: CosmeticCatalog) : () -> Boolean {
  override fun invoke(): Boolean = receiver.unlistedCurrent()
}
