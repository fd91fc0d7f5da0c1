/*
 * Queries single traffic counters from the core's stats api over gRPC, encoding the protobuf
 * messages by hand. start() opens a plaintext channel and stop() shuts it. getStat works only
 * between the two and returns null at other times. The request marshaller encodes only the counter
 * name, and the response marshaller walks the raw fields to find the stat's value.
 */
package com.jalretia.xray

import io.grpc.CallOptions
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.MethodDescriptor
import io.grpc.stub.ClientCalls
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Reads traffic counters from Xray's StatsService (`xray.app.stats.command.StatsService/GetStats`)
 * over plaintext gRPC. No protobuf library: the two small messages are encoded and decoded by hand.
 */
class XrayStatsClient(private val host: String, private val port: Int) {
    /**
     * Volatile so that a stop on one thread is seen by a getStat on another.
     */
    @Volatile private var channel: ManagedChannel? = null

    fun start() {
        channel = ManagedChannelBuilder.forAddress(host, port).usePlaintext().build()
    }

    fun stop() {
        channel?.shutdownNow()
        channel = null
    }

    /** The counter's value, or null when it does not exist, the call fails or nothing answers. */
    fun getStat(name: String): Long? {
        // Before start, or after stop, there is no channel and the result is null.
        val ch = channel ?: return null
        return try {
            // Blocks the calling thread for up to two seconds.
            ClientCalls.blockingUnaryCall(ch, GET_STATS, CallOptions.DEFAULT.withDeadlineAfter(2, TimeUnit.SECONDS), name)
                .firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        // Request: GetStatsRequest{1: name, 2: reset=false}. Response: the Stat's value, or empty when no stat.
        val GET_STATS: MethodDescriptor<String, List<Long>> = MethodDescriptor.newBuilder<String, List<Long>>()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName("xray.app.stats.command.StatsService/GetStats")
            .setRequestMarshaller(object : MethodDescriptor.Marshaller<String> {
                override fun stream(value: String): InputStream {
                    val name = value.toByteArray()
                    val out = ByteArrayOutputStream()
                    // 0x0A is field 1 with the length-delimited wire type. reset is left out,
                    // which protobuf reads as false.
                    out.write(0x0A)
                    writeVarint(out, name.size.toLong())
                    out.write(name)
                    return ByteArrayInputStream(out.toByteArray())
                }

                // The client only writes requests and only reads responses, so the other direction
                // of each marshaller is never called.
                override fun parse(stream: InputStream): String = throw UnsupportedOperationException()
            })
            .setResponseMarshaller(object : MethodDescriptor.Marshaller<List<Long>> {
                override fun stream(value: List<Long>): InputStream = throw UnsupportedOperationException()

                override fun parse(stream: InputStream): List<Long> {
                    // A response without field 1 means no such stat and gives an empty list, which
                    // getStat turns into null.
                    val stat = fields(stream.readBytes())[1] as? ByteArray ?: return emptyList()
                    // Protobuf omits zero values, so a stat that arrives without field 2 is a
                    // counter of 0.
                    return listOf(fields(stat)[2] as? Long ?: 0L)
                }
            })
            .build()

        fun writeVarint(out: ByteArrayOutputStream, value: Long) {
            var v = value
            // Emits 7 bits per byte, low bits first, with the high bit set while more bytes
            // follow. For example, 300 becomes 0xAC and then 0x02.
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        /** Field number -> last value: Long for varints, ByteArray for length-delimited fields. */
        fun fields(b: ByteArray): Map<Int, Any> {
            val m = HashMap<Int, Any>()
            var i = 0
            fun varint(): Long {
                var r = 0L
                var shift = 0
                while (true) {
                    // A truncated message throws while reading; getStat catches any exception and
                    // returns null.
                    val x = b[i++].toInt()
                    r = r or ((x and 0x7F).toLong() shl shift)
                    if (x and 0x80 == 0) return r
                    shift += 7
                }
            }
            while (i < b.size) {
                val key = varint().toInt()
                // The low three bits of the key are the wire type and the rest is the field
                // number. Fixed 64-bit and 32-bit fields are skipped by their size.
                when (key and 7) {
                    0 -> m[key ushr 3] = varint()
                    1 -> i += 8
                    // A field that appears more than once keeps only its last value.
                    2 -> { val n = varint().toInt(); m[key ushr 3] = b.copyOfRange(i, i + n); i += n }
                    5 -> i += 4
                    else -> throw IOException("bad protobuf wire type")
                }
            }
            return m
        }
    }
}
