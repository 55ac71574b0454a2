/*
 * Four nullable server figures: two tick-rate windows plus mean and peak tick time.
 */
package org.melmevik.polyplus.compat

class SparkServerStats(
    val tps10s: Double?,
    val tps1m: Double?,
    val msptMean: Double?,
    val msptMax: Double?,
)
