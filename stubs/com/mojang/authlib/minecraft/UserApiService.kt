// Stand-in for authlib's user API service (Mojang's account library, not served by a registry; the
// account services are a server this machine lacks): the service the game asks for the player's
// properties, and those properties. 002's MinecraftAccessor swaps the game's service and future.
package com.mojang.authlib.minecraft

interface UserApiService {
    /** What the account service says of the player (chat, multiplayer, Realms allowed...). */
    class UserProperties
}
