// Stand-in for the maker's compose host controller buttons (the maker's library, not served).
package org.melmevik.compose.host.controller

enum class ControllerButton { NONE, A, B, X, Y, LEFT_BUMPER, RIGHT_BUMPER, BACK, START, LEFT_STICK, RIGHT_STICK, DPAD_UP, DPAD_RIGHT, DPAD_DOWN, DPAD_LEFT }
