package org.melmevik.polyplus.client.lobby

import org.joml.Vector2f
import org.joml.Vector3f

/** One bone of a prop's Bedrock geometry: its parent's name ("" for a root), pivot, rotation in degrees and cubes, in model pixels. */
class PropBone(
    val name: String,
    val parent: String,
    val pivot: Vector3f,
    val rotation: Vector3f,
    val cubes: List<PropCube>,
)

/** A cube of a [PropBone]: corner, size, inflation, its own pivot (null: its centre) and rotation, and its north face's texture area. */
class PropCube(
    val origin: Vector3f,
    val size: Vector3f,
    val inflate: Float,
    val pivot: Vector3f?,
    val rotation: Vector3f,
    val north: PropFace?,
)

/** The texture area a cube face shows: its corner [uv] and [size], in texture pixels. */
class PropFace(val uv: Vector2f, val size: Vector2f)
