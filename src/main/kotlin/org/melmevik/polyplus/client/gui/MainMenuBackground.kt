/*
 * Names the three main menu background choices: default, panorama and vanilla panorama.
 */
package org.melmevik.polyplus.client.gui

enum class MainMenuBackground { DEFAULT, PANORAMA, VANILLA_PANORAMA }
