// Test stand-in for WaveyCapes' (Transition library's) PlayerWrapper: the player WaveyCapes asks about.
package dev.tr7zw.transition.mc.entitywrapper

class PlayerWrapper(val avatar: Any)
