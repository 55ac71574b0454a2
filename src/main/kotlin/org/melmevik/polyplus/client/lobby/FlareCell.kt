package org.melmevik.polyplus.client.lobby

/** An integer cell offset around the burst's centre. */
data class FlareCell(val dx: Int, val dy: Int, val dz: Int)
