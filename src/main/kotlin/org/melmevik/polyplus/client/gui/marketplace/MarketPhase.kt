package org.melmevik.polyplus.client.gui.marketplace

/**
 * The catalog's load lifecycle.
 */
enum class MarketPhase { Loading, Ready, Failed }
