package org.melmevik.polyplus.client.status

/**
 * Service status snapshot. `affected` names the client features the current state applies to.
 */
data class ServiceStatus(
    val state: String,
    val announcement: String?,
    val affected: List<String>,
) {
    /** The state says the service is fine. */
    val operational: Boolean
        get() = state == "operational"

    /**
     * Exact, case-sensitive match, unlike the case-insensitive feature check in affects().
     */
    val maintenance: Boolean
        get() = state == "maintenance"

    /**
     * Whether this status affects a client feature: only when the state is not operational and the
     * feature is listed in `affected` (case-insensitive).
     */
    fun affects(service: String): Boolean =
        !operational && affected.any { it.equals(service, ignoreCase = true) }

    /** Human description of the current state. */
    fun summary(): String {
        // An empty `affected` list joins to an empty string, which selects the generic wordings.
        val names = affected.joinToString(", ")
        return when {
            // Maintenance branches come first, so a maintenance state never falls through to the
            // problems wording.
            maintenance && names.isNotEmpty() -> "Gala Client maintenance on $names"
            maintenance -> "Gala Client services are under maintenance"
            names.isNotEmpty() -> "Gala Client services with problems: $names"
            else -> "Some Gala Client services have problems"
        }
    }
}
