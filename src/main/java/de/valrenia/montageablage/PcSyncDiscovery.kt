/*
 * Discovers desktop sync peers on the local IPv4 network by broadcasting one JSON discover
 * datagram and collecting JSON replies until a deadline. scan sends the request to the limited
 * broadcast address and, when one can be computed, to the subnet broadcast of the first suitable
 * interface, then loops on receive with a short socket timeout. Each reply goes through
 * parseAnnounce, which filters by app id and message type and picks a reachable host: the sender
 * address first, otherwise the advertised list ranked against the local /24 prefix. Peers are
 * deduplicated by host and port and returned sorted by name.
 */
package de.valrenia.montageablage

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * Find NetDate desktop on the LAN via UDP broadcast.
 */
object PcSyncDiscovery {
    /**
     * Destination port for discover broadcasts; replies are read on the ephemeral local port bound
     * in scan.
     */
    const val DISCOVERY_PORT = 18766
    /**
     * Sent in every discover payload, and a reply's app field must equal it for parseAnnounce to
     * accept the reply.
     */
    private const val APP_ID = "netdate-ablage-sync"

    data class Peer(
        val name: String,
        val host: String,
        val port: Int,
        val lastSeenMs: Long = System.currentTimeMillis()
    ) {
        val label: String get() = "$name ($host:$port)"
    }

    fun scan(timeoutMs: Long = 2800): List<Peer> {
        val found = ConcurrentHashMap<String, Peer>()
        // Creating the socket unbound lets reuseAddress be set before bind, and port 0 picks an
        // ephemeral port. The 400 ms timeout makes receive return regularly so the loop can check
        // the deadline, so scan can run up to about 400 ms past timeoutMs.
        val socket = DatagramSocket(null).apply {
            reuseAddress = true
            soTimeout = 400
            bind(InetSocketAddress(0))
            broadcast = true
        }
        try {
            val payload = JSONObject()
                .put("v", 1)
                .put("app", APP_ID)
                .put("type", "discover")
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            // filterNotNull drops the subnet entry when no interface qualifies, and distinct
            // prevents sending twice to the same address.
            val targets = listOf(
                "255.255.255.255",
                subnetBroadcastOrNull()
            ).filterNotNull().distinct()
            for (target in targets) {
                try {
                    val addr = InetAddress.getByName(target)
                    socket.send(DatagramPacket(payload, payload.size, addr, DISCOVERY_PORT))
                } catch (_: Exception) {
                    // Ignore send failures and keep listening.
                }
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(4096)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    socket.receive(packet)
                    // Keying on lowercased host:port means a later reply from the same endpoint
                    // replaces the earlier one, keeping its newer name and lastSeenMs.
                    parseAnnounce(packet)?.let { peer ->
                        found["${peer.host}:${peer.port}".lowercase()] = peer
                    }
                } catch (_: SocketTimeoutException) {
                    // keep waiting until deadline
                } catch (_: Exception) {
                    // Any error other than a timeout, such as a closed socket, ends collection
                    // early and returns what was found so far.
                    break
                }
            }
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
        return found.values.sortedBy { it.name.lowercase() }
    }

    private fun parseAnnounce(packet: DatagramPacket): Peer? {
        return try {
            val text = String(packet.data, 0, packet.length, StandardCharsets.UTF_8)
            val o = JSONObject(text)
            if (o.optString("app") != APP_ID) return null
            // A missing type counts as announce, so replies without that field are accepted, while
            // discover requests like the ones scan sends are rejected here.
            val type = o.optString("type", "announce")
            if (type != "announce" && type != "beacon") return null
            // Blank names fall back to a default label; the advertised port defaults when absent
            // and is clamped into 1..65535.
            val name = o.optString("name", "").trim().ifEmpty { "NetDate-PC" }
            val port = o.optInt("port", 18765).coerceIn(1, 65535)
            val ipsArr = o.optJSONArray("ips")
            // Source address of the datagram, with any IPv6 zone suffix after % removed; loopback
            // sources are discarded.
            val fromSocket = packet.address?.hostAddress?.substringBefore('%')
                ?.takeIf { it.isNotBlank() && it != "::1" && !it.startsWith("127.") }
            val myPrefix = localIpv4Prefix24OrNull()
            // The sender address wins unless it is link-local (169.254.x.x); only then are the
            // advertised ips consulted.
            var host: String? = fromSocket?.takeIf { !it.startsWith("169.254.") }
            if (host == null && ipsArr != null) {
                val candidates = mutableListOf<String>()
                for (i in 0 until ipsArr.length()) {
                    val ip = ipsArr.optString(i).trim()
                    if (ip.isNotEmpty() && !ip.startsWith("127.") && !ip.startsWith("169.254.")) {
                        candidates.add(ip)
                    }
                }
                host = candidates.firstOrNull { myPrefix != null && it.startsWith(myPrefix) }
                    ?: candidates.firstOrNull { it.startsWith("192.168.") }
                    ?: candidates.firstOrNull { it.startsWith("10.") }
                    ?: candidates.firstOrNull()
            }
            // If no advertised ip qualifies, a link-local sender address is still used rather than
            // dropping the peer.
            val chosen = host ?: fromSocket
            if (chosen.isNullOrBlank()) null else Peer(name, chosen, port)
        } catch (_: Exception) {
            // Non-JSON or otherwise unparseable datagrams yield null, and scan skips them.
            null
        }
    }

    private fun localIpv4Prefix24OrNull(): String? {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { iface -> iface.interfaceAddresses.asSequence() }
                .mapNotNull { it.address }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress }
                .mapNotNull { inet ->
                    val ip = inet.hostAddress ?: return@mapNotNull null
                    if (ip.startsWith("169.254.")) return@mapNotNull null
                    val parts = ip.split('.')
                    if (parts.size != 4) null else "${parts[0]}.${parts[1]}.${parts[2]}."
                }
                .firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /** Compute IPv4 subnet broadcast from the first usable non-loopback interface. */
    private fun subnetBroadcastOrNull(): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (ifAddr in iface.interfaceAddresses) {
                    val addr = ifAddr.address as? Inet4Address ?: continue
                    if (addr.isLoopbackAddress) continue
                    val prefix = ifAddr.networkPrefixLength.toInt()
                    // Prefixes of 0 and of 31 or more are skipped; the first address that passes
                    // decides the result, and later interfaces are not examined.
                    if (prefix <= 0 || prefix >= 31) continue
                    val raw = addr.address
                    // Packs the four bytes big-endian into an Int; masking with 0xff undoes sign
                    // extension of bytes above 127.
                    val ip = ((raw[0].toInt() and 0xff) shl 24) or
                        ((raw[1].toInt() and 0xff) shl 16) or
                        ((raw[2].toInt() and 0xff) shl 8) or
                        (raw[3].toInt() and 0xff)
                    val mask = -1 shl (32 - prefix)
                    val bcast = ip or mask.inv()
                    return String.format(
                        "%d.%d.%d.%d",
                        (bcast ushr 24) and 0xff,
                        (bcast ushr 16) and 0xff,
                        (bcast ushr 8) and 0xff,
                        bcast and 0xff
                    )
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }
}
