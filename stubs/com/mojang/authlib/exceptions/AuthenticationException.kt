// Stand-in for authlib's authentication failure (Mojang's account library, not served by a registry).
package com.mojang.authlib.exceptions

open class AuthenticationException(message: String) : Exception(message)
