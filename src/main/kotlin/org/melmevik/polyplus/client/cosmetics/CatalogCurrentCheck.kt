/*
 * Exposes CosmeticCatalog.catalogCurrent on one receiver as a no-argument Boolean function.
 */
package org.melmevik.polyplus.client.cosmetics

private class CatalogCurrentCheck(private val receiver: CosmeticCatalog) : () -> Boolean {
  override fun invoke(): Boolean = receiver.catalogCurrent()
}
