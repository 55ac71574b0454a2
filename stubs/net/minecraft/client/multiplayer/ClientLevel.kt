// Stand-in for Minecraft's client-side world (host class, not rebuilt).
package net.minecraft.client.multiplayer

class ClientLevel
