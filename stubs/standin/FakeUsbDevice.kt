// Stand-in for USB hardware: a device attached to Robolectric's UsbManager, and a shadow of
// UsbDeviceConnection that answers as that device (Robolectric's own leaves every buffer empty).
package standin

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/** Интерфейс с конечными точками bulk по их адресам (0x80 и выше — вход). */
fun usbInterface(id: Int, alt: Int, cls: Int, sub: Int, name: String?, vararg endpoints: Int) =
    UsbInterface(id, alt, name, cls, sub, 0).apply {
        setEndpoints(endpoints.map { UsbEndpoint(it, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) }.toTypedArray())
    }

class FakeUsbDevice(
    name: String, vid: Int, pid: Int, manufacturer: String, product: String, serial: String,
    vararg interfaces: UsbInterface, val raw: ByteArray = ByteArray(0),
) {
    /** Ответы на запросы «устройство → хост» по (request, value). */
    val replies = ConcurrentHashMap<Pair<Int, Int>, ByteArray>()
    /** Что хост сделал с устройством, по порядку. */
    val log = CopyOnWriteArrayList<String>()
    /** Запросы «хост → устройство», которые устройство отвергает. */
    val stalled: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** Отключённое устройство проваливает каждую передачу. */
    @Volatile var detached = false
    // Bulk out comes back on bulk in, as through a loopback plug.
    private val loop = LinkedBlockingDeque<ByteArray>()

    val device: UsbDevice = UsbDevice.Builder(
        name, vid, pid, 0, 0, 0, manufacturer, product, "1.0",
        arrayOf(UsbConfiguration(1, null, 0, 0).apply { setInterfaces(interfaces) }),
        serial, false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = serial
    })

    /** Строковый дескриптор index: ответ на GET_DESCRIPTOR (request 6, value 0x03xx). */
    fun string(index: Int, text: String) = apply {
        replies[6 to (0x300 or index)] = bytes(2 + 2 * text.length, 3) + text.toByteArray(Charsets.UTF_16LE)
    }

    fun attach(granted: Boolean) = apply {
        attached[device] = this
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))
            .addOrUpdateUsbDevice(device, granted)
    }

    companion object {
        // UsbDevice equals by name; a device attached anew under an old name is another device.
        val attached: MutableMap<UsbDevice, FakeUsbDevice> = Collections.synchronizedMap(IdentityHashMap())
    }

    @Implements(UsbDeviceConnection::class)
    class Connection {
        @RealObject private lateinit var real: UsbDeviceConnection
        private val dev get() = attached.getValue(ReflectionHelpers.getField(real, "mDevice"))

        private fun did(what: String) = !dev.detached && dev.log.add(what)

        @Implementation fun getRawDescriptors() = dev.raw
        @Implementation fun claimInterface(i: UsbInterface, force: Boolean) = did("claim ${i.id}")
        @Implementation fun releaseInterface(i: UsbInterface) = did("release ${i.id}")
        @Implementation fun setInterface(i: UsbInterface) = did("set ${i.id}/${i.alternateSetting}")
        @Implementation fun close() { dev.log.add("close") }

        @Implementation
        fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            if (type and UsbConstants.USB_DIR_IN == 0) {
                return if (request !in dev.stalled && did("out $type $request $value $index ${unsigned(buffer?.copyOf(length))}")) length else -1
            }
            val reply = dev.replies[request to value]
            if (dev.detached || reply == null) return -1
            val n = minOf(reply.size, length)
            reply.copyInto(buffer!!, 0, 0, n)
            return n
        }

        @Implementation
        fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (dev.detached) return -1
            if (ep.direction == UsbConstants.USB_DIR_OUT) {
                dev.loop.put(buffer.copyOfRange(offset, offset + length))
                return length
            }
            val got = dev.loop.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            val n = minOf(got.size, length)
            got.copyInto(buffer, offset, 0, n)
            if (n < got.size) dev.loop.putFirst(got.copyOfRange(n, got.size))
            return n
        }
    }
}
