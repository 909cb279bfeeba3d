package com.belvolin.plugins.thermalprinter

import android.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job through the real Capacitor bridge, as the app's JavaScript calls it, in the private LAN. */
@RunWith(RobolectricTestRunner::class)
class ThermalPrinterPluginTest {
    private val app = CapacitorApp()

    @After
    fun tearDown() = app.close()

    private fun errorCode(reply: JSONObject): String {
        assertEquals(reply.toString(), false, reply.getBoolean("success"))
        return reply.getJSONObject("error").getString("code")
    }

    @Test
    fun printTcp_deliversTheDecodedBytes_andRejectsWithoutData() {
        val doc = "\u001b@Hola impresora\n".toByteArray(Charsets.ISO_8859_1)
        StandInPrinter().serveTcp("10.77.0.20", 9100).use { printer ->
            val reply = app.call(
                "printTcp",
                JSONObject().put("host", "10.77.0.20").put("data", Base64.encodeToString(doc, Base64.NO_WRAP)),
            )
            assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("delivered"))
            assertArrayEquals(doc, printer.received())
        }
        assertEquals("delivery-failed", errorCode(app.call("printTcp", JSONObject().put("host", "10.77.0.20"))))
    }
}
