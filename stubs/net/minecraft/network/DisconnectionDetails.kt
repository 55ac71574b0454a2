// Stand-in for Minecraft's disconnect details (host class, not rebuilt): the reason, and the crash
// report and server bug-report link when there are any.
package net.minecraft.network

import java.net.URI
import java.nio.file.Path
import java.util.Optional
import net.minecraft.network.chat.Component

class DisconnectionDetails @JvmOverloads constructor(
    private val reason: Component,
    private val report: Optional<Path> = Optional.empty(),
    private val bugReportLink: Optional<URI> = Optional.empty(),
) {
    fun reason(): Component = reason

    fun report(): Optional<Path> = report

    fun bugReportLink(): Optional<URI> = bugReportLink
}
