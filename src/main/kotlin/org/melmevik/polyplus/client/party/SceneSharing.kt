package org.melmevik.polyplus.client.party

/** Whether to share the scene: ask each time, always, or never. */
enum class SceneSharing { ASK, ALWAYS, NEVER }
