package org.melmevik.polyplus.client.cosmetics.assets

import java.io.IOException

/** A downloaded archive that breaks a limit or is not what it should be; it is not tried again. */
class RejectedArchiveException(message: String) : IOException(message)
