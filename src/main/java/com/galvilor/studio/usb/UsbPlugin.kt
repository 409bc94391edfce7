/*
 * Exposes Android USB and network functions to JavaScript as Tauri commands: listing devices,
 * serial ports through the usb-serial library, raw control transfers to DFU interfaces,
 * downloading release files into the cache, and joining a local Wi-Fi network. Commands read and
 * check their arguments on the calling thread, then queue the work on single-thread executors: io
 * for opening, DFU transfers and closing, writer for serial writes, and net for downloads. Open
 * serial ports and DFU connections are kept in maps under the id chosen by the caller, so later
 * commands can find them; a DFU session runs open, claim, in/out, close. Device access goes
 * through withPermission, which may first wait for the Android permission broadcast. Serial data
 * and read errors are pushed through UsbNative instead of an invoke.
 */
package com.galvilor.studio.usb

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@TauriPlugin
class UsbPlugin(private val activity: Activity) : Plugin(activity) {

    private val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Because io is one thread, work queued on it runs in order, so a close queued after a
     * transfer runs after that transfer.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Serial writes have their own thread, so a write that waits up to its timeout does not delay
     * work queued on io.
     */
    private val writer = Executors.newSingleThreadExecutor()
    private val net = Executors.newSingleThreadExecutor()
    /**
     * Concurrent map because the reader's error callback removes entries from the reader's own
     * thread while commands read the map from theirs.
     */
    private val serials = ConcurrentHashMap<Int, Serial>()
    private val dfus = ConcurrentHashMap<Int, Dfu>()

    /**
     * Only created when a Wi-Fi command first needs it.
     */
    private val connectivity by lazy {
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Each number is cut to its low 8 bits, so 255 and -1 both become the byte 0xFF.
     */
    private fun bytes(obj: JSObject, key: String): ByteArray {
        val arr = obj.getJSONArray(key)
        return ByteArray(arr.length()) { arr.getInt(it).toByte() }
    }

    /**
     * Removing the entry first makes a second close, such as serialClose after onRunError, return
     * at once; errors from stopping or closing are ignored.
     */
    private fun closeSerial(id: Int) {
        val s = serials.remove(id) ?: return
        try { s.reader.stop() } catch (_: Exception) {}
        try { s.port.close() } catch (_: Exception) {}
    }

    /**
     * Rejects and returns null when the name is not in the current device list, so callers only
     * return on null and never reject twice.
     */
    private fun device(inv: Invoke): UsbDevice? {
        val name = inv.getArgs().getString("name").orEmpty()
        val d = usb.deviceList[name]
        if (d == null) inv.reject("NOT_FOUND: устройство отключено ($name)")
        return d
    }

    /**
     * A missing id becomes -1, which finds nothing unless a session was opened under -1.
     */
    private fun dfu(inv: Invoke): Dfu? {
        val id = inv.getArgs().getInteger("id") ?: -1
        val d = dfus[id]
        if (d == null) inv.reject("DFU_CLOSED: загрузчик не открыт")
        return d
    }

    /**
     * The interface must match both number and alternate setting; the claim is forced, then
     * setInterface selects the alt, and the stored interface gives wIndex for later transfers.
     */
    private fun claimInterface(d: Dfu, iface: Int, alt: Int, inv: Invoke) {
        val intf = (0 until d.device.interfaceCount)
            .map { d.device.getInterface(it) }
            .firstOrNull { it.id == iface && it.alternateSetting == alt }
            ?: throw IOException("DFU: нет интерфейса $iface/$alt")
        if (d.conn.claimInterface(intf, true)) {
            d.conn.setInterface(intf)
            d.intf = intf
            inv.resolve()
        } else {
            throw IOException("DFU: интерфейс занят")
        }
    }

    /**
     * Resolves even when the id is unknown, so closing twice is harmless.
     */
    private fun closeDfu(id: Int, inv: Invoke) {
        dfus.remove(id)?.let { d ->
            try { d.intf?.let { d.conn.releaseInterface(it) } } catch (_: Exception) {}
            d.conn.close()
        }
        inv.resolve()
    }

    /**
     * 0xA1 is a class request from device to host addressed to an interface; wIndex falls back to
     * 0 before any claim. Only the first got bytes are returned, so asking for 6 and receiving 6
     * gives a 6-element array.
     */
    private fun readControl(d: Dfu, length: Int, request: Int, value: Int, inv: Invoke) {
        val iface = d.intf?.id ?: 0
        val buf = ByteArray(length)
        val got = d.conn.controlTransfer(
            0xA1, request, value, iface, buf, length, 10_000,
        )
        if (got < 0) throw IOException("USB: чтение $request не прошло")
        inv.resolve(JSObject().put("data", json(buf, got)))
    }

    /**
     * If openDevice fails, the exception is thrown before the map changes; the raw descriptors are
     * returned so the JS side can read them.
     */
    private fun openDfu(d: UsbDevice, id: Int, inv: Invoke) {
        val conn = usb.openDevice(d) ?: throw IOException("Android не открыл загрузчик")
        val raw = conn.rawDescriptors ?: ByteArray(0)
        val alts = JSArray()
        // DFU-интерфейсы: класс 0xFE, подкласс 1
        for (i in 0 until d.interfaceCount) {
            val iface = d.getInterface(i)
            if (iface.interfaceClass != UsbConstants.USB_CLASS_APP_SPEC || iface.interfaceSubclass != 1) continue
            alts.put(JSObject()
                .put("interface", iface.id)
                .put("alt", iface.alternateSetting)
                .put("name", iface.name?.takeIf { it.isNotEmpty() }
                    ?: interfaceName(conn, raw, iface.id, iface.alternateSetting)))
        }
        // Stored only after the interface list is built, under the caller's id.
        dfus[id] = Dfu(d, conn)
        inv.resolve(JSObject()
            .put("id", id)
            .put("raw", json(raw))
            .put("alts", alts))
    }

    // имя интерфейса из сырых дескрипторов: ищем дескриптор интерфейса (тип 4)
    // с нужными номером и alt и читаем строку по индексу iInterface (байт 8)
    private fun interfaceName(
        conn: UsbDeviceConnection,
        raw: ByteArray,
        targetIface: Int,
        targetAlt: Int,
    ): String {
        var off = 0
        // off + 8 < size keeps byte 8 (iInterface) inside the array; a zero length would never
        // advance, so the loop stops there.
        while (off + 8 < raw.size) {
            val len = raw[off].toInt() and 0xFF
            if (len == 0) break
            // Byte 1 is the descriptor type, byte 2 the interface number, and byte 3 the alternate
            // setting.
            if (raw[off + 1].toInt() == 0x04
                && raw[off + 2].toInt() == targetIface
                && raw[off + 3].toInt() == targetAlt) {
                val idx = raw[off + 8].toInt() and 0xFF
                // String index 0 means the descriptor names no string.
                if (idx == 0) return ""
                val buf = ByteArray(255)
                // GET_DESCRIPTOR строки, язык 0x0409
                val got = conn.controlTransfer(
                    0x80, 6, 0x0300 or idx, 0x0409, buf, buf.size, 1000,
                )
                // Byte 0 of a string descriptor is its total length including the 2-byte header;
                // with got 10 and bLength 10, 8 bytes remain, giving 4 UTF-16 characters. minOf
                // keeps the count within the bytes actually received.
                if (got >= 2) {
                    val n = minOf(got, buf[0].toInt() and 0xFF)
                    return String(buf, 2, n - 2, Charsets.UTF_16LE)
                }
                return ""
            }
            off += len
        }
        return ""
    }

    private fun writeControl(
        d: Dfu, request: Int, value: Int, data: ByteArray, inv: Invoke,
    ) {
        val iface = d.intf?.id ?: 0
        // 0x21 is a class request from host to device addressed to an interface; empty data is
        // sent as null with length 0.
        val sent = d.conn.controlTransfer(
            0x21, request, value, iface, if (data.isEmpty()) null else data, data.size, 10_000,
        )
        if (sent < 0) throw IOException("USB: передача $request не прошла")
        inv.resolve()
    }

    private fun downloadRelease(url: String, max: Int, inv: Invoke) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            // Redirects are followed, so the host that serves the file can differ from the
            // github.com prefix checked in download.
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "GalviLor-Studio")
            val status = conn.responseCode
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw IOException("NOT_FOUND: в релизе нет файла")
            }
            if (status !in 200..299) throw IOException("HTTP $status")

            // Written to the app cache dir; the path is resolved to JS, so the file stays until
            // removed there.
            val file = File.createTempFile("release-", ".bin", activity.cacheDir)
            var total = 0
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The limit is checked per chunk: with max 4194304, the first read that
                        // pushes the total past it deletes the partial file and fails.
                        if (total > max) {
                            file.delete()
                            throw IOException("TOO_BIG: больше $max байт")
                        }
                        output.write(buf, 0, n)
                    }
                }
            }
            inv.resolve(JSObject().put("path", file.absolutePath).put("size", total))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Bytes go out as unsigned 0..255 values, and only the first len of them.
     */
    private fun json(b: ByteArray, len: Int = b.size): JSArray {
        val a = JSArray()
        for (i in 0 until len) a.put(b[i].toInt() and 0xFF)
        return a
    }

    /**
     * Volatile because the connectivity callback thread and the command threads both write it.
     */
    @Volatile private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    private fun releaseWifi() {
        // Unbinding first makes new sockets use the default network again before the callback is
        // dropped.
        connectivity.bindProcessToNetwork(null)
        wifiCallback?.let { try { connectivity.unregisterNetworkCallback(it) } catch (_: Throwable) {} }
        wifiCallback = null
    }

    // запрос Wi-Fi сети без интернета; при появлении сети процесс привязывается к ней
    private fun joinWifi(ssid: String, password: String, inv: Invoke) {
        // Drops any earlier request, so only one network callback is registered at a time.
        releaseWifi()
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).apply {
            // An empty password means an open network with no passphrase.
            if (password.isNotEmpty()) setWpa2Passphrase(password)
        }.build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier).build()

        // onAvailable can fire again after a loss, so this flag settles the invoke exactly once.
        val settled = AtomicBoolean(false)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding happens on every onAvailable, even after the invoke has settled.
                connectivity.bindProcessToNetwork(network)
                if (settled.compareAndSet(false, true)) {
                    inv.resolve(JSObject().put("ssid", ssid))
                }
            }
            override fun onLost(network: Network) {
                // The callback stays registered, so the process is bound again if the network
                // returns.
                connectivity.bindProcessToNetwork(null)
            }
            override fun onUnavailable() {
                // Called when no match is found within the 60 s timeout or the user cancels; the
                // request is then over, so the stored callback is cleared.
                wifiCallback = null
                if (settled.compareAndSet(false, true)) {
                    inv.reject("NO_NETWORK: сеть «$ssid» не найдена или подключение отменено")
                }
            }
        }
        wifiCallback = callback
        connectivity.requestNetwork(request, callback, 60_000)
    }

    // исключение уходит в JS как reject с его текстом
    private fun guarded(inv: Invoke, block: () -> Unit) {
        // Catches Exception only; block is expected to resolve inv itself on success.
        try { block() } catch (e: Exception) {
            inv.reject(e.message ?: e.toString())
        }
    }

    // без разрешения на устройство запрашиваем его и ждём ответа через broadcast
    private fun withPermission(
        d: UsbDevice, inv: Invoke, after: () -> Unit,
    ) {
        // With permission already granted, the work still runs on io, never on the calling thread.
        if (usb.hasPermission(d)) {
            io.execute { guarded(inv, after) }
            return
        }
        val action = "${activity.packageName}.USB_PERMISSION"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The receiver unregisters itself on the first matching broadcast, so each request
                // uses its receiver once.
                if (intent.action != action) return
                try { activity.unregisterReceiver(this) } catch (_: Exception) {}
                // Permission is checked again rather than read from the intent extras.
                if (usb.hasPermission(d)) {
                    io.execute { guarded(inv, after) }
                } else {
                    inv.reject("NO_PERMISSION: нет доступа к USB — разрешите устройство в окне Android")
                }
            }
        }
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
        // Using the device id as request code keeps pending intents for different devices apart;
        // FLAG_MUTABLE lets the system add its result extras to the intent.
        val pending = PendingIntent.getBroadcast(
            activity, d.deviceId,
            Intent(action).setPackage(activity.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        usb.requestPermission(d, pending)
    }

    @Command
    fun listDevices(inv: Invoke) {
        // Runs on the calling thread; the serial number is added only with permission, and a
        // SecurityException simply leaves it out.
        val arr = JSArray()
        for (d in usb.deviceList.values) {
            arr.put(JSObject()
                .put("name", d.deviceName)
                .put("vid", d.vendorId)
                .put("pid", d.productId)
                .put("product", d.productName)
                .put("manufacturer", d.manufacturerName)
                // серийный номер доступен только с разрешением на устройство
                .apply {
                    try {
                        if (usb.hasPermission(d)) put("serial", d.serialNumber)
                    } catch (_: SecurityException) {}
                })
        }
        inv.resolve(JSObject().put("devices", arr))
    }

    @Command
    fun wifiJoin(inv: Invoke) {
        val a = inv.getArgs()
        val ssid = a.getString("ssid").orEmpty()
        val password = a.getString("password").orEmpty()
        if (ssid.isEmpty()) {
            inv.reject("BAD_SSID: нет имени сети")
            return
        }
        // WifiNetworkSpecifier needs Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            inv.reject("OLD_ANDROID: нужен Android 10 — подключитесь к сети «$ssid» вручную")
            return
        }
        // The invoke is settled later by the network callback, not here, unless building the
        // request throws.
        guarded(inv) { joinWifi(ssid, password, inv) }
    }

    @Command
    fun wifiRelease(inv: Invoke) {
        // Resolves whether or not a network was held.
        guarded(inv) { releaseWifi(); inv.resolve() }
    }

    @Command
    fun download(inv: Invoke) {
        val a = inv.getArgs()
        val url = a.getString("url").orEmpty()
        // Default limit 4 * 1024 * 1024 = 4194304 bytes.
        val max = a.getInteger("max") ?: (4 * 1024 * 1024)
        // загрузка разрешена только с github.com
        if (!url.startsWith("https://github.com/")) {
            inv.reject("BAD_URL: только github.com")
            return
        }
        net.execute { guarded(inv) { downloadRelease(url, max, inv) } }
    }

    @Command
    fun serialOpen(inv: Invoke) {
        val a = inv.getArgs()
        // Defaults: 115200 baud, DTR off; id is required because data events are reported under
        // it.
        val baud = a.getInteger("baud") ?: 115_200
        val dtr = a.getBoolean("dtr", false) ?: false
        val id = a.getInteger("id")
        if (id == null) { inv.reject("serialOpen: нет id"); return }
        val dev = device(inv) ?: return

        withPermission(dev, inv) {
            // неопознанное устройство открываем как CDC-ACM
            val driver =
                UsbSerialProber.getDefaultProber().probeDevice(dev)
                    ?: CdcAcmSerialDriver(dev)
            // Only the first port of the driver is used.
            val port = driver.ports[0]
            val conn = usb.openDevice(dev) ?: throw IOException("Android не открыл устройство")

            try {
                port.open(conn)
                try {
                    port.setParameters(
                        baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE,
                    )
                } catch (_: UnsupportedOperationException) {
                }
                if (dtr) port.setDTR(true)
            } catch (e: Exception) {
                // A port that failed to open or set up is closed, so the device is not left busy.
                try { port.close() } catch (_: Exception) {}
                conn.close()
                throw e
            }

            val reader = SerialInputOutputManager(
                port,
                object : SerialInputOutputManager.Listener {
                    override fun onNewData(data: ByteArray) {
                        UsbNative.data(id, data)
                    }
                    override fun onRunError(e: Exception) {
                        closeSerial(id)
                        UsbNative.closed(id, e.message ?: "USB")
                    }
                },
            )
            // Stored before start, so an immediate read error finds the entry to close.
            serials[id] = Serial(port, reader)
            reader.start()
            inv.resolve(JSObject().put("id", id))
        }
    }

    @Command
    fun serialWrite(inv: Invoke) {
        val a = inv.getArgs()
        val id = a.getInteger("id") ?: -1
        // Looked up on the calling thread; if the port closes before the write runs, the write
        // throws and guarded rejects.
        val s = serials[id]
        if (s == null) {
            inv.reject("PORT_CLOSED: порт закрыт")
            return
        }
        val data = bytes(a, "data")
        writer.execute {
            guarded(inv) {
                // Write timeout 1000 ms.
                s.port.write(data, 1000)
                inv.resolve()
            }
        }
    }

    @Command
    fun serialClose(inv: Invoke) {
        val id = inv.getArgs().getInteger("id") ?: -1
        // Queued on io, so it runs after an open already queued there; resolves even when no port
        // exists.
        io.execute {
            closeSerial(id)
            inv.resolve()
        }
    }

    @Command
    fun dfuOpen(inv: Invoke) {
        // The run block rejects and returns from dfuOpen when id is missing.
        val id = inv.getArgs().getInteger("id") ?: run {
            inv.reject("dfuOpen: нет id")
            return
        }
        val dev = device(inv) ?: return
        withPermission(dev, inv) { openDfu(dev, id, inv) }
    }

    @Command
    fun dfuClaim(inv: Invoke) {
        val a = inv.getArgs()
        val d = dfu(inv) ?: return
        val iface = a.getInteger("interface") ?: 0
        val alt = a.getInteger("alt") ?: 0
        // Interface and alt default to 0 when not given.
        io.execute { guarded(inv) { claimInterface(d, iface, alt, inv) } }
    }

    @Command
    fun dfuIn(inv: Invoke) {
        val a = inv.getArgs()
        val d = dfu(inv) ?: return
        val request = a.getInteger("request") ?: 0
        val value = a.getInteger("value") ?: 0
        // A missing length reads 0 bytes and returns an empty array.
        val length = a.getInteger("length") ?: 0
        io.execute { guarded(inv) { readControl(d, length, request, value, inv) } }
    }

    @Command
    fun dfuOut(inv: Invoke) {
        val a = inv.getArgs()
        val d = dfu(inv) ?: return
        val request = a.getInteger("request") ?: 0
        val value = a.getInteger("value") ?: 0
        val data = bytes(a, "data")
        io.execute { guarded(inv) { writeControl(d, request, value, data, inv) } }
    }

    @Command
    fun dfuClose(inv: Invoke) {
        val id = inv.getArgs().getInteger("id") ?: -1
        // Queued on io, after transfers already queued for this session.
        io.execute { closeDfu(id, inv) }
    }

    /**
     * intf starts null, is set by a successful claim, and is read for wIndex and when releasing on
     * close.
     */
    class Dfu(
        val device: UsbDevice,
        val conn: UsbDeviceConnection,
        var intf: UsbInterface? = null,
    )

    /**
     * Holds the open port and its reader so both can be stopped and closed together.
     */
    class Serial(val port: UsbSerialPort, val reader: SerialInputOutputManager)
}
