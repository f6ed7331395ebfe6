package com.GQ.PineapplePeps

import com.GQ.PineapplePeps.data.repository.AppUpdateRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * The release server on this machine: serves a release file (stubs/releases/releases.json unless
 * given) on 127.0.0.1 and points the app's update check at it while open, then back.
 */
class ReleaseServer(body: String = File("stubs/releases/releases.json").readText()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/releases.json") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private val previous = System.getProperty(AppUpdateRepository.MANIFEST_URL_PROPERTY)

    init {
        System.setProperty(AppUpdateRepository.MANIFEST_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/releases.json")
    }

    override fun close() {
        server.stop(0)
        if (previous == null) System.clearProperty(AppUpdateRepository.MANIFEST_URL_PROPERTY)
        else System.setProperty(AppUpdateRepository.MANIFEST_URL_PROPERTY, previous)
    }
}
