package org.melmevik.polyplus

/** Backend addresses that [org.melmevik.polyplus.client.PolyPlusConfig.apiUrl] takes. */
object BackendUrl {
    /** The hosted backend. */
    const val PRODUCTION = "https://api.polyplus.example"

    /** A developer's backend on this machine; it trusts the login without a session-server join. */
    const val LOCAL = "http://localhost:8080"
}
