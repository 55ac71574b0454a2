package org.melmevik.polyplus.client.lobby

/** The cell and piece a gift shows. */
class GiftScene(val cell: GiftCell, val piece: GiftPiece)
