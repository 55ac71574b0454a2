// Stand-in (part of the Microsoft sign-in stand-in): a failed sign-in, with steps to fix it.
package org.melmevik.polyplus.client.launcher

class MicrosoftAuthException(message: String, val stepsToFix: List<String> = emptyList()) : Exception(message)
