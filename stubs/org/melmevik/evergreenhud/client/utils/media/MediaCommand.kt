// Stand-in for EvergreenHUD's media transport commands (another mod, not served).
package org.melmevik.evergreenhud.client.utils.media

enum class MediaCommand { Previous, Toggle, Next }
