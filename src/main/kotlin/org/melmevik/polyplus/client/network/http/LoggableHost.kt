package org.melmevik.polyplus.client.network.http

import java.net.URI

/** The host of this address, for logs that must not carry the whole URL (its path or query); "an unreadable address" when it has none. */
fun String.loggableHost(): String = runCatching { URI(trim()).host }.getOrNull() ?: "an unreadable address"
