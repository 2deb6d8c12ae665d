// Stands in for the public IP-information endpoint (ipapi.co's /json/): HTTPS GET answers with the
// address the request came from and that address's ISP, AS number, city and country from the table
// it is given; an address not in the table gets its "ip" alone, as the endpoint answers for one it
// cannot place.
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject

class IpInfoStub(private val table: Map<String, Record>) : AutoCloseable {
    data class Record(val org: String, val asn: String, val city: String, val country: String)

    private val server: HttpsServer = LoopbackTls.httpsServer { ex ->
        val ip = ex.remoteAddress.address.hostAddress
        val json = JSONObject().put("ip", ip)
        table[ip]?.let { json.put("org", it.org).put("asn", it.asn).put("city", it.city).put("country", it.country) }
        LoopbackTls.reply(ex, 200, json.toString())
    }

    val url = LoopbackTls.baseUrl(server) + "/json/"

    override fun close() = server.stop(0)
}
