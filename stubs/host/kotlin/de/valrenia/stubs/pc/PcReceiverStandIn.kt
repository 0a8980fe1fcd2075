/*
 * STAND-IN for the office PC program that receives the app's uploads ("PC-Sync"), which can't be had here.
 * HTTP on a port of its own:
 *   GET  /netdate-sync/v1/info            -> {name, target, archive_target}
 *   POST /netdate-sync/v1/upload-day      -> ZIP body, unpacked into <root>/<X-NetDate-Folder-Name>/ ({"ok":false,...}
 *                                            when a file cannot be written there)
 *   POST /netdate-sync/v1/upload-archive  -> the same for the archive
 * every request checked against the PIN in X-NetDate-Pin (401 for a wrong one); and UDP discovery: a
 * {"type":"discover"} datagram on the discovery port is answered with an "announce" to its sender, naming this
 * PC, its HTTP port and the addresses given. Used by the tests and runnable alone:
 *   java ... de.valrenia.stubs.pc.PcReceiverStandInKt <folder> <pin> [httpPort] [bindAddress] [announcedIp]
 * (with announcedIp it also answers discovery on UDP 18766).
 */
package de.valrenia.stubs.pc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.zip.ZipInputStream

class PcReceiverStandIn(
    val root: File,
    val pin: String,
    val name: String = "Büro-PC",
    private val bindAddress: String = "127.0.0.1",
    private val httpPort: Int = 0,
) {
    private var http: HttpServer? = null
    private var udp: DatagramSocket? = null
    @Volatile private var running = false

    /** Folder names of the uploads received, in order. */
    val received = java.util.concurrent.CopyOnWriteArrayList<String>()

    val port: Int get() = http!!.address.port

    fun start(): PcReceiverStandIn {
        root.mkdirs()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(bindAddress), httpPort), 0)
        server.createContext("/netdate-sync/v1/") { ex -> ex.use { handle(it) } }
        server.start()
        http = server
        running = true
        return this
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-NetDate-Pin") != pin) return reply(ex, 401, """{"error":"PIN falsch"}""")
        when (ex.requestURI.path.removePrefix("/netdate-sync/v1/")) {
            "info" -> reply(ex, 200, """{"name":${q(name)},"target":${q(File(root, "Tag").path)},"archive_target":${q(File(root, "Archiv").path)}}""")
            "upload-day", "upload-archive" -> {
                if (ex.requestMethod != "POST") return reply(ex, 405, """{"error":"POST erwartet"}""")
                val folder = ex.requestHeaders.getFirst("X-NetDate-Folder-Name").orEmpty()
                if (folder.isBlank() || folder.contains("..") || folder.contains('/')) {
                    return reply(ex, 400, """{"error":"Ordnername fehlt"}""")
                }
                val dest = File(root, folder)
                var files = 0
                try {
                    ZipInputStream(ex.requestBody).use { zip ->
                        while (true) {
                            val e = zip.nextEntry ?: break
                            if (e.isDirectory || e.name.split('/').any { it == ".." }) continue
                            val out = File(dest, e.name)
                            out.parentFile.mkdirs()
                            out.outputStream().use { zip.copyTo(it) }
                            files++
                        }
                    }
                } catch (e: java.io.IOException) {
                    return reply(ex, 200, """{"ok":false,"files":$files,"error":${q("Speichern fehlgeschlagen: ${e.message}")}}""")
                }
                received += folder
                reply(ex, 200, """{"ok":true,"files":$files,"path":${q(dest.path)}}""")
            }
            else -> reply(ex, 404, """{"error":"unbekannt"}""")
        }
    }

    /**
     * Answers discovery on [discoveryPort] (bound to [bindAddress] or the wildcard address) with an announce that
     * names [ips] as this PC's addresses. Runs until [stop].
     */
    fun answerDiscovery(ips: List<String>, discoveryPort: Int = 18766, wildcard: Boolean = true): PcReceiverStandIn {
        val sock = DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            soTimeout = 200
            bind(if (wildcard) InetSocketAddress(discoveryPort) else InetSocketAddress(bindAddress, discoveryPort))
        }
        udp = sock
        Thread {
            val buf = ByteArray(4096)
            while (running && !sock.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { sock.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                val text = String(p.data, 0, p.length, Charsets.UTF_8)
                if (!text.contains("\"discover\"")) continue
                val answer = """{"app":"netdate-ablage-sync","type":"announce","name":${q(name)},"port":$port,""" +
                    """"ips":[${ips.joinToString(",") { q(it) }}]}"""
                val bytes = answer.toByteArray(Charsets.UTF_8)
                runCatching { sock.send(DatagramPacket(bytes, bytes.size, p.address, p.port)) }
            }
        }.apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        running = false
        udp?.close()
        http?.stop(0)
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

fun main(args: Array<String>) {
    val pc = PcReceiverStandIn(File(args.getOrElse(0) { "pc-received" }), args.getOrElse(1) { "1234" },
        bindAddress = args.getOrElse(3) { "127.0.0.1" }, httpPort = args.getOrElse(2) { "18765" }.toInt()).start()
    args.getOrNull(4)?.let { pc.answerDiscovery(listOf(it)) }
    println("PC receiver stand-in on ${args.getOrElse(3) { "127.0.0.1" }}:${pc.port}, folder ${pc.root}")
    Thread.currentThread().join()
}
