/*
 * Registers a client-side `/dev` command tree with Brigadier and routes each subcommand to a
 * private handler that calls into DevBundles, DevCrowd, EmoteApi or CosmeticAssetCache, then
 * reports the outcome in chat. build() only wires literals and arguments. Its tab suggestions
 * query DevBundles each time they are requested, so they reflect whatever is on disk or loaded at
 * that moment. Every handler returns Command.SINGLE_SUCCESS even when it reports a problem, so
 * errors reach the user only as chat text. Loading is the one asynchronous path: it runs on
 * PolyPlusClient.SCOPE and hops back through ClientPlatform.runOnMain before sending feedback.
 */
package org.melmevik.polyplus.client

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import kotlinx.coroutines.launch
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.DevBundles
import org.melmevik.polyplus.client.cosmetics.DevCrowd
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The `/dev` commands for getting dev bundles onto the game.
 *
 * Bundles are folders or zips in [DevBundles.folder]. See [DevBundles].
 *
 *   /dev bundles                 list what's there
 *   /dev load <name>             load one, or `all`
 *   /dev load <name> <slot>      put a cosmetic on a slot
 *   /dev load <name> <slot> <v>  also pick which texture variant
 *   /dev play <name>             play a loaded emote
 *   /dev clear                   take them all off again
 *   /dev crowd <n> [bundle]      spawn test players
 *   /dev crowd clear             take them away again
 */
object DevBundleCommands {
    /**
     * Sentinel name shared by `load` and `crowd`. Because load() expands it to every bundle, a
     * bundle actually named "all" cannot be loaded on its own.
     */
    private const val ALL = "all"

    /**
     * Each executes block sits at the depth where its arguments exist. `/dev load x` reaches load
     * with slot and variant null, and typing a slot and then a variant fills them in. Crowd counts
     * outside 1..256 are rejected by the IntegerArgumentType bounds before crowd() runs.
     */
    fun build(): LiteralArgumentBuilder<FabricClientCommandSource> = ClientCommandManager.literal("dev")
        .then(
            ClientCommandManager.literal("bundles")
                .executes { list(it.source) },
        )
        .then(
            ClientCommandManager.literal("load")
                .then(
                    ClientCommandManager.argument("name", StringArgumentType.word())
                        .suggests { _, b ->
                            b.suggest(ALL)
                            // Bundle names on disk are offered after ALL, whether or not they are
                            // loaded yet.
                            DevBundles.names().forEach(b::suggest)
                            b.buildFuture()
                        }
                        .executes { load(it.source, StringArgumentType.getString(it, "name")) }
                        .then(
                            ClientCommandManager.argument("slot", StringArgumentType.word())
                                .suggests { _, b ->
                                    BodySlot.equippableSlots.forEach { b.suggest(it.serializedName) }
                                    b.buildFuture()
                                }
                                .executes {
                                    // Slot is passed by name so that variant keeps its null
                                    // default.
                                    load(
                                        it.source,
                                        StringArgumentType.getString(it, "name"),
                                        slot = StringArgumentType.getString(it, "slot"),
                                    )
                                }
                                .then(
                                    ClientCommandManager.argument("variant", StringArgumentType.word())
                                        .suggests { ctx, b ->
                                            DevBundles.textureVariants(StringArgumentType.getString(ctx, "name"))
                                                .forEach(b::suggest)
                                            b.buildFuture()
                                        }
                                        .executes {
                                            load(
                                                it.source,
                                                StringArgumentType.getString(it, "name"),
                                                slot = StringArgumentType.getString(it, "slot"),
                                                variant = StringArgumentType.getString(it, "variant"),
                                            )
                                        },
                                ),
                        ),
                ),
        )
        .then(
            ClientCommandManager.literal("play")
                .then(
                    ClientCommandManager.argument("name", StringArgumentType.word())
                        .suggests { _, b ->
                            DevBundles.loadedNames().forEach(b::suggest)
                            // Only loaded names are suggested, because play() rejects anything
                            // DevBundles.get does not return.
                            b.buildFuture()
                        }
                        .executes { play(it.source, StringArgumentType.getString(it, "name")) },
                ),
        )
        .then(
            ClientCommandManager.literal("clear")
                .executes { clear(it.source) },
        )
        .then(
            ClientCommandManager.literal("crowd")
                .then(ClientCommandManager.literal("clear").executes { clearCrowd(it.source) })
                .then(
                    ClientCommandManager.argument("count", IntegerArgumentType.integer(1, 256))
                        .executes { crowd(it.source, IntegerArgumentType.getInteger(it, "count"), ALL) }
                        .then(
                            ClientCommandManager.argument("bundle", StringArgumentType.word())
                                .suggests { _, b ->
                                    b.suggest(ALL)
                                    // "random" is offered here as a pick, but this code does not
                                    // interpret it. It reaches DevCrowd.spawn unchanged.
                                    b.suggest("random")
                                    DevBundles.loadedNames().forEach(b::suggest)
                                    b.buildFuture()
                                }
                                .executes {
                                    // When the bundle argument is omitted, the shorter branch
                                    // above passes ALL instead.
                                    crowd(
                                        it.source,
                                        IntegerArgumentType.getInteger(it, "count"),
                                        StringArgumentType.getString(it, "bundle"),
                                    )
                                },
                        ),
                ),
        )

    private fun list(source: FabricClientCommandSource): Int {
        // An empty folder still counts as success. The user gets a hint rather than an error.
        val names = DevBundles.names()
        if (names.isEmpty()) {
            source.sendFeedback(
                gray("No bundles in ${DevBundles.folder}. Put bundle folders or zips there."),
            )
            return Command.SINGLE_SUCCESS
        }

        // Loaded names are put into a set so each membership check below is a lookup rather than a
        // list scan.
        val loaded = DevBundles.loadedNames().toSet()
        source.sendFeedback(gray("Bundles in ${DevBundles.folder}:"))
        names.forEach { name ->
            val mark = if (name in loaded) " (loaded)" else ""
            // Loaded entries use the same formatting as green(). Entries that are not loaded get a
            // different formatting.
            source.sendFeedback(
                class_2561.method_43470("  $name$mark")
                    .method_27692(if (name in loaded) class_124.field_1060 else class_124.field_1068),
            )
        }
        return Command.SINGLE_SUCCESS
    }

    private fun load(
        source: FabricClientCommandSource,
        name: String,
        slot: String? = null,
        variant: String? = null,
    ): Int {
        // ALL expands to every bundle on disk, so only that case can produce an empty list. A
        // single missing name still yields one target, and the problem surfaces later as a load
        // failure.
        val targets = if (name == ALL) DevBundles.names() else listOf(name)
        if (targets.isEmpty()) {
            source.sendFeedback(red("No bundles in ${DevBundles.folder}."))
            return Command.SINGLE_SUCCESS
        }

        // Load off the main thread; each result is reported to chat back on the main thread.
        PolyPlusClient.SCOPE.launch {
            // Bundles load one after another inside a single coroutine. With ALL, each message
            // arrives as its bundle finishes, in names() order.
            targets.forEach { target ->
                val result = DevBundles.load(target, slot.takeIf { name != ALL }, variant.takeIf { name != ALL })
                // Chat feedback is sent from the main thread, never from the loading coroutine.
                ClientPlatform.runOnMain {
                    source.sendFeedback(feedback(target, result))
                }
            }
        }
        // Returns as soon as the coroutine is launched, before any bundle has finished loading.
        return Command.SINGLE_SUCCESS
    }

    /**
     * A successful Result whose bundle was not installed is still reported in red. A failure shows
     * the exception message, or the exception's simple class name if it has none. For example, an
     * installed emote bundle "wave" with id 7, no slot and no variant reads "Loaded wave as #7
     * (emote)."
     */
    private fun feedback(name: String, result: Result<DevBundles.Loaded>): class_2561 = result.fold(
        onSuccess = { loaded ->
            val part = loaded.slot?.let { " in ${it.serializedName}" }.orEmpty()
            val variant = loaded.definition.variantKey?.let { " ($it variant)" }.orEmpty()
            if (loaded.installed) {
                green("Loaded $name$variant as #${loaded.definition.id} (${loaded.definition.type.name.lowercase()})$part.")
            } else {
                red("$name didn't load. The log has the bundle's issues.")
            }
        },
        onFailure = { red("Couldn't load $name: ${it.message ?: it::class.java.simpleName}") },
    )

    /**
     * Plays a loaded emote. Falls back to playing it on this client only when the owned-emote
     * path can't play it.
     */
    private fun play(source: FabricClientCommandSource, name: String): Int {
        // Despite the name, this is the loaded wrapper. Its nested definition carries the id and
        // type checked below.
        val definition = DevBundles.get(name)
        // A missing bundle and a non-emote bundle get the same message.
        if (definition == null || definition.definition.type != CosmeticType.Emote) {
            source.sendFeedback(red("Load an emote bundle called $name first."))
            return Command.SINGLE_SUCCESS
        }

        // The client's local player is null whenever no world is joined.
        val player = class_310.method_1551().field_1724
        if (player == null) {
            source.sendFeedback(red("Join a world to play an emote."))
            return Command.SINGLE_SUCCESS
        }

        val id = definition.definition.id
        // Only fall back to a local play when the owned-emote path doesn't play it.
        if (EmoteApi.playOwnedEmote(player, id)) {
            source.sendFeedback(green("Playing $name."))
            return Command.SINGLE_SUCCESS
        }

        // Null means the asset cache does not hold this emote yet. Nothing is queued, so the user
        // has to run the command again.
        val emote = CosmeticAssetCache.getEmote(id)
        if (emote == null) {
            source.sendFeedback(red("$name isn't ready yet. Try again in a moment."))
            return Command.SINGLE_SUCCESS
        }

        (player as PlayerEmotesAccess).`polyplus$emoteController`().play(emote)
        // The emote was handed straight to the player's own emote controller, which is why the
        // message says only this client plays it.
        source.sendFeedback(green("Playing $name on this client only."))
        return Command.SINGLE_SUCCESS
    }

    private fun clear(source: FabricClientCommandSource): Int {
        // The message is pluralised on the count: 1 gives "bundle", while 0 or 2 gives "bundles".
        val removed = DevBundles.clear()
        source.sendFeedback(green("Removed $removed dev bundle${if (removed == 1) "" else "s"}."))
        return Command.SINGLE_SUCCESS
    }

    /**
     * Spawns test players that only this client can see.
     */
    private fun crowd(source: FabricClientCommandSource, count: Int, pick: String): Int {
        // DevCrowd.spawn returns a Result. A failure without a message falls back to a generic
        // line.
        val outcome = DevCrowd.spawn(count, pick)

        // The emoting clause appears only when at least one player emotes. For example, players=3,
        // worn=5, emoting=0 gives "Spawned 3 test players wearing 5 cosmetics between them. Only
        // this client can see them."
        outcome.fold(
            onSuccess = { spawned ->
                val plural = if (spawned.players == 1) "" else "s"
                val emoting = if (spawned.emoting > 0) ", ${spawned.emoting} of them emoting" else ""
                source.sendFeedback(
                    green(
                        "Spawned ${spawned.players} test player$plural wearing ${spawned.worn} " +
                            "cosmetics between them$emoting. Only this client can see them.",
                    ),
                )
            },
            onFailure = { source.sendFeedback(red(it.message ?: "Couldn't spawn the crowd.")) },
        )
        return Command.SINGLE_SUCCESS
    }

    private fun clearCrowd(source: FabricClientCommandSource): Int {
        // A count of zero is reported in gray as a note rather than as a green removal.
        val removed = DevCrowd.clear()
        source.sendFeedback(
            if (removed == 0) gray("There's no crowd to remove.") else green("Removed $removed test player${if (removed == 1) "" else "s"}."),
        )
        return Command.SINGLE_SUCCESS
    }

    /**
     * Each helper builds a chat component from literal text and applies one formatting. Every
     * message in the handlers above goes through one of these three helpers, except the per-bundle
     * lines in list().
     */
    private fun gray(text: String): class_2561 = class_2561.method_43470(text).method_27692(class_124.field_1080)
    private fun green(text: String): class_2561 = class_2561.method_43470(text).method_27692(class_124.field_1060)
    private fun red(text: String): class_2561 = class_2561.method_43470(text).method_27692(class_124.field_1061)
}
