// Stand-in for the Realms client's list of pending invitations (host library, not rebuilt).
package com.mojang.realmsclient.dto

class PendingInvitesList(@JvmField val pendingInvites: List<PendingInvite>?) {
    /** Intermediary name of [pendingInvites]. */
    val field_22586: List<PendingInvite>? get() = pendingInvites
}
