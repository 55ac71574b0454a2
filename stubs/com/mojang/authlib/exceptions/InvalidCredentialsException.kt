// Stand-in for authlib's rejected-credentials failure (Mojang's account library, not served by a registry).
package com.mojang.authlib.exceptions

class InvalidCredentialsException(message: String) : AuthenticationException(message)
