// STAND-IN for the Xray core. On a phone the core is a native program; this is a small
// replacement used for runs and tests here, NOT the real core. It serves only what the app
// uses: the wireguard-in4 UDP inbound (echo + counters + access log), a SOCKS5 relay and
// the gRPC StatsService GetStats call.
package libxray

import io.grpc.InsecureServerCredentials
import io.grpc.MethodDescriptor
import io.grpc.Server
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.ServerCalls
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object XrayCore {
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    private val open: MutableSet<Closeable> = Collections.synchronizedSet(HashSet())
    private var grpc: Server? = null
    private val logLock = Any()
    private val loops = ArrayList<Thread>() // joined in stop(): a socket's port is freed only when its blocked thread wakes

    @Synchronized
    fun start(configPath: String) {
        stop()
        try {
            val config = JSONObject(File(configPath).readText())
            val log = config.optJSONObject("log")
            val accessLog = log?.optString("access", "")?.takeIf { it.isNotEmpty() }?.let(::File)
            log?.optString("error", "")?.takeIf { it.isNotEmpty() }
                ?.let { appendLine(File(it), "[Warning] core: Xray stand-in started") }
            val services = config.optJSONObject("api")?.optJSONArray("services")
            val statsApi = services != null && (0 until services.length()).any { services.optString(it) == "StatsService" }
            val inbounds = config.optJSONArray("inbounds")
            for (n in 0 until (inbounds?.length() ?: 0)) {
                val ib = inbounds!!.getJSONObject(n)
                val tag = ib.optString("tag")
                val addr = InetSocketAddress(ib.optString("listen", "127.0.0.1"), ib.getInt("port"))
                // Only the inbound tagged wireguard-in4, socks inbounds and the api inbound are
                // opened here; others, including wireguard-in6, are skipped, whereas the Xray core
                // starts every inbound in its config.
                when {
                    tag == "wireguard-in4" -> serveUdp(addr, tag, ib.optJSONObject("settings") ?: JSONObject(), accessLog)
                    ib.optString("protocol") == "socks" -> serveSocks(addr)
                    tag == "api" && statsApi -> serveStats(addr.port)
                }
            }
        } catch (e: Throwable) {
            stop()
            throw e
        }
    }

    @Synchronized
    fun stop() {
        grpc?.shutdownNow()?.awaitTermination(2, TimeUnit.SECONDS)
        grpc = null
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } }
        open.clear()
        loops.forEach { it.join(2000) }
        loops.clear()
        counters.clear()
    }

    private fun serveUdp(addr: InetSocketAddress, tag: String, settings: JSONObject, accessLog: File?) {
        val socket = DatagramSocket(addr).also(open::add)
        val up = AtomicLong().also { counters["inbound>>>$tag>>>traffic>>>uplink"] = it }
        val down = AtomicLong().also { counters["inbound>>>$tag>>>traffic>>>downlink"] = it }
        val target = "udp:${settings.optString("address")}:${settings.optInt("port")}"
        loops += thread(isDaemon = true, name = "xray-$tag") {
            val buf = ByteArray(65535)
            try {
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    socket.receive(p)
                    up.addAndGet(p.length.toLong())
                    // Each datagram goes back to its sender instead of on to the settings address
                    // and port, which appear only in the access-log line; the Xray core forwards
                    // inbound traffic outward.
                    socket.send(DatagramPacket(buf, p.length, p.socketAddress))
                    down.addAndGet(p.length.toLong())
                    accessLog?.let { appendLine(it, "from ${p.address.hostAddress}:${p.port} accepted $target [$tag >> direct]") }
                }
            } catch (e: IOException) {
            }
        }
    }

    private fun serveSocks(addr: InetSocketAddress) {
        val server = ServerSocket().also(open::add)
        server.bind(addr)
        loops += thread(isDaemon = true, name = "xray-socks") {
            try {
                while (true) {
                    val client = server.accept().also(open::add)
                    thread(isDaemon = true) { relay(client) }
                }
            } catch (e: IOException) {
            }
        }
    }

    private fun relay(client: Socket) {
        var remote: Socket? = null
        try {
            val input = DataInputStream(client.getInputStream())
            val out = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            input.readFully(ByteArray(input.readUnsignedByte()))
            // Method 0 (no authentication) is chosen whatever the client offered, and the command
            // byte read next is never checked, so every request is handled as CONNECT; a SOCKS5
            // server following RFC 1928 answers 0xFF when no offered method fits and acts on the
            // command it receives.
            out.write(byteArrayOf(5, 0))
            val head = ByteArray(4).also(input::readFully) // VER CMD RSV ATYP
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
                4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
                else -> return
            }
            val port = input.readUnsignedShort()
            val r = try {
                Socket().also { it.connect(InetSocketAddress(host, port), 5000) }
            } catch (e: IOException) {
                out.write(byteArrayOf(5, 4, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            remote = r.also(open::add)
            out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            val back = thread(isDaemon = true) { pump(r.getInputStream(), out, client) }
            pump(input, r.getOutputStream(), r)
            back.join()
        } catch (e: IOException) {
        } finally {
            listOfNotNull(client, remote).forEach { runCatching { it.close() }; open.remove(it) }
        }
    }

    private fun pump(from: InputStream, to: OutputStream, toSocket: Socket) {
        try {
            from.copyTo(to)
            toSocket.shutdownOutput()
        } catch (e: IOException) {
        }
    }

    private fun serveStats(port: Int) {
        val method = MethodDescriptor.newBuilder(
            marshaller({ (name, reset) -> encode(1 to name.toByteArray(), 2 to if (reset) 1L else 0L) }) {
                val f = fields(it)
                String(f[1] as? ByteArray ?: ByteArray(0)) to ((f[2] as? Long ?: 0L) != 0L)
            },
            marshaller({ (name, value) -> encode(1 to encode(1 to name.toByteArray(), 2 to value)) }) {
                val stat = fields(fields(it)[1] as? ByteArray ?: ByteArray(0))
                String(stat[1] as? ByteArray ?: ByteArray(0)) to (stat[2] as? Long ?: 0L)
            },
        ).setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName("xray.app.stats.command.StatsService/GetStats").build()
        val service = ServerServiceDefinition.builder("xray.app.stats.command.StatsService")
            .addMethod(method, ServerCalls.asyncUnaryCall { req, obs ->
                val counter = counters[req.first]
                if (counter == null) {
                    obs.onError(Status.NOT_FOUND.withDescription("${req.first} not found").asRuntimeException())
                } else {
                    obs.onNext(req.first to if (req.second) counter.getAndSet(0) else counter.get())
                    obs.onCompleted()
                }
            }).build()
        grpc = OkHttpServerBuilder.forPort(InetSocketAddress("127.0.0.1", port), InsecureServerCredentials.create())
            .addService(service).build().start()
    }

    private fun appendLine(file: File, text: String) {
        synchronized(logLock) {
            file.appendText(SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date()) + " " + text + "\n")
        }
    }

    private fun <T> marshaller(enc: (T) -> ByteArray, dec: (ByteArray) -> T) = object : MethodDescriptor.Marshaller<T> {
        override fun stream(value: T): InputStream = ByteArrayInputStream(enc(value))
        override fun parse(stream: InputStream): T = dec(stream.readBytes())
    }

    /** Protobuf message from (field number, value): ByteArray is length-delimited, Long is a varint (0 omitted). */
    private fun encode(vararg fields: Pair<Int, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }
        for ((num, value) in fields) {
            if (value is ByteArray) {
                varint((num shl 3 or 2).toLong()); varint(value.size.toLong()); out.write(value)
            } else if (value != 0L) {
                varint((num shl 3).toLong()); varint(value as Long)
            }
        }
        return out.toByteArray()
    }

    /** Field number -> last value: Long for varints, ByteArray for length-delimited fields. */
    private fun fields(b: ByteArray): Map<Int, Any> {
        val m = HashMap<Int, Any>()
        var i = 0
        fun varint(): Long {
            var r = 0L
            var shift = 0
            while (true) {
                val x = b[i++].toInt()
                r = r or ((x and 0x7F).toLong() shl shift)
                if (x and 0x80 == 0) return r
                shift += 7
            }
        }
        while (i < b.size) {
            val key = varint().toInt()
            when (key and 7) {
                0 -> m[key ushr 3] = varint()
                1 -> i += 8
                2 -> { val n = varint().toInt(); m[key ushr 3] = b.copyOfRange(i, i + n); i += n }
                5 -> i += 4
                else -> throw IOException("bad protobuf wire type")
            }
        }
        return m
    }
}
