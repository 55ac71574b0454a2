// Stand-in for blaze3d's projection type (host class, not rebuilt).
package com.mojang.blaze3d

enum class ProjectionType { PERSPECTIVE, ORTHOGRAPHIC }
