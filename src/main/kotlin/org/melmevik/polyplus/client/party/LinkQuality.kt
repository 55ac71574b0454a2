/*
 * Three grades of party connection health, declared best to worst.
 */
package org.melmevik.polyplus.client.party

/**
 * How the connection to the party is behaving.
 */
enum class LinkQuality {
    Good,

    Fair,

    Poor,
}
