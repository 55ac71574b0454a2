// Stand-in for Minecraft's command build context (host class, not rebuilt): what command arguments may
// look up; the stand-in's client commands look nothing up.
package net.minecraft.commands

class CommandBuildContext
