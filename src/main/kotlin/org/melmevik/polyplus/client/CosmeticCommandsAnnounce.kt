package org.melmevik.polyplus.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Runs [action] and then reports whether it succeeded via [source]. [success] is the green reply
 * on success; on failure the red reply is [failure] followed by the error message. Both feedback
 * calls are marshalled to the main thread.
 */
internal suspend fun runAnnounce(
    action: suspend () -> Result<Unit>,
    source: FabricClientCommandSource,
    success: String,
    failure: String,
) {
    // getOrThrow turns a returned failure into a thrown one, so a failed Result and an exception
    // thrown by the action both become the same failed result.
    val result = runCatching { action().getOrThrow() }
    // [runCatching] folds a CancellationException into the result, but a command's suspend action
    // must still observe its own cancellation — rethrow it before reporting back.
    result.exceptionOrNull()?.takeIf { it is CancellationException }?.let { currentCoroutineContext().ensureActive() }
    // The outcome is captured before this point, so the replies are sent from the main thread.
    ClientPlatform.runOnMain {
        // A failure with no message prints as "failure: null".
        result.fold(
            onSuccess = { source.sendFeedback(Component.literal(success).withStyle(ChatFormatting.GREEN)) },
            onFailure = { source.sendFeedback(Component.literal("$failure: ${it.message}").withStyle(ChatFormatting.RED)) },
        )
    }
}
