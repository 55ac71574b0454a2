/*
 * Tests AccountActions, which runs account changes on a coroutine scope and exposes accounts,
 * error, errorSteps and idle for polling. Each test points the loader at a fresh temporary game
 * directory and restores that directory and the game's session user afterwards. The tests wait on
 * settle, which polls until the actions are idle and the expected outcome holds. One test runs the
 * whole add, switch, fail and remove path, and the other queues two clicks behind a blocked UI
 * thread.
 */
package org.melmevik.polyplus.client.gui

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AccountSwitchTest {
    private lateinit var gameDir: Path
    private lateinit var user: User
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own scope, and
     * stop cancels it so no queued work outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeEach
    fun start() {
        // If getInstance fails because no client is running yet, the client is started here
        // instead.
        val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        user = minecraft.user
        gameDir = FabricLoader.getInstance().gameDir
        // An empty temporary directory makes the account list start empty, which the single()
        // calls below rely on.
        FabricLoader.getInstance().setGameDir(Files.createTempDirectory("accounts"))
    }

    @AfterEach
    fun stop() {
        scope.cancel()
        Minecraft.getInstance().user = user
        FabricLoader.getInstance().setGameDir(gameDir)
    }

    /** Waits until the action's outcome shows and nothing is busy any more. */
    private fun AccountActions.settle(outcome: AccountActions.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Requiring idle together with the outcome keeps a value left from an earlier action from
        // passing while a newer one still runs. After 10 s the assertion reports whatever state
        // was reached.
        while (!(idle && outcome()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(idle && outcome())
    }

    @Test
    fun `an offline account is added, switched to as the game's session and removed, and bad names and Microsoft sign-in fail with a reason`() {
        val actions = AccountActions(scope)
        actions.addOffline("Juno")
        actions.settle { accounts != null }
        // A newly added offline account is not yet the game's session.
        val juno = actions.accounts!!.single()
        assertEquals("Juno" to false, juno.username to juno.active)

        actions.addOffline("no spaces")
        actions.settle { error != null }
        assertEquals("A name is 3 to 16 letters, digits or _", actions.error)

        actions.switchTo(juno)
        // Switching is done once the account is marked active, and the game's User must then carry
        // its name and id.
        actions.settle { accounts!!.single().active }
        assertEquals("Juno", Minecraft.getInstance().user.getName())
        assertEquals(juno.id, Minecraft.getInstance().user.getProfileId())

        actions.addMicrosoft()
        // errorSteps, not error, marks this outcome, because error may still hold the bad-name
        // message from above.
        actions.settle { errorSteps != null }
        assertEquals("Microsoft sign-in isn't available in this build", actions.error)
        assertTrue(actions.errorSteps!!.isNotEmpty())

        actions.remove(actions.accounts!!.single())
        actions.settle { accounts!!.isEmpty() }
        assertEquals(emptyList<Any>(), actions.accounts)
    }

    @Test
    fun `a double click on Add adds the account once, with no error`() {
        // The UI thread is busy until the gate opens, so neither action has started when the second click comes.
        val ui = Executors.newSingleThreadExecutor()
        val gate = CountDownLatch(1)
        // Blocks the single UI thread, so both clicks are queued before either action's work runs.
        ui.execute { gate.await() }
        val uiScope = CoroutineScope(SupervisorJob() + ui.asCoroutineDispatcher())
        try {
            val actions = AccountActions(uiScope)
            actions.addOffline("Juno")
            // idle is already false once the first click is accepted, even though its work hasn't
            // started.
            assertFalse(actions.idle)
            actions.addOffline("Juno")
            gate.countDown()
            actions.settle { accounts != null }
            assertEquals(listOf("Juno"), actions.accounts!!.map { it.username })
            assertEquals(null, actions.error)
        } finally {
            // Counting down an open latch does nothing. Doing it here frees the thread if the test
            // failed before the first countDown, so shutdown isn't left behind a blocked task.
            gate.countDown()
            uiScope.cancel()
            ui.shutdown()
        }
    }
}
