// Stand-in for WaveyCapes' (its Transition library's) player wrapper (another mod, not served): the
// player WaveyCapes asks about.
package dev.tr7zw.transition.mc.entitywrapper

class PlayerWrapper(val avatar: Any)
