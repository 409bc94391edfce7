// Small replacement for usb-serial-for-android (not on Maven Central): the members UsbPlugin
// calls, doing the CDC-ACM work over Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setDTR(value: Boolean)
    fun write(src: ByteArray, timeout: Int)
    /** Принятые байты; 0, если за timeout ничего не пришло. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun close()

    companion object {
        const val DATABITS_8 = 8
        // The values are those of CDC's line coding (bCharFormat, bParityType).
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}

interface UsbSerialDriver {
    val ports: List<UsbSerialPort>
}

object UsbSerialProber {
    /**
     * Unlike the library, which builds a prober over a table of known chips, this returns the
     * single object, and it recognises CDC-ACM only.
     */
    fun getDefaultProber() = this

    // CDC-ACM: интерфейс класса 2 (связь), подкласс 2 (ACM)
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (interfaces(device).any { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == 2 }) {
            CdcAcmSerialDriver(device)
        } else null
}

private fun interfaces(device: UsbDevice) = (0 until device.interfaceCount).map { device.getInterface(it) }

class CdcAcmSerialDriver(private val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        private var conn: UsbDeviceConnection? = null
        private var claimed = listOf<UsbInterface>()
        private var control = 0
        private lateinit var inEp: UsbEndpoint
        private lateinit var outEp: UsbEndpoint

        override fun open(connection: UsbDeviceConnection) {
            val all = interfaces(device)
            val data = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
                ?: throw IOException("CDC: нет интерфейса данных")
            val comm = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            claimed = listOfNotNull(comm, data)
            for (i in claimed) {
                if (!connection.claimInterface(i, true)) throw IOException("CDC: интерфейс ${i.id} занят")
            }
            control = comm?.id ?: 0
            val eps = (0 until data.endpointCount).map { data.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            inEp = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IOException("CDC: нет входа")
            outEp = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw IOException("CDC: нет выхода")
            conn = connection
        }

        private fun opened() = conn ?: throw IOException("порт не открыт")

        // запрос класса CDC к интерфейсу управления
        private fun request(request: Int, value: Int, data: ByteArray?) {
            if (opened().controlTransfer(0x21, request, value, control, data, data?.size ?: 0, 5000) < 0) {
                throw IOException("CDC: запрос $request не прошёл")
            }
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // SET_LINE_CODING: скорость (4 байта, младший первым), стоп-биты, чётность, биты данных
            val b = baudRate
            request(0x20, 0, byteArrayOf(b.toByte(), (b shr 8).toByte(), (b shr 16).toByte(), (b shr 24).toByte(),
                stopBits.toByte(), parity.toByte(), dataBits.toByte()))
        }

        // SET_CONTROL_LINE_STATE: бит 0 — DTR
        override fun setDTR(value: Boolean) = request(0x22, if (value) 1 else 0, null)

        override fun write(src: ByteArray, timeout: Int) {
            if (opened().bulkTransfer(outEp, src, src.size, timeout) != src.size) throw IOException("USB: запись не прошла")
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val start = System.currentTimeMillis()
            val n = opened().bulkTransfer(inEp, dest, dest.size, timeout)
            // Android returns -1 for a timeout and for a failure alike; only a failure comes early.
            if (n < 0 && System.currentTimeMillis() - start < timeout) throw IOException("USB: чтение не прошло")
            return maxOf(n, 0)
        }

        override fun close() {
            // A second close just returns here, whereas the library's port throws IOException.
            val c = conn ?: return
            conn = null
            for (i in claimed) c.releaseInterface(i)
            c.close()
        }
    }
}
