package org.melmevik.polyplus.client.party

/** What happens when a party member asks to join the world the leader hosts: ask, always let them in, or never. */
enum class HostJoinPolicy { ASK, ALWAYS, NEVER }
