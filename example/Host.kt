// The start: stands in for the Tauri host. It starts Robolectric, attaches stand-in devices,
// creates UsbPlugin as Tauri does and calls the commands read from standard input.
package example

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.galvilor.studio.usb.UsbPlugin
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import standin.FakeUsbDevice
import standin.ShadowUsbNative
import standin.bytes
import standin.usbInterface
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // CDC-ACM: управление (класс 2) и данные (0x0A) со входом 0x81 и выходом 0x02
        FakeUsbDevice("/dev/bus/usb/001/002", 0x2E8A, 0x000A, "GalviLor", "Serial", "SN-1001",
            usbInterface(0, 0, 2, 2, null), usbInterface(1, 0, 0x0A, 0, null, 0x81, 0x02)).attach(true)
        // DFU: две альтернативы интерфейса 0, их имена — строки 4 и 5
        FakeUsbDevice("/dev/bus/usb/001/003", 0x0483, 0xDF11, "GalviLor", "DFU", "SN-2002",
            usbInterface(0, 0, 0xFE, 1, null), usbInterface(0, 1, 0xFE, 1, null),
            raw = bytes(18, 1, 0, 2, 0, 0, 0, 64, 0x83, 4, 0x11, 0xDF, 0, 2, 1, 2, 3, 1,
                9, 2, 27, 0, 1, 1, 0, 0x80, 50,
                9, 4, 0, 0, 0, 0xFE, 1, 2, 4,
                9, 4, 0, 1, 0, 0xFE, 1, 2, 5))
            .string(4, "@Internal Flash").string(5, "@Option Bytes")
            .apply { replies[3 to 0] = bytes(0, 100, 0, 0, 2, 0) } // DFU_GETSTATUS: OK, dfuIDLE
            .attach(true)
        val plugin = UsbPlugin(activity)
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val due = AtomicInteger()
        thread(isDaemon = true) { while (true) println("UsbNative.${ShadowUsbNative.calls.take()}") }

        System.`in`.bufferedReader().forEachLine { line ->
            val name = line.substringBefore(' ').trim()
            if (name.isEmpty()) return@forEachLine
            val args = JSObject(line.substringAfter(' ', "{}"))
            val before = cm.networkCallbacks.toSet()
            due.incrementAndGet()
            val inv = Invoke(args) { println(it); due.decrementAndGet() }
            try {
                UsbPlugin::class.java.getMethod(name, Invoke::class.java).invoke(plugin, inv)
            } catch (e: Exception) {
                val cause = (e as? InvocationTargetException)?.targetException ?: e
                inv.reject(cause.message ?: cause.toString())
            }
            // Радио: в зоне только сеть SSID, любая другая недоступна.
            for (cb in cm.networkCallbacks - before) {
                if (args.getString("ssid") == SSID) cb.onAvailable(ShadowNetwork.newInstance(1)) else cb.onUnavailable()
            }
            // Like a script that awaits each call, with a bounded wait; then the reader may speak.
            val end = System.currentTimeMillis() + 30_000
            do {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            } while (due.get() > 0 && System.currentTimeMillis() < end)
        }
    }

    companion object {
        const val SSID = "GalviLor-Loader"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Host::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
