/*
 * Drives a Compose Realms screen that wraps a vanilla class_4325 instance and exposes Compose
 * state for RealmsBody to read. Each tick starts an availability check when none is held. When the
 * result's comp_1593 is field_45185, the screen subscribes to the fetcher from mc.method_44646,
 * whose callbacks fill servers, invite count, trial flag, online players and news. Other network
 * calls go through async, which runs them on RealmsCompat.ioPool and delivers results through mc
 * as executor. Notifications are split into inline visit notices and popup screens, and each is
 * marked seen once this screen is current.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mojang.logging.LogUtils

import java.util.UUID
import java.util.concurrent.CompletableFuture

import net.minecraft.class_310
import net.minecraft.class_4325
import net.minecraft.class_4339
import net.minecraft.class_4341
import net.minecraft.class_4355
import net.minecraft.class_4394
import net.minecraft.class_4432
import net.minecraft.class_500
import net.minecraft.class_4871
import net.minecraft.class_4877
import net.minecraft.class_4881
import net.minecraft.class_7584
import net.minecraft.class_8204
import net.minecraft.class_8205
import net.minecraft.class_8648
import net.minecraft.class_8814
import net.minecraft.class_8647

import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.RealmsMainScreenAccessor

/**
 * The previous screen handed to ShellScreen is read from vanilla through RealmsMainScreenAccessor,
 * so the cast must succeed or construction throws ClassCastException.
 */
class RealmsShellScreen(shell: ScreenShell, val vanilla: class_4325) : ShellScreen(shell, (vanilla as RealmsMainScreenAccessor).`polyplus$lastScreen`()) {

    companion object {
        private val LOGGER = LogUtils.getLogger()

        /** The tabs RealmsBody's unavailable states lead to: the multiplayer server list, or Realms again. */
        internal const val TAB_MULTIPLAYER = 0
        internal const val TAB_REALMS_EMBLIGHT = 1

        private const val SLOW_MILLIS = 15_000L
        /**
         * Lives in the companion, so it is shared by every instance and region pings are sent at
         * most once while the class stays loaded.
         */
        private var regionsPinged = false
    }

    private val mc = class_310.method_1551()

    /**
     * Non-null once subscribe has run; it is ticked every tick and blocks a second subscribe.
     */
    private var subscription: class_7584? = null
    /**
     * True while an availability request is in flight, so neither the tick nor recheck starts a
     * duplicate.
     */
    private var checking = false
    internal var availability: class_8648? by mutableStateOf(null)
        private set

    private var vanillaReady = false

    /**
     * Null means the first fetch has not arrived, which is different from an empty list.
     */
    internal var servers: List<class_4877>? by mutableStateOf(null)
        private set
    internal var onlinePlayers: class_4881? by mutableStateOf(null)
        private set
    internal var inviteCount by mutableIntStateOf(0)
        private set

    internal var trialAvailable by mutableStateOf(false)
        private set

    internal var newsLink: String? by mutableStateOf(null)
        private set
    internal var unreadNews by mutableStateOf(false)
        private set
    internal var notices: List<RealmsNotice> by mutableStateOf(emptyList())
        private set
    private var visitNotifications: List<class_8205> = emptyList()
    /**
     * A visit notice already shown but not yet reported as seen, because it is only reported while
     * this screen is current.
     */
    private var unseenNotice: class_8204? = null
    private var pendingPopups: List<class_8814> = emptyList()
    /**
     * Ids reported as seen by this instance, added only after the request succeeds so that a
     * failed report can be retried.
     */
    private val seenNotices = HashSet<UUID>()

    internal var slow by mutableStateOf(false)
        private set

    private var loadingSince = 0L

    internal var tab by mutableStateOf(RealmsTab.Realms)
        private set
    internal var invites: List<class_4871>? by mutableStateOf(null)
        private set
    internal var invitesFailed by mutableStateOf(false)
        private set

    /**
     * Ids of invites answered here, filtered out on every reload so a stale server list cannot
     * bring them back.
     */
    private val answered = HashSet<String>()
    internal var inviteProblem: String? by mutableStateOf(null)
        private set
    /**
     * Ids with an answer request still in flight; answer ignores repeats for these.
     */
    internal var answering: Set<String> by mutableStateOf(emptySet())
        private set

    internal var leaving: class_4877? by mutableStateOf(null)

    override val title = "Realms"

    override fun method_25393() {
        super.method_25393()

        if (availability == null && !checking) {
            check()
        }

        val sub = subscription
        if (sub != null) {
            sub.method_44636()
        }

        // Popups wait in pendingPopups until this screen is on top, so they never open over
        // another screen.
        if (pendingPopups.isNotEmpty() && ClientPlatform.currentScreen() == this) {
            showPopup()
        }

        if (unseenNotice != null && ClientPlatform.currentScreen() == this) {
            markShownNotice()
        }

        // Example: subscribed at loadingSince = 0 with servers still null at 15001 ms, so slow
        // turns true. A server list arriving resets it.
        if (servers == null && subscription != null && !slow &&
            System.currentTimeMillis() - loadingSince > SLOW_MILLIS
        ) slow = true
    }

    private fun check() {
        checking = true
        val request = class_8647.method_52624()
        // Runs on mc. Subscribing only on field_45185 while subscription is null keeps a recheck
        // from registering the listeners twice.
        request.thenAcceptAsync({
            checking = false
            availability = it
            if (it.comp_1593() == class_8647.class_8649.field_45185 && subscription == null) {
                subscribe()
            }
        }, mc)
    }

    /**
     * Clearing availability makes the next tick call check again.
     */
    internal fun recheck() {
        if (checking) return
        availability = null
    }

    /**
     * An unavailable state's action: a button to the multiplayer server list, or one that reopens
     * the Realms tab, checking availability again when [refresh] is set.
     */
    @Composable
    internal fun gotoTab(tab: Int, refresh: Boolean = false) {
        TextButton(
            text = if (tab == TAB_MULTIPLAYER) "Multiplayer" else "Try again",
            style = ControlStyle.Primary,
            size = ControlSize.Large,
            onClick = {
                if (tab == TAB_MULTIPLAYER) {
                    open(class_500(parent))
                } else {
                    selectTab(RealmsTab.Realms)
                    if (refresh) {
                        recheck()
                        refresh()
                    }
                }
            },
        )
    }

    internal fun openAvailabilityDetails() {
        val switcher = availability ?: return
        open(switcher.method_52628(this) ?: return)
    }

    private fun subscribe() {
        val fetcher = mc.method_44646()
        val sub = fetcher.field_39682.method_44628()
        loadingSince = System.currentTimeMillis()
        // Sorts with class_4877.class_4319 built from mc.method_1548().method_1676(), clears slow,
        // then may ping regions.
        sub.method_44635(fetcher.field_39683) { info ->
            val realms = info.comp_1989()
                .sortedWith(class_4877.class_4319(mc.method_1548().method_1676()))
            servers = realms
            slow = false
            pingRegions(realms)
        }
        sub.method_44635(fetcher.field_39685) { inviteCount = it }
        sub.method_44635(fetcher.field_39686) { trialAvailable = it }
        sub.method_44635(fetcher.field_52122) { onlinePlayers = it }
        // The news value is first stored in field_39688, and the link and unread flag are then
        // read back from it.
        sub.method_44635(fetcher.field_39687) { news ->
            fetcher.field_39688.method_44619(news)
            newsLink = fetcher.field_39688.method_44620()
            unreadNews = fetcher.field_39688.method_44618()
        }
        // Assigned only after every listener is registered, then notifications load.
        subscription = sub
        loadNotifications()
    }

    /**
     * Restarts the slow timer. Invites are only reloaded while that tab is visible.
     */
    internal fun refresh() {
        slow = false
        loadingSince = System.currentTimeMillis()
        class_4325.method_53793()
        class_4325.method_53792()
        if (tab == RealmsTab.Invites) {
            loadInvites()
        }
    }

    internal fun selectTab(next: RealmsTab) {
        tab = next
        if (next == RealmsTab.Invites) {
            loadInvites()
        }
    }

    internal fun isMine(server: class_4877): Boolean =
        mc.method_52701(server.field_22605)

    internal fun play(server: class_4877) {
        class_4325.method_20853(server, this)
    }

    internal fun configure(server: class_4877) {
        // Silently does nothing for realms that isMine rejects.
        if (!isMine(server)) return
        ensureVanilla()
        open(RealmsCompat.configureScreen(vanilla, server))
    }

    internal fun invite(server: class_4877) {
        if (!isMine(server)) return
        ensureVanilla()
        open(RealmsCompat.inviteScreen(vanilla, server))
    }

    internal fun setUp(server: class_4877) {
        ensureVanilla()
        open(RealmsCompat.createRealmScreen(vanilla, server))
    }

    internal fun renew(server: class_4877) {
        RealmsCompat.renew(server, this)
    }

    /**
     * Removes the realm by field_22599 before the request returns. method_53793 runs on both
     * success and failure, and a class_4355 error opens class_4394 only if this screen is on top.
     */
    internal fun leave(server: class_4877) {
        leaving = null
        servers = servers?.filterNot { it.field_22599 == server.field_22599 }
        async({ it.method_21013(server.field_22599) }, { class_4325.method_53793() }) {
            class_4325.method_53793()
            if (it is class_4355 && ClientPlatform.currentScreen() == this)
                open(class_4394(it, this))
        }
    }

    internal fun buy() {
        open(RealmsCompat.buyScreen(this, trialAvailable) { joinWithCode() })
    }

    /**
     * If the factory returns null nothing opens. Its callback returns to this screen and
     * refreshes.
     */
    internal fun joinWithCode() {
        val prev = ClientPlatform.currentScreen() ?: this
        val screen = RealmsCompat.joinWithCodeScreen(prev) {
            ClientPlatform.setScreen(this)
            refresh()
        } ?: return
        open(screen)
    }

    internal fun openNews() {
        val link = newsLink ?: return
        RealmsCompat.confirmLink(this, link)

        // Reads class_4432.method_21549, sets field_20210 to false and writes it back with
        // method_21550, only when news was unread.
        if (!unreadNews) return
        val notifications = class_4432.method_21549()
        notifications.field_20210 = false
        class_4432.method_21550(notifications)
        unreadNews = false
    }

    internal fun openNotice(notice: RealmsNotice) {
        RealmsCompat.confirmLink(this, notice.url.toString())
    }

    /**
     * Local lists change only after the request succeeds. Only dismissable entries with this id
     * are dropped, and an emptied notices list pulls in the next one.
     */
    internal fun dismissNotice(id: UUID) {
        async({ it.method_49570(listOf(id)) }) {
            visitNotifications = visitNotifications.filterNot {
                it.method_49577() && it.method_49578() == id
            }
            notices = notices.filterNot { it.dismissable && it.id == id }
            if (notices.isEmpty()) showNextNotice()
        }
    }

    private fun loadNotifications() {
        async({ it.method_49572() }) { onNotifications(it) }
    }

    /**
     * Visit notices go inline. Popups are queued and opened at once if this screen is current.
     */
    private fun onNotifications(list: List<class_8204>) {
        visitNotifications = list.filterIsInstance<class_8205>()
        showNextNotice()

        pendingPopups = list.filterIsInstance<class_8814>()
        if (ClientPlatform.currentScreen() == this) showPopup()
    }

    /**
     * Only the head of visitNotifications is shown, so notices holds zero or one entry.
     */
    private fun showNextNotice() {
        val visit = visitNotifications.firstOrNull()
        notices = listOfNotNull(visit?.let { notice ->
            RealmsNotice(
                id = notice.method_49578(),
                message = notice.method_49581().string,
                label = notice.method_49580(this).method_25369().string,
                url = RealmsCompat.noticeLink(notice),
                dismissable = notice.method_49577(),
            )
        })
        unseenNotice = visit
        if (ClientPlatform.currentScreen() == this) markShownNotice()
    }

    private fun markShownNotice() {
        val notice = unseenNotice ?: return
        unseenNotice = null
        markSeen(listOf(notice))
    }

    /**
     * The list is cleared before looping, so after the first popup whose method_54109 gives a
     * screen is opened, later entries are not kept.
     */
    private fun showPopup() {
        val popups = pendingPopups
        pendingPopups = emptyList()
        for (popup in popups) {
            val screen = popup.method_54109(this) { dismissNotice(it) } ?: continue
            open(screen)
            markSeen(listOf(popup))
            return
        }
    }

    /**
     * Skips entries whose method_49574 is true or whose id is already in seenNotices. If nothing
     * remains, no request is sent.
     */
    private fun markSeen(list: List<class_8204>) {
        val unseen = list.filter { !it.method_49574() && !seenNotices.contains(it.method_49578()) }
            .map { it.method_49578() }
        if (unseen.isEmpty()) return
        async({ it.method_49569(unseen) }) { seenNotices.addAll(unseen) }
    }

    /**
     * A failure shows an empty list with invitesFailed set, rather than leaving the last list.
     */
    internal fun loadInvites() {
        invitesFailed = false
        inviteProblem = null
        class_4325.method_53792()
        async({ RealmsCompat.invites(it) }, {
            invites = it.filterNot { inv -> inv.inviteId in answered }
        }) {
            invites = emptyList()
            invitesFailed = true
        }
    }

    /**
     * Example: clicking accept twice quickly sends one request, since the id is already in
     * answering. A failure removes it from answering and sets inviteProblem, so the user can
     * retry.
     */
    internal fun answer(invite: class_4871, accept: Boolean) {
        val id = invite.inviteId
        if (id in answering) return
        answering = answering + id
        inviteProblem = null
        async({ if (accept) it.method_20999(id) else it.method_21006(id) }, {
            answering = answering - id
            answered.add(id)
            invites = invites?.filterNot { it.inviteId == id }
            val fetcher = mc.method_44646()
            // Accepting refreshes field_39683 as well. The invite count field_39685 is refreshed
            // either way.
            if (accept) fetcher.field_39683.method_44638()
            fetcher.field_39685.method_44638()
        }) {
            answering = answering - id
            inviteProblem = if (accept) "Couldn't accept the invite. Try again."
                else "Couldn't decline the invite. Try again."
        }
    }

    /**
     * Runs once per instance. It sizes the vanilla screen with method_4486 and method_4502 of
     * mc.method_22683 before screens are built from it.
     */
    private fun ensureVanilla() {
        if (vanillaReady) return
        vanillaReady = true
        val window = mc.method_22683()
        RealmsCompat.initVanilla(vanilla, window.method_4486(), window.method_4502())
    }

    private fun pingRegions(list: List<class_4877>) {
        if (regionsPinged) return
        // Only own realms with field_22608 false count. With none, regionsPinged stays false so a
        // later list can still trigger the ping.
        val ids = list.filter { isMine(it) && !it.field_22608 }.map { it.field_22599 }
        if (ids.isEmpty()) return
        regionsPinged = true
        RealmsCompat.ioPool.execute {
            try {
                val client = RealmsCompat.client()
                val regions = class_4339.method_20981()
                client.method_20997(RealmsCompat.pingResult(regions, ids))
            } catch (t: Throwable) {
                LOGGER.warn("Could not send ping result to Realms", t)
            }
        }
    }

    // A trailing lambda after the request is the success handler.
    private fun <T> async(request: (class_4341) -> T, done: (T) -> Unit) = async(request, done, {})

    // Runs the request on the IO pool and hands the result or the unwrapped error back on the client thread.
    private fun <T> async(
        request: (class_4341) -> T,
        done: (T) -> Unit,
        failed: (Throwable) -> Unit = {},
    ) {
        // supplyAsync wraps a thrown exception in CompletionException, which is why failed
        // receives throwable.cause. The default failed only leaves the logged warning.
        CompletableFuture.supplyAsync({ request(RealmsCompat.client()) }, RealmsCompat.ioPool)
            .whenCompleteAsync({ result, throwable ->
                if (throwable == null) {
                    done(result)
                } else {
                    LOGGER.warn("Realms request failed", throwable)
                    failed(throwable.cause ?: throwable)
                }
            }, mc)
    }

    /**
     * RealmsBody draws everything from this instance's Compose state, so changes to those fields
     * recompose it.
     */
    @Composable
    override fun Body() {
        RealmsBody(this)
    }
}
