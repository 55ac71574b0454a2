// blaze3d's name of the stand-in render pipeline (renderpearl's), for Kotlin callers.
package com.mojang.blaze3d.pipeline

typealias RenderPipeline = com.mojang.renderpearl.api.pipeline.RenderPipeline
