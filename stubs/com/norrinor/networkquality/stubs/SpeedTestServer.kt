package com.norrinor.networkquality.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the speed-test server that NetworkSettings' default URLs name, which can't be
 * reached here. It listens on loopback only: a GET answers with as many bytes as its `bytes`
 * query asks for, and a POST body is read whole before the answer, which tells its size.
 */
class SpeedTestServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val received = exchange.requestBody.use { it.readAllBytes().size }
            val answer = if (exchange.requestMethod == "POST") "$received".toByteArray() else null
            val size = answer?.size?.toLong() ?: exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("bytes=") }?.removePrefix("bytes=")?.toLongOrNull() ?: 0L
            exchange.sendResponseHeaders(200, size)
            exchange.responseBody.use { out ->
                if (answer != null) out.write(answer)
                val chunk = ByteArray(65_536)
                var left = if (answer == null) size else 0L
                while (left > 0) {
                    val n = minOf(left, chunk.size.toLong()).toInt()
                    out.write(chunk, 0, n)
                    left -= n
                }
            }
        }
        server.start()
    }

    private val base get() = "http://127.0.0.1:${server.address.port}"

    val downloadUrl get() = "$base/__down?bytes=10000000"

    val uploadUrl get() = "$base/__up"

    override fun close() = server.stop(0)
}
