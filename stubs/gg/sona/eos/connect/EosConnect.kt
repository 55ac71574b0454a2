// Stand-in for the EOS SDK Java bindings' Connect interface (Epic Online Services, gg.sona.eos; not served by a
// registry): signs a product user in with a token its caller hands it. Epic checks such a token against the
// game's backend; here the relay, which runs in the local backend stand-in, does, and answers with the
// account's product user id, or InvalidAuth.
package gg.sona.eos.connect

import gg.sona.eos.EosResult
import gg.sona.eos.common.ProductUserId
import gg.sona.eos.internal.RelayLink
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class EosConnect internal constructor(private val relay: RelayLink) {
    class LoginInfo(val result: EosResult, val localUserId: ProductUserId?)

    private val pending = ConcurrentHashMap<Int, CompletableFuture<LoginInfo>>()
    private val requests = AtomicInteger()

    init {
        relay.on(RelayLink.LOGIN) { input ->
            val request = input.readInt()
            val result = EosResult.valueOf(input.readUTF())
            val user = input.readUTF().takeIf { it.isNotEmpty() }?.let(ProductUserId::fromString)
            pending.remove(request)?.complete(LoginInfo(result, user))
        }
    }

    /** Signs in with [token]; completes on a later tick. */
    fun login(token: String): CompletableFuture<LoginInfo> {
        val request = requests.incrementAndGet()
        val future = CompletableFuture<LoginInfo>().also { pending[request] = it }
        if (!relay.send(RelayLink.LOGIN) { writeInt(request); writeUTF(token) }) {
            pending.remove(request)?.complete(LoginInfo(EosResult.NotConfigured, null))
        }
        return future
    }
}
