/*
 * The three contexts a shell screen opens in; ShellScreen's pausing and backgrounds key off it.
 */
package org.melmevik.polyplus.client.gui.screens

enum class ScreenShell { Lobby, Menu, InGame }
