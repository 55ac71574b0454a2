// Stand-in for the backend's store and its billing (LocalBackend's routes; a billing service this machine lacks): each
// published cosmetic sells as store product cosmetic-<id> (/store/cosmetics/<id>), each NexGems pack of
// NexGemsService.TIERS as its id; a checkout (/store/checkout) records
// an order for the products and hands back its page, and the order stays pending, as nothing here takes a payment;
// the purchase history (/account/transactions) lists the account's orders and, completed, what it was granted; a gift
// code (/v1/gift-codes/redeem) grants its cosmetics once per account, and an unknown code is refused.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.melmevik.polyplus.client.cosmetics.NexGemsService

class StoreRoutes(
    server: HttpServer,
    private val account: (HttpExchange) -> UUID?,
    /** A published cosmetic's listing JSON by id. */
    private val cosmetic: (Int) -> String?,
    /** The cosmetics an account owns. */
    private val owned: (UUID) -> Set<Int>,
    private val grant: (UUID, Int) -> Unit,
    private val url: () -> String,
) {
    /** A checkout: its products and where it stands ("pending" until paid, which nothing here does). */
    class Order(val id: String, val products: List<String>, @Volatile var status: String = "pending")

    /** Each account's orders, oldest first. */
    val orders = ConcurrentHashMap<UUID, CopyOnWriteArrayList<Order>>()

    /** The gift codes on offer, by code: the cosmetics each grants. */
    val giftCodes = ConcurrentHashMap<String, List<Int>>()
    private val redeemed = ConcurrentHashMap<String, MutableSet<UUID>>()

    init {
        server.createContext("/store/cosmetics/") { exchange -> exchange.use { view(it) } }
        server.createContext("/store/checkout") { exchange -> exchange.use { checkout(it) } }
        server.createContext("/account/transactions") { exchange -> exchange.use { transactions(it) } }
        server.createContext("/v1/gift-codes/redeem") { exchange -> exchange.use { redeem(it) } }
    }

    /** GET /store/cosmetics/<id>: the store's page of cosmetic <id>, sold as product cosmetic-<id>. */
    private fun view(exchange: HttpExchange) {
        val id = exchange.requestURI.path.removePrefix("/store/cosmetics/").toIntOrNull()
        val listing = id?.let(cosmetic)?.let { Json.parseToJsonElement(it).jsonObject } ?: return exchange.sendResponseHeaders(404, -1)
        answer(exchange, """{"store_product_id":"${product(id)}","name":${listing["name"]},"type":${listing["type"]}}""")
    }

    /**
     * POST /store/checkout {"player":…,"products":[…]}: an order for NexGems packs and cosmetics the account doesn't own yet; the
     * answer is its page, not completed (a product owned already is refused). GET /store/checkout/<order> is that page:
     * the order, still unpaid.
     */
    private fun checkout(exchange: HttpExchange) {
        if (exchange.requestMethod == "GET") {
            val id = exchange.requestURI.path.substringAfterLast('/')
            val order = orders.values.flatten().find { it.id == id } ?: return exchange.sendResponseHeaders(404, -1)
            return answer(exchange, """{"id":"${order.id}","status":"${order.status}"}""")
        }
        val buyer = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val products = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject["products"]?.jsonArray
            ?.map { it.jsonPrimitive.content }.orEmpty()
        val ids = products.mapNotNull { product -> product.removePrefix("cosmetic-").toIntOrNull()?.takeIf { cosmetic(it) != null && product(it) == product } }
        val packs = products.filter { product -> NexGemsService.TIERS.any { it.id == product } }
        if (products.isEmpty() || ids.size + packs.size < products.size) return exchange.sendResponseHeaders(400, -1)
        if (ids.any { it in owned(buyer) }) return exchange.sendResponseHeaders(409, -1)
        val order = Order(UUID.randomUUID().toString(), products)
        orders.computeIfAbsent(buyer) { CopyOnWriteArrayList() } += order
        answer(exchange, """{"url":"${url()}/store/checkout/${order.id}","completed":false}""")
    }

    /** GET /account/transactions: the account's orders, newest first, then each cosmetic it was granted, completed. */
    private fun transactions(exchange: HttpExchange) {
        val buyer = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val bought = orders[buyer].orEmpty().reversed().map { """{"id":"${it.id}","provider":"store","status":"${it.status}"}""" }
        val granted = owned(buyer).sorted().map { """{"id":"grant-$it","provider":"grant","status":"completed"}""" }
        answer(exchange, (bought + granted).joinToString(",", "[", "]"))
    }

    /** POST /v1/gift-codes/redeem {"code":…}: grants the code's cosmetics; unknown 404, already redeemed 409. */
    private fun redeem(exchange: HttpExchange) {
        val redeemer = account(exchange) ?: return exchange.sendResponseHeaders(401, -1)
        val code = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject["code"]?.jsonPrimitive?.content
        val ids = code?.let(giftCodes::get) ?: return exchange.sendResponseHeaders(404, -1)
        if (!redeemed.computeIfAbsent(code) { ConcurrentHashMap.newKeySet() }.add(redeemer)) return exchange.sendResponseHeaders(409, -1)
        ids.forEach { grant(redeemer, it) }
        answer(exchange, """[{"type":"cosmetic","cosmetic_ids":${ids.joinToString(",", "[", "]")}}]""")
    }

    private fun product(id: Int) = "cosmetic-$id"
}
