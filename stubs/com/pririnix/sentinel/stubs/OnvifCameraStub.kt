// Stands in for an ONVIF IP camera: the ONVIF device and media services (SOAP 1.2 over HTTP:
// GetSystemDateAndTime without login; GetDeviceInformation, GetCapabilities, GetProfiles,
// GetStreamUri, GetSnapshotUri only with a valid WS-Security UsernameToken digest), a snapshot URL
// behind HTTP Digest auth serving a JPEG it draws, and an RTSP responder (OPTIONS / DESCRIBE with
// an SDP for its one stream path, no auth, as many cameras ship).
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class OnvifCameraStub(
    private val user: String,
    private val password: String,
    val manufacturer: String = "Hikvision",
    val model: String = "DS-2CD2143G2-I",
    val firmware: String = "V5.7.3 build 220112",
    val serial: String = "DS-2CD2143G2-I20220101AAWRJ12345678",
) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val rtsp = ServerSocket(0, 16, java.net.InetAddress.getByName("127.0.0.1"))
    private val realm = "IP Camera"
    private val digestNonce = UUID.randomUUID().toString().replace("-", "")
    private val streamPath = "/Streaming/Channels/101"

    init {
        System.setProperty("java.awt.headless", "true")
        http.createContext("/onvif/device_service") { soap(it) }
        http.createContext("/onvif/media_service") { soap(it) }
        http.createContext("/onvif/snapshot.jpg") { snapshot(it) }
        http.start()
        thread(isDaemon = true, name = "rtsp-stub") {
            while (!rtsp.isClosed) {
                val s = runCatching { rtsp.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { s.use { serveRtsp(it) } } }
            }
        }
    }

    val port: Int get() = http.address.port
    val rtspPort: Int get() = rtsp.localPort
    private val base get() = "http://127.0.0.1:$port"

    private fun soap(ex: HttpExchange) {
        try {
            val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
            val op = Regex("<(?:[\\w-]+:)?Body[^>]*>\\s*<(?:[\\w-]+:)?(\\w+)").find(body)?.groupValues?.get(1)
                ?: return fault(ex, "ter:InvalidArgVal", "No operation in Body")
            if (op == "GetSystemDateAndTime") {
                val now = Instant.now().toString()
                // A real device returns UTCDateTime as tt:Date and tt:Time child elements with
                // year, month, day, hour, minute and second, next to DaylightSavings and TimeZone.
                // This stub puts a single ISO-8601 instant string there instead, so a client that
                // reads those child elements gets nothing from it.
                return ok(ex, "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType><tt:UTCDateTime>$now</tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>")
            }
            if (!tokenValid(body)) return fault(ex, "ter:NotAuthorized", "Sender not Authorized")
            // The Category argument of GetCapabilities is never read. A device answers only the
            // category that was asked for, while this stub always returns Device and Media and
            // never Events, Imaging or any other service.
            val response = when (op) {
                "GetDeviceInformation" -> "<tds:GetDeviceInformationResponse><tds:Manufacturer>$manufacturer</tds:Manufacturer><tds:Model>$model</tds:Model>" +
                    "<tds:FirmwareVersion>$firmware</tds:FirmwareVersion><tds:SerialNumber>$serial</tds:SerialNumber><tds:HardwareId>88</tds:HardwareId></tds:GetDeviceInformationResponse>"
                "GetCapabilities" -> "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>$base/onvif/device_service</tt:XAddr></tt:Device>" +
                    "<tt:Media><tt:XAddr>$base/onvif/media_service</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>"
                "GetProfiles" -> "<trt:GetProfilesResponse><trt:Profiles token=\"Profile_1\" fixed=\"true\"><tt:Name>mainStream</tt:Name></trt:Profiles></trt:GetProfilesResponse>"
                "GetStreamUri", "GetSnapshotUri" -> {
                    val token = Regex("<(?:[\\w-]+:)?ProfileToken>([^<]*)<").find(body)?.groupValues?.get(1)
                    if (token != "Profile_1") return fault(ex, "ter:NoProfile", "Profile token does not exist")
                    // StreamSetup is ignored, so the same RTSP URI comes back whatever stream type
                    // or transport the request names, where a device would honour the setting or
                    // answer with a fault.
                    val uri = if (op == "GetStreamUri") "rtsp://127.0.0.1:$rtspPort$streamPath" else "$base/onvif/snapshot.jpg"
                    "<trt:${op}Response><trt:MediaUri><tt:Uri>$uri</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect></trt:MediaUri></trt:${op}Response>"
                }
                else -> return fault(ex, "ter:ActionNotSupported", "Optional Action Not Implemented")
            }
            ok(ex, response)
        } finally {
            ex.close()
        }
    }

    /** WS-Security UsernameToken: Password == Base64(SHA-1(nonce + created + password)), created within 5 minutes. */
    private fun tokenValid(body: String): Boolean {
        fun tag(name: String) = Regex("<(?:[\\w-]+:)?$name(?:\\s[^>]*)?>([^<]*)<").find(body)?.groupValues?.get(1)?.trim()
        val username = tag("Username") ?: return false
        val digest = tag("Password") ?: return false
        val nonce = runCatching { Base64.getDecoder().decode(tag("Nonce") ?: return false) }.getOrNull() ?: return false
        val created = tag("Created") ?: return false
        val skew = runCatching { Instant.parse(created).epochSecond - Instant.now().epochSecond }.getOrNull() ?: return false
        val expected = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + password.toByteArray())
        )
        return username == user && digest == expected && kotlin.math.abs(skew) <= 300
    }

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" " +
        "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" " +
        "xmlns:ter=\"http://www.onvif.org/ver10/error\"><env:Body>$body</env:Body></env:Envelope>"

    private fun ok(ex: HttpExchange, body: String) = send(ex, 200, "application/soap+xml; charset=utf-8", envelope(body).toByteArray())

    private fun fault(ex: HttpExchange, subcode: String, reason: String) = send(
        ex, 400, "application/soap+xml; charset=utf-8",
        envelope("<env:Fault><env:Code><env:Value>env:Sender</env:Value><env:Subcode><env:Value>$subcode</env:Value></env:Subcode></env:Code>" +
            "<env:Reason><env:Text xml:lang=\"en\">$reason</env:Text></env:Reason></env:Fault>").toByteArray()
    )

    /** HTTP Digest (RFC 2617, qop=auth) in front of a freshly drawn JPEG. */
    private fun snapshot(ex: HttpExchange) {
        try {
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            val p = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(auth).associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
            val ha1 = md5("$user:$realm:$password")
            val ha2 = md5("${ex.requestMethod}:${p["uri"]}")
            val expected = md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2")
            if (!auth.startsWith("Digest ") || p["username"] != user || p["nonce"] != digestNonce || p["qop"] != "auth" || p["response"] != expected) {
                ex.responseHeaders.add("WWW-Authenticate", "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$digestNonce\"")
                return send(ex, 401, "text/plain", "Unauthorized".toByteArray())
            }
            // A 64 by 48 frame, filled with a colour taken from the clock, stands in for the
            // camera's picture: it changes from one request to the next but shows no scene.
            val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply {
                color = Color((System.currentTimeMillis() and 0xFFFFFF).toInt())
                fillRect(0, 0, 64, 48)
                color = Color.WHITE
                drawString(model.take(8), 2, 26)
                dispose()
            }
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
            send(ex, 200, "image/jpeg", jpeg)
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun serveRtsp(s: Socket) {
        val input = s.getInputStream()
        val out = s.getOutputStream()
        while (true) {
            val lines = readHead(input) ?: return
            val (method, uri) = lines.first().split(" ").let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
            val cseq = lines.firstOrNull { it.startsWith("CSeq:", true) }?.substringAfter(':')?.trim() ?: "0"
            val path = runCatching { java.net.URI(uri).path }.getOrDefault("")
            // SETUP, PLAY and TEARDOWN all get 405 here, so no session is set up and no RTP media
            // is ever sent, unlike a camera, which streams after PLAY.
            val reply = when {
                method == "OPTIONS" -> "RTSP/1.0 200 OK\r\nCSeq: $cseq\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n"
                method == "DESCRIBE" && path == streamPath -> {
                    val sdp = "v=0\r\no=- ${System.currentTimeMillis()} 1 IN IP4 127.0.0.1\r\ns=$model\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=1\r\n"
                    "RTSP/1.0 200 OK\r\nCSeq: $cseq\r\nContent-Base: $uri/\r\nContent-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp"
                }
                method == "DESCRIBE" -> "RTSP/1.0 404 Not Found\r\nCSeq: $cseq\r\n\r\n"
                else -> "RTSP/1.0 405 Method Not Allowed\r\nCSeq: $cseq\r\nAllow: OPTIONS, DESCRIBE\r\n\r\n"
            }
            out.write(reply.toByteArray())
            out.flush()
        }
    }

    private fun readHead(input: InputStream): List<String>? {
        val lines = mutableListOf<String>()
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) {
                val l = sb.toString().trimEnd('\r'); sb.clear()
                if (l.isEmpty()) return lines.takeIf { it.isNotEmpty() } ?: continue
                lines += l
            } else sb.append(b.toChar())
        }
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun close() {
        http.stop(0)
        rtsp.close()
    }
}
