/*
 * Stand-in thermal printer, for the tests and ExampleApp: a printer is a device, so it is not rebuilt. It keeps
 * every byte it receives and answers the ESC/POS status query GS I n (bytes 29 73 n) with three bytes of its own,
 * "TP" and n, unless it is made silent. It serves TCP connections on a given address and port, and the streams of
 * Robolectric's Bluetooth socket (ShadowBluetoothSocket), which it closes when the app closes that socket, as a
 * real link does.
 */
package com.belvolin.plugins.thermalprinter

import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class StandInPrinter(private val silent: Boolean = false) : Closeable {
    private val bytes = ByteArrayOutputStream()
    private val open = AtomicInteger()
    private val closeables = CopyOnWriteArrayList<Closeable>()
    @Volatile private var closed = false

    /** Accepts TCP connections on [host]:[port] until closed. */
    fun serveTcp(host: String, port: Int): StandInPrinter {
        val server = ServerSocket()
        server.bind(InetSocketAddress(host, port))
        closeables += server
        thread(isDaemon = true) {
            while (!closed) {
                val socket: Socket = try { server.accept() } catch (_: Exception) { break }
                open.incrementAndGet()
                closeables += socket
                thread(isDaemon = true) {
                    try {
                        socket.use { serve(it.getInputStream(), it.getOutputStream()) }
                    } catch (_: Exception) {
                    } finally {
                        open.decrementAndGet()
                    }
                }
            }
        }
        return this
    }

    /** Serves the RFCOMM socket that Robolectric hands out for [device] (one socket for every connect). */
    fun serveBluetooth(device: BluetoothDevice): StandInPrinter {
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val fromApp = shadowOf(socket).outputStreamSink
        val toApp = shadowOf(socket).inputStreamFeeder
        thread(isDaemon = true) {
            while (!closed && !socket.isConnected) Thread.sleep(5)
            open.incrementAndGet()
            val buffer = ByteArray(256)
            var last2 = 0
            try {
                while (!closed) {
                    val n = fromApp.available()
                    if (n > 0) {
                        last2 = handle(buffer, fromApp.read(buffer, 0, minOf(n, buffer.size)), toApp, last2)
                    } else if (socket.isConnected) {
                        Thread.sleep(5)
                    } else {
                        break
                    }
                }
                toApp.close()
            } catch (_: Exception) {
            } finally {
                open.decrementAndGet()
            }
        }
        return this
    }

    private fun serve(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(256)
        var last2 = 0
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return
            last2 = handle(buffer, n, output, last2)
        }
    }

    /** Keeps the bytes and answers each GS I n; [previous] holds the two bytes before them, returns the last two. */
    private fun handle(buffer: ByteArray, n: Int, output: OutputStream, previous: Int): Int {
        synchronized(bytes) { bytes.write(buffer, 0, n) }
        var last2 = previous
        for (i in 0 until n) {
            if (!silent && last2 == GS_I) output.write(byteArrayOf('T'.code.toByte(), 'P'.code.toByte(), buffer[i]))
            last2 = (last2 shl 8 or (buffer[i].toInt() and 0xFF)) and 0xFFFF
        }
        output.flush()
        return last2
    }

    /** Every byte received so far, once no connection is open (or after 5 s). */
    fun received(): ByteArray {
        val deadline = System.currentTimeMillis() + 5_000
        while (open.get() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return synchronized(bytes) { bytes.toByteArray() }
    }

    override fun close() {
        closed = true
        closeables.forEach { runCatching { it.close() } }
    }

    private companion object {
        const val GS_I = 29 shl 8 or 73
    }
}
