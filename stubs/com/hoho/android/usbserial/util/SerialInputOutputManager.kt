// Small replacement for usb-serial-for-android's reader (not on Maven Central).
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlin.concurrent.thread

/** Поток чтения: каждый принятый кусок — в onNewData, первая ошибка — в onRunError. */
class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {
    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false

    fun start() {
        running = true
        thread(name = "serial-reader", isDaemon = true) {
            val buf = ByteArray(4096)
            try {
                while (running) {
                    val n = port.read(buf, 200)
                    if (n > 0 && running) listener.onNewData(buf.copyOf(n))
                }
            } catch (e: Exception) {
                // After stop() nothing more is reported.
                if (running) {
                    running = false
                    listener.onRunError(e)
                }
            }
        }
    }

    fun stop() {
        running = false
    }
}
