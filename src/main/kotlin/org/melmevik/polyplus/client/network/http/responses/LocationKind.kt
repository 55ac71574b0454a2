/*
 * Lists the location kinds a response can report, each paired with a snake_case wire string, and
 * serializes them through ApiEnumSerializer, which receives all entries, the Unknown entry and the
 * serializedName getter.
 */
package org.melmevik.polyplus.client.network.http.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = LocationKind.Serializer::class)
enum class LocationKind(val serializedName: String) {
    Menu("menu"),
    Singleplayer("singleplayer"),
    Server("server"),
    HostedWorld("hosted_world"),
    Unknown("unknown");

    object Serializer : KSerializer<LocationKind> by ApiEnumSerializer(
        "LocationKind",
        LocationKind.entries,
        Unknown,
        LocationKind::serializedName,
    )
}
