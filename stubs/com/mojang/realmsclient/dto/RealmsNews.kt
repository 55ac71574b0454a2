// Stand-in for the Realms client's news entry (host library, not rebuilt): the news link, if any.
package com.mojang.realmsclient.dto

class RealmsNews(@JvmField val newsLink: String?)
