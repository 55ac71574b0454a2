/*
 * Adapts CosmeticCatalog.isListed into an Int-to-Boolean predicate bound to one receiver.
 */
package org.melmevik.polyplus.client.cosmetics

private class IdLookupsListedCheck(private val receiver: CosmeticCatalog) : (Int) -> Boolean {
  override fun invoke(id: Int): Boolean = receiver.isListed(id)
}
