// Stand-in for Minecraft's network packet (host interface, not rebuilt): a message to or from the server.
package net.minecraft.network.protocol

interface Packet<T>
