// Stand-in for the app's Rust side (the JNI library behind UsbNative): records each call in order.
package standin

import com.galvilor.studio.usb.UsbNative
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.concurrent.LinkedBlockingQueue

@Implements(UsbNative::class)
class ShadowUsbNative {
    companion object {
        /** Вызовы по порядку: «data id [байты 0..255]» или «closed id причина». */
        @JvmField val calls = LinkedBlockingQueue<String>()

        @Implementation @JvmStatic
        fun data(id: Int, data: ByteArray) = calls.put("data $id ${unsigned(data)}")

        @Implementation @JvmStatic
        fun closed(id: Int, reason: String) = calls.put("closed $id $reason")

        @Resetter @JvmStatic
        fun reset() = calls.clear()
    }
}

fun unsigned(b: ByteArray?) = b?.map { it.toInt() and 0xFF }.toString()

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
