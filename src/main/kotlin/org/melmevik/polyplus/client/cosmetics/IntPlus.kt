/*
 * Integer addition as a two-argument function; overflow wraps like Int arithmetic.
 */
package org.melmevik.polyplus.client.cosmetics

private object IntPlus : (Int, Int) -> Int {
  override fun invoke(a: Int, b: Int) = a + b
}
