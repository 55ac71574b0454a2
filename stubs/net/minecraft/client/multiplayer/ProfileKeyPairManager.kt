// Stand-in for the game's chat-signing key pair manager (Minecraft, not rebuilt; its keys come from
// Mojang's services, a server this machine lacks). 002's MinecraftAccessor swaps the game's one.
package net.minecraft.client.multiplayer

interface ProfileKeyPairManager
