// The renderpearl name of the stand-in render pass (blaze3d's).
package com.mojang.renderpearl.api.commands

typealias RenderPass = com.mojang.blaze3d.systems.RenderPass
