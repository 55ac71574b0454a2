// Stand-in for blaze3d's graphics resource allocator (host class, not rebuilt; no GPU here): only named
// as a type, handed on to a post chain.
package com.mojang.blaze3d.resource

interface GraphicsResourceAllocator
