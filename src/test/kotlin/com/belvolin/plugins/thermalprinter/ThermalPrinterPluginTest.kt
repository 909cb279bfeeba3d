package com.belvolin.plugins.thermalprinter

import android.Manifest
import android.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID

/** Each job through the real Capacitor bridge, as the app's JavaScript calls it, in the private LAN. */
@RunWith(RobolectricTestRunner::class)
class ThermalPrinterPluginTest {
    /**
     * JUnit builds a new instance of this class for each test method, so every test starts with
     * its own activity and bridge.
     */
    private val app = CapacitorApp()
    /**
     * ESC @ and then text, encoded as ISO-8859-1 so each character is one byte; a print must
     * deliver exactly these bytes once docBase64 is decoded.
     */
    private val doc = "\u001b@Hola impresora\n".toByteArray(Charsets.ISO_8859_1)
    private val docBase64 = Base64.encodeToString(doc, Base64.NO_WRAP)
    private val queryGsI2 = byteArrayOf(29, 73, 2)
    private val answer = """{"data":"VFAC","timedOut":false}""" // the stand-in's "TP" 2
    /**
     * The reply from a silent printer: no data, with timedOut set.
     */
    private val noAnswer = """{"data":"","timedOut":true}"""
    private val mac = "00:11:22:33:44:55"

    @After
    fun tearDown() = app.close()

    /**
     * Values may be strings or numbers, matching the types that each plugin option carries.
     */
    private fun options(vararg options: Pair<String, Any>) = JSONObject(mapOf(*options))

    /**
     * The whole reply is the assertion message, so a failure shows the bridge's error.
     */
    private fun result(reply: JSONObject): JSONObject {
        assertTrue(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("data")
    }

    private fun errorCode(reply: JSONObject): String {
        assertEquals(reply.toString(), false, reply.getBoolean("success"))
        return reply.getJSONObject("error").getString("code")
    }

    @Test
    fun printTcp_deliversTheDecodedBytes_orRejects() {
        // A zero timeout is rejected as unreachable even though a printer is listening, and no
        // bytes reach it.
        StandInPrinter().serveTcp("10.77.0.20", 9100).use { printer ->
            val expired = options("host" to "10.77.0.20", "data" to docBase64, "timeoutMs" to 0)
            assertEquals("unreachable", errorCode(app.call("printTcp", expired)))
            assertEquals(0, printer.received().size)
            assertTrue(result(app.call("printTcp", options("host" to "10.77.0.20", "data" to docBase64))).getBoolean("delivered"))
            assertArrayEquals(doc, printer.received())
        }
        assertEquals("unreachable", errorCode(app.call("printTcp", options("host" to "10.77.0.20", "port" to 9101, "data" to docBase64))))
        assertEquals("delivery-failed", errorCode(app.call("printTcp", options("host" to "10.77.0.20"))))
        assertEquals("delivery-failed", errorCode(app.call("printTcp", options("data" to docBase64))))
    }

    @Test
    fun queryPrinterTcp_returnsTheAnswer_timesOutOnSilence_needsHost() {
        StandInPrinter().serveTcp("10.77.0.20", 9100).use { printer ->
            assertEquals(answer, result(app.call("queryPrinterTcp", options("host" to "10.77.0.20"))).toString())
            assertArrayEquals(queryGsI2, printer.received())
        }
        StandInPrinter(silent = true).serveTcp("10.77.0.37", 9100).use {
            assertEquals(noAnswer, result(app.call("queryPrinterTcp", options("host" to "10.77.0.37", "timeoutMs" to 1000))).toString())
        }
        assertEquals("unreachable", errorCode(app.call("queryPrinterTcp")))
    }

    @Test
    fun scanTcp_findsPrintersInLastOctetOrder_skipsOwnAddress_usesPort() {
        val printers = listOf("10.77.0.37" to 9200, "10.77.0.1" to 9200, "10.77.0.20" to 9200, "10.77.0.30" to 9100)
            .map { (host, port) -> StandInPrinter().serveTcp(host, port) }
        try {
            assertEquals(
                """[{"host":"10.77.0.20","port":9200},{"host":"10.77.0.37","port":9200}]""",
                result(app.call("scanTcp", options("port" to 9200))).getJSONArray("candidates").toString(),
            )
        } finally {
            // Closing every server in finally frees the bound addresses even when the assertion
            // fails.
            printers.forEach { it.close() }
        }
    }

    @Test
    fun listBondedDevices_namesOrAddresses_adapterOffRejects() {
        // The adapter is still off here, because bluetooth() has not yet been called.
        assertEquals("bluetooth-disabled", errorCode(app.call("listBondedDevices")))
        // The second device has no name; the expected set shows its address reported as its name.
        app.bluetooth(mac to "Stand-in printer", "66:77:88:99:AA:BB" to null)
        val devices = result(app.call("listBondedDevices")).getJSONArray("devices")
        assertEquals(
            setOf("$mac Stand-in printer", "66:77:88:99:AA:BB 66:77:88:99:AA:BB"),
            (0 until devices.length()).map { devices.getJSONObject(it).run { getString("address") + " " + getString("name") } }.toSet(),
        )
    }

    @Test
    fun printBluetooth_denyRejects_allowResumesAndDelivers_badInputRejects() {
        StandInPrinter().serveBluetooth(app.bluetooth(mac to "Stand-in printer").single()).use { printer ->
            val print = options("address" to mac, "data" to docBase64)
            // The first prompt is answered Deny, so nothing arrives. The second call prompts again
            // and, once allowed, delivers.
            assertEquals("permission-denied", errorCode(app.call("printBluetooth", print, allow = false)))
            assertEquals(0, printer.received().size)
            assertTrue(result(app.call("printBluetooth", print)).getBoolean("delivered"))
            // Only BLUETOOTH_CONNECT is asked for.
            val request = shadowOf(app.activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
            assertArrayEquals(doc, printer.received())
        }
        // A five-octet address cannot name a device, so the call is rejected as unreachable.
        assertEquals("unreachable", errorCode(app.call("printBluetooth", options("address" to "00:11:22:33:44", "data" to docBase64))))
        assertEquals("delivery-failed", errorCode(app.call("printBluetooth", options("data" to docBase64))))
    }

    @Test
    fun printBluetooth_failedConnectRejectsUnreachable() {
        val device = app.bluetooth(mac to "Stand-in printer").single()
        // Robolectric's socket throws the connect exception once closed: the one socket every connect gets.
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID()).apply { close() }
        shadowOf(socket).setConnectException(IOException("refused"))
        // With the connect exception set, the plugin's connect fails and the call is rejected as
        // unreachable.
        assertEquals("unreachable", errorCode(app.call("printBluetooth", options("address" to mac, "data" to docBase64))))
    }

    @Test
    fun queryPrinterBluetooth_returnsTheAnswer_needsAddress() {
        StandInPrinter().serveBluetooth(app.bluetooth(mac to "Stand-in printer").single()).use { printer ->
            assertEquals(answer, result(app.call("queryPrinterBluetooth", options("address" to mac))).toString())
            assertArrayEquals(queryGsI2, printer.received())
        }
        assertEquals("unreachable", errorCode(app.call("queryPrinterBluetooth")))
    }

    @Test
    fun queryPrinterBluetooth_silentPrinterTimesOut() {
        // A one-second timeout keeps the wait on the silent printer short.
        StandInPrinter(silent = true).serveBluetooth(app.bluetooth(mac to "Stand-in printer").single()).use {
            assertEquals(noAnswer, result(app.call("queryPrinterBluetooth", options("address" to mac, "timeoutMs" to 1000))).toString())
        }
    }
}
