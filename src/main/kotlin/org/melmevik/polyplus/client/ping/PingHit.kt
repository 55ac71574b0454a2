package org.melmevik.polyplus.client.ping

/** A ping hit: its kind, position, and optional target and label. */
class PingHit(val kind: PingKind, val x: Double, val y: Double, val z: Double, val target: PingTarget?, val label: String?)
