package com.belvolin.plugins.thermalprinter

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs one ThermalPrinter call through the Capacitor app, in the private LAN, with stand-in printers
 * at 10.77.0.20:9100, 10.77.0.37:9100 and a bonded Bluetooth one (00:11:22:33:44:55), then prints the bridge's
 * reply and, in hex, what each printer received. Not part of the default test run:
 *     mvn -q test -Dtest=ExampleApp -Dcall=<method> -Doptions='<json>' [-Dpermission=deny]
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val bluetoothPrinter = StandInPrinter()
        val printers = mapOf(
            "10.77.0.20:9100" to StandInPrinter().serveTcp("10.77.0.20", 9100),
            "10.77.0.37:9100" to StandInPrinter().serveTcp("10.77.0.37", 9100),
            "Bluetooth 00:11:22:33:44:55" to bluetoothPrinter,
        )
        CapacitorApp().use { app ->
            bluetoothPrinter.serveBluetooth(app.bluetooth("00:11:22:33:44:55" to "Stand-in printer").single())
            val reply = app.call(
                System.getProperty("call") ?: error("-Dcall=<method> is missing"),
                JSONObject(System.getProperty("options") ?: "{}"),
                allow = System.getProperty("permission") != "deny",
            )
            println("reply: $reply")
            for ((name, printer) in printers) {
                val hex = printer.received().joinToString(" ") { "%02x".format(it) }
                println("$name received: ${hex.ifEmpty { "nothing" }}")
                printer.close()
            }
        }
    }
}
