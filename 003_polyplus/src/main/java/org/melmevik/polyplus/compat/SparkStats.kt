/*
 * Groups nullable process and system CPU figures with optional server tick statistics.
 */
package org.melmevik.polyplus.compat

class SparkStats(
    val cpuProcess: Double?,
    val cpuSystem: Double?,
    val server: SparkServerStats?,
)
