package org.melmevik.polyplus.client.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.joml.Vector2f
import org.joml.Vector3f

/*
 * Lenient reads of model JSON: a missing key, or one of another kind, reads as the default (an
 * empty array or object, "", 0) instead of throwing.
 */

private fun JsonElement.member(key: String): JsonElement? = (this as? JsonObject)?.get(key)

fun JsonElement.optionalArray(key: String): JsonArray = member(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

fun JsonElement.optionalObject(key: String): JsonObject = member(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

fun JsonElement.optionalString(key: String, default: String = ""): String =
    member(key)?.takeIf { it.isJsonPrimitive }?.asString ?: default

fun JsonElement.optionalInt(key: String, default: Int = 0): Int =
    member(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: default

fun JsonElement.optionalFloat(key: String, default: Float = 0f): Float =
    member(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: default

/** The first three numbers of an [x, y, z] array; [default] (copied) when it holds fewer. */
fun JsonArray.toVec3(default: Vector3f = Vector3f()): Vector3f =
    if (size() < 3) Vector3f(default) else Vector3f(this[0].asFloat, this[1].asFloat, this[2].asFloat)

/** The first two numbers of a [u, v] array; (0, 0) when it holds fewer. */
fun JsonArray.toVec2(): Vector2f = if (size() < 2) Vector2f() else Vector2f(this[0].asFloat, this[1].asFloat)
