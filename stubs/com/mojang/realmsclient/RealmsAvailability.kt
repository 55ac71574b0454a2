// Stand-in for the Realms client's availability check (host library, not rebuilt): whether Realms
// can be used by this client, asked once and kept. The local Realms client always answers.
package com.mojang.realmsclient

import com.mojang.realmsclient.client.RealmsClient
import com.mojang.realmsclient.exception.RealmsServiceException
import com.mojang.realmsclient.gui.screens.RealmsGenericErrorScreen
import java.util.concurrent.CompletableFuture
import net.minecraft.client.gui.screens.Screen
import net.minecraft.util.Util

object RealmsAvailability {
    @JvmStatic
    private var future: CompletableFuture<Result>? = null

    @JvmStatic
    fun get(): CompletableFuture<Result> =
        future ?: CompletableFuture.supplyAsync({
            try {
                RealmsClient.getOrCreate()
                Result(Type.SUCCESS)
            } catch (e: RealmsServiceException) {
                Result(Type.UNEXPECTED_ERROR, e)
            }
        }, Util.nonCriticalIoPool()).also { future = it }

    /** Intermediary name of [get]. */
    @JvmStatic
    fun method_52624(): CompletableFuture<Result> = get()

    enum class Type {
        SUCCESS, INCOMPATIBLE_CLIENT, NEEDS_PARENTAL_CONSENT, AUTHENTICATION_ERROR, UNEXPECTED_ERROR;

        companion object {
            /** Intermediary name of [SUCCESS], and the names the older callers give the others. */
            val field_45185: Type get() = SUCCESS
            val VERSION_UNSUPPORTED: Type get() = INCOMPATIBLE_CLIENT
            val NO_PARENTAL_CONSENT: Type get() = NEEDS_PARENTAL_CONSENT
            val INVALID_SESSION: Type get() = AUTHENTICATION_ERROR
        }
    }

    class Result(private val type: Type, private val exception: RealmsServiceException? = null) {
        fun type(): Type = type

        fun exception(): RealmsServiceException? = exception

        /** The screen that tells why Realms can't be used, or null when it can. */
        fun createErrorScreen(lastScreen: Screen): Screen? = when (type) {
            Type.SUCCESS -> null
            else -> RealmsGenericErrorScreen(exception ?: RealmsServiceException(com.mojang.realmsclient.client.RealmsError(0, type.name)), lastScreen)
        }

        /** Intermediary names of [type], [exception] and [createErrorScreen]. */
        fun comp_1593(): Type = type()
        fun comp_1594(): RealmsServiceException? = exception()
        fun method_52628(lastScreen: Screen): Screen? = createErrorScreen(lastScreen)
    }

    /** Intermediary names of the nested types, reached as `class_8647.class_8649`. */
    val class_8649: Type.Companion get() = Type
}
