// The renderpearl name of the stand-in blend function (blaze3d's).
package com.mojang.renderpearl.api.pipeline

typealias BlendFunction = com.mojang.blaze3d.pipeline.BlendFunction
