package org.melmevik.polyplus.client.gui.lobbyshell

/**
 * Backdrop moods: gradient [top]/[bottom] colors and where the fade starts.
 */
enum class SceneMood(val top: Long, val bottom: Long, val fadeStart: Float = 0f) {
    /**
     * Only DAY delays its fade; every other mood keeps the default fadeStart of 0.
     */
    DAY(0xFF6BB5DEL, 0xFF3E7A3CL, fadeStart = 0.4f),
    SUNSET(0xFFE8A05AL, 0xFF7B3651L),
    NIGHT(0xFF283466L, 0xFF13182FL),
    CAVE(0xFF4C4842L, 0xFF1C1B1AL),
    INDOOR(0xFFB98552L, 0xFF4A2F1EL),
    NETHER(0xFFD2452EL, 0xFF4A1216L),
    END(0xFFB7A3E6L, 0xFF3A2366L),
}
