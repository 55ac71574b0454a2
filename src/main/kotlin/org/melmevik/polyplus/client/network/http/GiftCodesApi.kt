package org.melmevik.polyplus.client.network.http

import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.EventGrant
import org.melmevik.polyplus.client.network.http.responses.RedeemGiftCodeRequest

/** The backend's gift-code route (the wardrobe's redeem form). */
object GiftCodesApi {
    /** Redeems [code]; the answer is what it granted. A refused code is a failed result holding the ResponseException. */
    suspend fun redeem(code: String): Result<List<EventGrant>> = runSuspendCatching {
        SocialApi.authorized {
            url("${PolyPlusConfig.apiUrl}/v1/gift-codes/redeem")
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(RedeemGiftCodeRequest(code))
        }.body<List<EventGrant>>()
    }
}
