/*
 * Exposes one catalog's isListed check as an Int-to-Boolean function.
 */
package org.melmevik.polyplus.client.cosmetics

internal class ListedCheck(private val catalog: CosmeticCatalog) : (Int) -> Boolean {
    override fun invoke(level: Int): Boolean = catalog.isListed(level)
}
