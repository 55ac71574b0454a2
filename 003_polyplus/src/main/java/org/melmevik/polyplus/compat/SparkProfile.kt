/*
 * A closed set of four states: idle, running with start time and seconds, uploading, and done with
 * a URL.
 */
package org.melmevik.polyplus.compat

sealed interface SparkProfile {
    data object Idle : SparkProfile
    data class Running(val startedAt: Long, val seconds: Int) : SparkProfile
    data object Uploading : SparkProfile
    data class Done(val url: String) : SparkProfile
}
