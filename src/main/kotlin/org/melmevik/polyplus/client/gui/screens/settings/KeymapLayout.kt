/*
 * Lists the keyboard layouts with a display title, an iso flag and four strings. The strings hold
 * the printed characters of the number, top, home and bottom rows, left to right.
 */
package org.melmevik.polyplus.client.gui.screens.settings

enum class KeymapLayout(
    val title: String,
    val iso: Boolean,
    val numberRow: String,
    val topRow: String,
    val homeRow: String,
    val bottomRow: String,
) {
    UsQwerty("US QWERTY", false, "`1234567890-=", "QWERTYUIOP[]\\", "ASDFGHJKL;'", "ZXCVBNM,./"),
    UkQwerty("UK QWERTY", true, "`1234567890-=", "QWERTYUIOP[]", "ASDFGHJKL;'#", "\\ZXCVBNM,./"),
    Azerty("French AZERTY", true, "²&é\"'(-è_çà)=", "AZERTYUIOP^$", "QSDFGHJKLMù*", "<WXCVBN,;:!"),
    Qwertz("German QWERTZ", true, "^1234567890ß´", "QWERTZUIOPÜ+", "ASDFGHJKLÖÄ#", "<YXCVBNM,.-"),
    Dvorak("Dvorak", false, "`1234567890[]", "',.PYFGCRL/=\\", "AOEUIDHTNS-", ";QJKXBMWVZ"),
    Colemak("Colemak", false, "`1234567890-=", "QWFPGJLUY;[]\\", "ARSTDHNEIO'", "ZXCVBKM,./"),
}
