/*
 * Wraps one CosmeticCatalog's isListed check as an Int-to-Boolean function object.
 */
package org.melmevik.polyplus.client.cosmetics

private class UnknownRefreshesListedCheck(private val receiver: CosmeticCatalog) : (Int) -> Boolean {
  override fun invoke(id: Int): Boolean = receiver.isListed(id)
}
