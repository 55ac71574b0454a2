package org.melmevik.polyplus.client.cosmetics.colors

/**
 * Whether the server is known to acknowledge color saves. Starts [Unknown]; an
 * ack or a rejection seen by [ColorSaveLedger] makes it [Supported], and a save
 * that expires after its echo without any ack makes it [Unsupported] while it is
 * still [Unknown]. A reset of the ledger puts it back to [Unknown].
 */
enum class AckSupport { Unknown, Supported, Unsupported }
