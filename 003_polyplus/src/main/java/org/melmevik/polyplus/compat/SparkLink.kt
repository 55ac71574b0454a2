/*
 * Pairs a text label with a URL string, compared by value.
 */
package org.melmevik.polyplus.compat

data class SparkLink(val label: String, val url: String)
