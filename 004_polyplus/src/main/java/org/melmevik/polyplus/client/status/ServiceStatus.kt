package org.melmevik.polyplus.client.status

/**
 * OneClient service health as reported by the status feed.
 */
data class ServiceStatus(
    val state: String,
    val announcement: String?,
    /** Names of the affected services. */
    val affected: List<String>,
) {
    /**
     * Exact, case-sensitive match; states other than these two leave both flags false.
     */
    val operational: Boolean get() = state == "operational"
    val maintenance: Boolean get() = state == "maintenance"

    /** Whether [service] is affected, compared case-insensitively. */
    fun affects(service: String): Boolean = !operational && affected.any { it.equals(service, true) }

    /**
     * An empty affected list falls back to generic wording; maintenance wording takes precedence
     * over problem wording.
     */
    fun summary(): String {
        val who = affected.joinToString(", ")
        return when {
            maintenance && who.isNotEmpty() -> "OneClient maintenance on $who"
            maintenance -> "OneClient services are under maintenance"
            who.isNotEmpty() -> "OneClient services with problems: $who"
            else -> "Some OneClient services have problems"
        }
    }
}
