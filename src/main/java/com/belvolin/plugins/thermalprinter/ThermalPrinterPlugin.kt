/*
 * Sends documents that arrive already encoded as base64 bytes to ESC/POS thermal printers, either
 * over a raw TCP socket or over classic Bluetooth RFCOMM. It also sends a three-byte status query
 * and returns the raw reply, lists bonded Bluetooth devices, and scans the local /24 subnet for
 * hosts that accept the raw port. Each JS call is checked on the bridge thread and then handed to
 * a shared I/O executor. From there the time budget is recomputed before every blocking phase.
 * Bluetooth sockets have no timeouts of their own, so a shared scheduled watchdog closes the
 * socket when a phase overruns. That close turns the blocked call into an IOException, which the
 * catch blocks then map to the documented error codes.
 */
package com.belvolin.plugins.thermalprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Transporte raw ESC/POS para impresoras térmicas (TCP:9100 o Bluetooth SPP
 * clásico). Solo envía bytes: el documento llega ya formateado como `data`
 * base64; este plugin no formatea ni reintenta.
 *
 * Códigos de error:
 *  - "permission-denied": permiso BLUETOOTH_CONNECT denegado (Android 12+)
 *  - "bluetooth-disabled": el adaptador Bluetooth está apagado o no disponible
 *  - "unreachable": no se pudo abrir el canal o la operación no pudo completarse
 *  - "delivery-failed": faltan datos de entrada o falló la escritura del documento
 *  - "delivered-unconfirmed": se escribió todo pero el flush no confirmó la entrega
 *
 * Toda la E/S bloqueante corre en hilos del executor. timeoutMs es el
 * presupuesto total del intento, contado desde que se recibió la llamada
 * (`_acceptedAtElapsedMs` en Bluetooth). Un trabajo cuyo presupuesto vence
 * mientras espera en cola se rechaza antes de tocar el socket, y cada fase de
 * E/S queda acotada por el tiempo que quede.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = [
        Permission(
            alias = ThermalPrinterPlugin.BLUETOOTH_ALIAS,
            strings = [Manifest.permission.BLUETOOTH_CONNECT],
        ),
    ],
)
class ThermalPrinterPlugin : Plugin() {

    // Executor de E/S compartido: impresión, consulta y escaneo corren fuera
    // del hilo del bridge.
    private val printExecutor: ExecutorService = Executors.newCachedThreadPool()

    // Watchdog compartido: cierra el socket al vencer el plazo para desbloquear
    // la E/S; en el camino feliz se cancela antes de disparar.
    private val watchdogExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    // Al destruirse el bridge se liberan ambos executors: lo ya en curso (y los
    // watchdogs ya programados) termina, y sus hilos no sobreviven a la instancia.
    override fun handleOnDestroy() {
        printExecutor.shutdown()
        watchdogExecutor.shutdown()
    }

    /**
     * Before Android 12 (API 31), BLUETOOTH_CONNECT is not a runtime permission, so older devices
     * always pass this check without consulting Capacitor's permission state.
     */
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            getPermissionState(BLUETOOTH_ALIAS) == PermissionState.GRANTED

    private fun bluetoothAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // ─── listBondedDevices ────────────────────────────────────────────────

    @PluginMethod
    fun listBondedDevices(call: PluginCall) {
        // When the permission is missing, the call is parked and later resumed by
        // bluetoothPermissionCallback. The callback name string must match that method's name
        // exactly, because Capacitor looks it up by name.
        if (!hasBluetoothPermission()) {
            requestPermissionForAlias(BLUETOOTH_ALIAS, call, "bluetoothPermissionCallback")
            return
        }
        respondWithBondedDevices(call)
    }

    // ─── printBluetooth ───────────────────────────────────────────────────

    @PluginMethod
    fun printBluetooth(call: PluginCall) {
        // The stamp is taken before any permission prompt, so time the user spends on the system
        // dialog counts against timeoutMs. The call keeps its data when it resumes through the
        // callback, so the same stamp is still there later.
        stampAcceptedAt(call)
        if (!hasBluetoothPermission()) {
            requestPermissionForAlias(BLUETOOTH_ALIAS, call, "bluetoothPermissionCallback")
            return
        }
        doPrintBluetooth(call)
    }

    /**
     * Estampa el instante (SystemClock.elapsedRealtime) en que se recibió la
     * llamada; si ya viene en los datos no se sobrescribe.
     */
    private fun stampAcceptedAt(call: PluginCall) {
        // A value already present in the call data is kept as is, so a caller that supplies this
        // key decides where the budget starts. The value must be on the elapsedRealtime clock to
        // compare correctly.
        if (!call.data.has(ACCEPTED_AT_KEY)) {
            call.data.put(ACCEPTED_AT_KEY, SystemClock.elapsedRealtime())
        }
    }

    @PermissionCallback
    private fun bluetoothPermissionCallback(call: PluginCall) {
        // This re-check runs after the dialog closes, so a denial rejects with permission-denied
        // and never reaches any I/O.
        if (!hasBluetoothPermission()) {
            call.reject(
                "Permiso de Bluetooth (BLUETOOTH_CONNECT) denegado",
                ERR_PERMISSION,
            )
            return
        }
        // The call is routed by the JS method name that originally parked it. Any other method
        // that lands here resolves with an empty result.
        when (call.methodName) {
            "printBluetooth" -> doPrintBluetooth(call)
            "queryPrinterBluetooth" -> doQueryBluetooth(call)
            "listBondedDevices" -> respondWithBondedDevices(call)
            else -> call.resolve()
        }
    }

    private fun respondWithBondedDevices(call: PluginCall) {
        val adapter = bluetoothAdapter()
        // A missing adapter (device without Bluetooth) and a switched-off adapter both produce
        // bluetooth-disabled.
        if (adapter == null || !adapter.isEnabled) {
            call.reject("Bluetooth está apagado o no disponible", ERR_BT_DISABLED)
            return
        }
        try {
            val devices = JSArray()
            for (device in adapter.bondedDevices) {
                devices.put(
                    JSObject().apply {
                        put("address", device.address)
                        // Bonded devices whose name cannot be read fall back to their MAC address,
                        // so every entry has a non-null name.
                        put("name", device.name ?: device.address)
                    },
                )
            }
            call.resolve(JSObject().put("devices", devices))
        } catch (e: SecurityException) {
            call.reject(
                "Permiso de Bluetooth (BLUETOOTH_CONNECT) denegado: ${e.message}",
                ERR_PERMISSION,
            )
        } catch (e: Exception) {
            call.reject(
                "No se pudo listar los dispositivos vinculados: ${e.message}",
                ERR_UNREACHABLE,
            )
        }
    }

    private fun doPrintBluetooth(call: PluginCall) {
        val address = call.getString("address")
        // decodePayload rejects the call itself when data is missing or bad, so a null result just
        // returns without a second rejection. As a result, data errors are reported before a
        // missing address.
        val bytes = decodePayload(call) ?: return
        if (address.isNullOrBlank()) {
            call.reject("address es obligatorio", ERR_DELIVERY_FAILED)
            return
        }
        val adapter = bluetoothAdapter()
        if (adapter == null || !adapter.isEnabled) {
            call.reject("Bluetooth está apagado o no disponible", ERR_BT_DISABLED)
            return
        }
        // El socket BT clásico no tiene timeouts propios: cada fase la acota un
        // watchdog que cierra el socket, lo que desbloquea la E/S con IOException.
        val budgetMs = call.getInt("timeoutMs")?.toLong() ?: DEFAULT_ATTEMPT_BUDGET_MS
        // The fallback to the current time covers calls that reach this point without a stamp. In
        // that case the budget starts now rather than when the call arrived.
        val acceptedAt = call.data.optLong(ACCEPTED_AT_KEY, SystemClock.elapsedRealtime())
        // Everything below runs on a worker thread. The bridge thread returns at once, and the
        // call is resolved or rejected later from the worker.
        printExecutor.execute {
            // Caducado en cola → ni conectar.
            val queued = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
            // Rejecting when the budget is already used up means nothing is ever sent late. It
            // also guarantees that every watchdog delay computed below is at least 1 ms.
            if (queued <= 0) {
                call.reject(
                    "El trabajo expiró en cola antes de ejecutarse; no se envió nada",
                    ERR_UNREACHABLE,
                )
                return@execute
            }
            // The socket is declared outside the try so that the final block and the watchdog
            // lambdas all read the same variable and close the same socket.
            var socket: BluetoothSocket? = null
            try {
                val device = adapter.getRemoteDevice(address)
                val btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket = btSocket
                // Fase de conexión: cota fija limitada por el presupuesto restante.
                val watchdog = watchdogExecutor.schedule({
                    try {
                        socket?.close()
                    } catch (_: Exception) {
                    }
                }, minOf(BT_CONNECT_TIMEOUT_MS, queued), TimeUnit.MILLISECONDS)
                try {
                    // If the watchdog closed the socket, connect throws IOException and the job is
                    // rejected as unreachable with the connect message. A timeout and a refusal
                    // look the same to the caller.
                    btSocket.connect()
                } catch (e: IOException) {
                    call.reject(
                        "No se pudo conectar con la impresora $address " +
                            "(apagada, fuera de rango o sin responder): ${e.message}",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                } finally {
                    // cancel(false) stops a pending watchdog but does not interrupt one that is
                    // already closing the socket. If it has already fired, the cancel has no
                    // effect.
                    watchdog.cancel(false)
                }
                // El reloj corrió durante el connect: el remanente se recalcula.
                val writeRemaining = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
                if (writeRemaining <= 0) {
                    call.reject(
                        "El presupuesto del intento se agotó al conectar; no se envió nada",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                }
                val writeWatchdog = watchdogExecutor.schedule({
                    try {
                        socket?.close()
                    } catch (_: Exception) {
                    }
                }, minOf(writeRemaining, SEND_WATCHDOG_MS), TimeUnit.MILLISECONDS)
                try {
                    // The write and flush references are bound to the stream obtained here.
                    // writeAndResolve is inline, so its resolve or reject happens on this worker
                    // thread before the write watchdog is cancelled.
                    writeAndResolve(call, btSocket.outputStream::write, btSocket.outputStream::flush, bytes)
                } finally {
                    writeWatchdog.cancel(false)
                }
            } catch (e: IllegalArgumentException) {
                // getRemoteDevice throws IllegalArgumentException for a malformed MAC string. This
                // catch turns that into unreachable rather than the generic message.
                call.reject("Dirección Bluetooth inválida: $address", ERR_UNREACHABLE)
            } catch (e: SecurityException) {
                call.reject(
                    "Permiso de Bluetooth (BLUETOOTH_CONNECT) denegado: ${e.message}",
                    ERR_PERMISSION,
                )
            } catch (e: Exception) {
                call.reject(
                    "Fallo inesperado imprimiendo por Bluetooth: ${e.message}",
                    ERR_UNREACHABLE,
                )
            } finally {
                // This close runs on every exit path, including the early return@execute returns
                // inside the try. It may close a socket the watchdog has already closed, and any
                // exception from that is ignored.
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    // ─── queryPrinterBluetooth ────────────────────────────────────────────

    /**
     * Consulta sobre Bluetooth SPP clásico: conecta, envía GS I con n = 2
     * (29 73 2), lee la respuesta con una ventana acotada y cierra. Devuelve los
     * bytes crudos en base64; timedOut: true no es error.
     */
    @PluginMethod
    fun queryPrinterBluetooth(call: PluginCall) {
        stampAcceptedAt(call)
        if (!hasBluetoothPermission()) {
            requestPermissionForAlias(BLUETOOTH_ALIAS, call, "bluetoothPermissionCallback")
            return
        }
        doQueryBluetooth(call)
    }

    private fun doQueryBluetooth(call: PluginCall) {
        val address = call.getString("address")
        if (address.isNullOrBlank()) {
            // Unlike the print path, a missing address here is reported with the unreachable code.
            call.reject("address es obligatorio", ERR_UNREACHABLE)
            return
        }
        val adapter = bluetoothAdapter()
        if (adapter == null || !adapter.isEnabled) {
            call.reject("Bluetooth está apagado o no disponible", ERR_BT_DISABLED)
            return
        }
        // Conectar → enviar GS I → leer; cada fase la acota un watchdog que
        // cierra el socket al vencer.
        val budgetMs = call.getInt("timeoutMs")?.toLong() ?: DEFAULT_ATTEMPT_BUDGET_MS
        val acceptedAt = call.data.optLong(ACCEPTED_AT_KEY, SystemClock.elapsedRealtime())
        printExecutor.execute {
            // Caducado en cola → ni conectar.
            val queued = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
            if (queued <= 0) {
                call.reject(
                    "La consulta expiró en cola antes de ejecutarse",
                    ERR_UNREACHABLE,
                )
                return@execute
            }
            var socket: BluetoothSocket? = null
            try {
                val device = adapter.getRemoteDevice(address)
                val btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket = btSocket
                // Fase connect: mismo patrón watchdog+cancel que la impresión.
                val watchdog = watchdogExecutor.schedule({
                    try {
                        socket?.close()
                    } catch (_: Exception) {
                    }
                }, minOf(BT_CONNECT_TIMEOUT_MS, queued), TimeUnit.MILLISECONDS)
                try {
                    btSocket.connect()
                } catch (e: IOException) {
                    call.reject(
                        "No se pudo conectar con la impresora $address: ${e.message}",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                } finally {
                    watchdog.cancel(false)
                }
                try {
                    btSocket.outputStream.write(GS_I_TYPE)
                    btSocket.outputStream.flush()
                } catch (e: IOException) {
                    call.reject(
                        "La conexión se cortó antes de enviar la consulta: ${e.message}",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                }
                // El reloj corrió durante el connect y el envío: el remanente se recalcula.
                val remaining = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
                if (remaining <= 0) {
                    // If the budget ran out during connect and send, the result is an empty
                    // timedOut answer rather than an error, matching what an expired read window
                    // would produce.
                    call.resolve(JSObject().put("data", "").put("timedOut", true))
                    return@execute
                }
                // The flag is set before the socket is closed. Otherwise the reader could see the
                // IOException, check the flag, and find it still false, which would turn a timeout
                // into a rejection.
                val timedOut = AtomicBoolean(false)
                val readWatchdog = watchdogExecutor.schedule({
                    timedOut.set(true)
                    try {
                        socket?.close()
                    } catch (_: Exception) {
                    }
                }, minOf(QUERY_READ_WINDOW_MS, remaining), TimeUnit.MILLISECONDS)
                try {
                    resolveQueryFromRead(call, btSocket.inputStream, timedOut)
                } finally {
                    readWatchdog.cancel(false)
                }
            } catch (e: IllegalArgumentException) {
                call.reject("Dirección Bluetooth inválida: $address", ERR_UNREACHABLE)
            } catch (e: SecurityException) {
                call.reject(
                    "Permiso de Bluetooth (BLUETOOTH_CONNECT) denegado: ${e.message}",
                    ERR_PERMISSION,
                )
            } catch (e: Exception) {
                call.reject(
                    "Fallo inesperado consultando por Bluetooth: ${e.message}",
                    ERR_UNREACHABLE,
                )
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Consulta sobre socket TCP: mismo envío de GS I y lectura acotada por
     * soTimeout.
     */
    @PluginMethod
    fun queryPrinterTcp(call: PluginCall) {
        val host = call.getString("host")
        val port = call.getInt("port") ?: DEFAULT_RAW_PORT
        if (host.isNullOrBlank()) {
            call.reject("host es obligatorio", ERR_UNREACHABLE)
            return
        }
        val budgetMs = call.getInt("timeoutMs")?.toLong() ?: DEFAULT_ATTEMPT_BUDGET_MS
        // For TCP, the budget starts when this method runs on the bridge thread. No stamp is kept
        // in the call data, because there is no permission step that could defer the call.
        val acceptedAt = SystemClock.elapsedRealtime()
        printExecutor.execute {
            // Caducado en cola → ni conectar.
            val queued = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
            if (queued <= 0) {
                call.reject(
                    "La consulta expiró en cola antes de ejecutarse",
                    ERR_UNREACHABLE,
                )
                return@execute
            }
            var socket: Socket? = null
            try {
                socket = Socket()
                try {
                    // Socket.connect treats a timeout of 0 as unlimited. The earlier queued <= 0
                    // rejection keeps this value at 1 ms or more. An unresolvable host surfaces
                    // here as an IOException.
                    socket.connect(
                        InetSocketAddress(host, port),
                        minOf(TCP_CONNECT_TIMEOUT_MS.toLong(), queued).toInt(),
                    )
                } catch (e: IOException) {
                    call.reject(
                        "No se pudo conectar con $host:$port: ${e.message}",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                }
                try {
                    socket.getOutputStream().write(GS_I_TYPE)
                    socket.getOutputStream().flush()
                } catch (e: IOException) {
                    call.reject(
                        "La conexión se cortó antes de enviar la consulta: ${e.message}",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                }
                val remaining = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
                if (remaining <= 0) {
                    call.resolve(JSObject().put("data", "").put("timedOut", true))
                    return@execute
                }
                // SO_TIMEOUT also treats 0 as unlimited. The remaining <= 0 check just above
                // ensures the value passed is positive.
                socket.soTimeout = minOf(QUERY_READ_WINDOW_MS, remaining).toInt()
                // A null flag means any IOException other than a timeout during the read also
                // resolves as timedOut, because no watchdog exists to tell the two apart.
                resolveQueryFromRead(call, socket.getInputStream(), null)
            } catch (e: Exception) {
                call.reject(
                    "Fallo inesperado consultando a $host:$port: ${e.message}",
                    ERR_UNREACHABLE,
                )
            } finally {
                try {
                    socket?.close()
                } catch (_: IOException) {
                }
            }
        }
    }

    /**
     * Lee hasta 16 bytes de respuesta y resuelve: timeout o lectura vacía →
     * timedOut true, no error; bytes recibidos → base64 crudo. Un corte de la
     * conexión solo se rechaza si hay [watchdogFired] y el watchdog no disparó.
     */
    private fun resolveQueryFromRead(
        call: PluginCall,
        input: java.io.InputStream,
        watchdogFired: AtomicBoolean?,
    ) {
        // The starting value of -1 makes every swallowed exception fall through to the timedOut
        // branch below.
        var n = -1
        val buffer = ByteArray(16)
        try {
            // A single read returns whatever has arrived first, up to 16 bytes, so the reply is
            // what one read call yields. SocketTimeoutException is a subclass of IOException,
            // which is why it must be caught first.
            n = input.read(buffer)
        } catch (_: java.net.SocketTimeoutException) {
            // Ventana agotada: se resuelve como timedOut.
        } catch (e: IOException) {
            // Si el watchdog cerró el socket, cuenta como timedOut.
            if (watchdogFired != null && !watchdogFired.get()) {
                call.reject(
                    "La conexión con la impresora se cortó durante la consulta: ${e.message}",
                    ERR_UNREACHABLE,
                )
                return
            }
        }
        // A value of 0 or -1 (end of stream, or no read finished) gives data "" with timedOut
        // true.
        if (n <= 0) {
            call.resolve(JSObject().put("data", "").put("timedOut", true))
            return
        }
        // Only the n bytes actually read are encoded. For example, 4 bytes become an 8-character
        // base64 string. NO_WRAP keeps the output free of line breaks.
        call.resolve(
            JSObject()
                .put("data", Base64.encodeToString(buffer.copyOf(n), Base64.NO_WRAP))
                .put("timedOut", false),
        )
    }

    // ─── printTcp (raw 9100) ──────────────────────────────────────────────

    @PluginMethod
    fun printTcp(call: PluginCall) {
        val host = call.getString("host")
        val port = call.getInt("port") ?: DEFAULT_RAW_PORT
        val bytes = decodePayload(call) ?: return
        if (host.isNullOrBlank()) {
            call.reject("host es obligatorio", ERR_DELIVERY_FAILED)
            return
        }
        // Cada fase queda acotada por el presupuesto restante, recalculado del reloj.
        val budgetMs = call.getInt("timeoutMs")?.toLong() ?: DEFAULT_ATTEMPT_BUDGET_MS
        // The clock starts here, after the payload has been decoded, so decoding time is not
        // counted against timeoutMs.
        val acceptedAt = SystemClock.elapsedRealtime()
        printExecutor.execute {
            // Caducado en cola → ni conectar.
            val queued = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
            if (queued <= 0) {
                call.reject(
                    "El trabajo expiró en cola antes de ejecutarse; no se envió nada",
                    ERR_UNREACHABLE,
                )
                return@execute
            }
            var socket: Socket? = null
            try {
                socket = Socket()
                try {
                    // The connect timeout is min(5000, queued). For example, with 1200 ms left it
                    // is 1200, and it is never 0, which would mean no timeout.
                    socket.connect(
                        InetSocketAddress(host, port),
                        minOf(TCP_CONNECT_TIMEOUT_MS.toLong(), queued).toInt(),
                    )
                } catch (e: IOException) {
                    call.reject(
                        "No se pudo conectar con $host:$port: ${e.message}",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                }
                // El reloj corrió durante el connect: el remanente se recalcula.
                val writeRemaining = budgetMs - (SystemClock.elapsedRealtime() - acceptedAt)
                if (writeRemaining <= 0) {
                    call.reject(
                        "El presupuesto del intento se agotó al conectar; no se envió nada",
                        ERR_UNREACHABLE,
                    )
                    return@execute
                }
                // socket is a var and cannot be smart-cast inside the lambda, so this non-null val
                // gives the watchdog a stable reference.
                val sock = socket
                // Si la escritura se cuelga, cerrar el socket la desbloquea.
                val watchdog = watchdogExecutor.schedule({
                    try {
                        sock.close()
                    } catch (_: Exception) {
                    }
                }, minOf(writeRemaining, SEND_WATCHDOG_MS), TimeUnit.MILLISECONDS)
                try {
                    writeAndResolve(
                        call,
                        socket.getOutputStream()::write,
                        socket.getOutputStream()::flush,
                        bytes,
                    )
                } finally {
                    watchdog.cancel(false)
                }
            } catch (e: Exception) {
                // This catches everything else, such as a port outside 0–65535 rejected by
                // InetSocketAddress, and reports it as unreachable.
                call.reject(
                    "Fallo inesperado imprimiendo a $host:$port: ${e.message}",
                    ERR_UNREACHABLE,
                )
            } finally {
                try {
                    socket?.close()
                } catch (_: IOException) {
                }
            }
        }
    }

    // ─── scanTcp ──────────────────────────────────────────────────────────

    /**
     * Barre la /24 de la red local probando una conexión TCP al puerto (9100
     * por defecto) en cada host y devuelve los que la aceptaron.
     */
    @PluginMethod
    fun scanTcp(call: PluginCall) {
        val port = call.getInt("port") ?: DEFAULT_RAW_PORT
        val localIp = siteLocalIpv4()
        if (localIp == null) {
            call.reject("El dispositivo no está conectado a una red local (Wi-Fi)", ERR_UNREACHABLE)
            return
        }
        // The subnet is assumed to be a /24. For a local address ending in .37, the prefix is
        // everything before the last dot, hosts .1 through .254 are probed, and .37 itself is
        // skipped.
        val prefix = localIp.substringBeforeLast('.')
        // A separate pool is created for each scan and shut down in the final block. Probes
        // therefore never occupy printExecutor threads, and the scan task only waits on them.
        val pool = Executors.newFixedThreadPool(SCAN_PARALLELISM)
        val probes = (1..254).map { lastOctet ->
            Callable<String?> {
                val candidate = "$prefix.$lastOctet"
                if (candidate == localIp) {
                    null
                } else {
                    try {
                        // use closes each probe socket whether or not the connect succeeds. Any
                        // IOException, such as a refusal, a timeout, or an unreachable host,
                        // counts as no printer.
                        Socket().use { it.connect(InetSocketAddress(candidate, port), SCAN_PROBE_TIMEOUT_MS) }
                        candidate
                    } catch (_: IOException) {
                        null
                    }
                }
            }
        }
        printExecutor.execute {
            try {
                // With 32 threads and 254 probes of up to 300 ms, there are about 8 waves, so a
                // full timeout-bound sweep takes around 2.4 s. That is well within the 30 s cap,
                // after which unfinished probes are cancelled.
                val results = pool.invokeAll(probes, 30L, TimeUnit.SECONDS)
                val candidates = JSArray()
                for (future in results) {
                    var host: String? = null
                    try {
                        // get() on a cancelled or failed probe throws, and that host is simply
                        // left out. invokeAll returns futures in probe order, so candidates come
                        // out sorted by last octet.
                        host = future.get()
                    } catch (_: Exception) {
                    }
                    if (host != null) {
                        candidates.put(
                            JSObject().apply {
                                put("host", host)
                                put("port", port)
                            },
                        )
                    }
                }
                call.resolve(JSObject().put("candidates", candidates))
            } catch (e: InterruptedException) {
                call.reject("El escaneo de red fue interrumpido", ERR_UNREACHABLE)
            } catch (e: Exception) {
                call.reject("El escaneo de red falló: ${e.message}", ERR_UNREACHABLE)
            } finally {
                // shutdownNow interrupts any probe still running so the per-scan threads do not
                // outlive the call.
                pool.shutdownNow()
            }
        }
    }

    // ─── Helpers privados ─────────────────────────────────────────────────

    private fun decodePayload(call: PluginCall): ByteArray? {
        val data = call.getString("data")
        // An empty or whitespace-only string is rejected here rather than decoded into an empty
        // document.
        if (data.isNullOrBlank()) {
            call.reject("data es obligatorio", ERR_DELIVERY_FAILED)
            return null
        }
        return try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input such as
            // bad padding. This is mapped to delivery-failed.
            Base64.decode(data, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.reject("data no es base64 válido", ERR_DELIVERY_FAILED)
            null
        }
    }

    /**
     * The outcome is mapped by phase. A failed write means delivery-failed, because the printer
     * may have received only part of the document. A failed flush means delivered-unconfirmed.
     * Success resolves with delivered true.
     */
    private inline fun writeAndResolve(
        call: PluginCall,
        write: (ByteArray) -> Unit,
        flush: () -> Unit,
        bytes: ByteArray,
    ) {
        try {
            write(bytes)
        } catch (e: IOException) {
            call.reject(
                "La conexión se cortó antes de entregar el documento: ${e.message}",
                ERR_DELIVERY_FAILED,
            )
            return
        }
        try {
            flush()
        } catch (e: IOException) {
            // La escritura completó pero la entrega no pudo confirmarse.
            call.reject(
                "El documento se escribió pero la entrega no pudo confirmarse: ${e.message}",
                ERR_DELIVERED_UNCONFIRMED,
            )
            return
        }
        // Pausa breve tras el flush, antes de resolver y cerrar el socket.
        try {
            // The call resolves only after this pause. The caller's final block closes the socket
            // after the resolve, so the close also waits the 150 ms. An interrupt only shortens
            // the pause and does not fail the print.
            Thread.sleep(DRAIN_DELAY_MS)
        } catch (_: InterruptedException) {
        }
        call.resolve(JSObject().put("delivered", true))
    }

    /** IPv4 site-local de la red Wi-Fi activa o, si no, de cualquier interfaz
     * activa no loopback; null si no hay. Nunca lanza. */
    private fun siteLocalIpv4(): String? {
        try {
            // Wi-Fi networks are checked first, and the first site-local IPv4 address (10/8,
            // 172.16/12, or 192.168/16) on one of them wins.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                for (network in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(network) ?: continue
                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                    val props = cm.getLinkProperties(network) ?: continue
                    val addr = props.linkAddresses.map { it.address }
                        .filterIsInstance<Inet4Address>().firstOrNull { it.isSiteLocalAddress }
                    if (addr != null) return addr.hostAddress
                }
            }
        } catch (_: Exception) {
        }
        try {
            // The fallback takes the first site-local IPv4 address on any interface that is up and
            // not loopback. The return inside let exits siteLocalIpv4 itself.
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.filter { it.isUp && !it.isLoopback }
                ?.flatMap { iface -> iface.inetAddresses.toList() }
                ?.filterIsInstance<Inet4Address>()
                ?.firstOrNull { it.isSiteLocalAddress }
                ?.let { return it.hostAddress }
        } catch (_: Exception) {
        }
        return null
    }

    companion object {
        const val BLUETOOTH_ALIAS = "bluetooth"

        /**
         * The leading underscore keeps this key apart from the documented call fields (address,
         * data, timeoutMs). It holds an elapsedRealtime value in milliseconds.
         */
        private const val ACCEPTED_AT_KEY = "_acceptedAtElapsedMs"

        /** UUID del perfil Bluetooth SPP (puerto serie). */
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Comando ESC/POS GS I con n = 2, enviado como consulta. */
        private val GS_I_TYPE = byteArrayOf(29, 73, 2)

        /**
         * These strings reach JS as the rejection code, and callers branch on them. Changing one
         * breaks that contract.
         */
        private const val ERR_PERMISSION = "permission-denied"
        private const val ERR_BT_DISABLED = "bluetooth-disabled"
        private const val ERR_UNREACHABLE = "unreachable"
        private const val ERR_DELIVERY_FAILED = "delivery-failed"
        private const val ERR_DELIVERED_UNCONFIRMED = "delivered-unconfirmed"

        /**
         * This is the default port for printTcp, queryPrinterTcp, and scanTcp whenever the call
         * has no port.
         */
        private const val DEFAULT_RAW_PORT = 9100
        // Presupuesto total por defecto cuando la llamada no trae timeoutMs.
        private const val DEFAULT_ATTEMPT_BUDGET_MS = 20_000L
        /**
         * The TCP connect limit is always further capped by the remaining budget before use.
         */
        private const val TCP_CONNECT_TIMEOUT_MS = 5_000
        // Tope de la fase de conexión Bluetooth.
        private const val BT_CONNECT_TIMEOUT_MS = 15_000L
        // Timeout de conexión de cada sonda del escaneo.
        private const val SCAN_PROBE_TIMEOUT_MS = 300
        /**
         * This is the number of probe threads in each scan's pool. It sets how many 300 ms probes
         * run at once.
         */
        private const val SCAN_PARALLELISM = 32
        // Tope de la fase de escritura+flush, limitado además por el presupuesto restante.
        private const val SEND_WATCHDOG_MS = 30_000L
        // Ventana máxima de lectura de la respuesta a una consulta.
        private const val QUERY_READ_WINDOW_MS = 3_000L
        // Pausa tras el flush antes de resolver la impresión.
        private const val DRAIN_DELAY_MS = 150L
    }

}
