package com.galvilor.studio.usb

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.FakeUsbDevice
import standin.ShadowUsbNative
import standin.usbInterface
import java.util.concurrent.TimeUnit

class SerialTest : PluginTest() {
    private val port = FakeUsbDevice("tty", 1, 2, "M", "P", "S",
        usbInterface(0, 0, 2, 2, null), usbInterface(1, 0, 0x0A, 0, null, 0x81, 0x02))

    /**
     * Gives the next native call as text, or null after five seconds.
     */
    private fun received() = ShadowUsbNative.calls.poll(5, TimeUnit.SECONDS)

    private fun permissionAnswer() {
        // The intent carries no grant extra. The two permission tests differ only in whether the
        // port was attached again as granted before it.
        activity.sendBroadcast(Intent("${activity.packageName}.USB_PERMISSION"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWritesReceivesAndCloses() {
        port.attach(true)
        assertEquals("resolve {\"id\":1}", call(plugin::serialOpen, """{"name":"tty","id":1,"baud":9600,"dtr":true}""").answer())
        // 9600 = 0x2580, 1 стоп-бит, без чётности, 8 бит; затем DTR
        assertEquals(listOf("claim 0", "claim 1", "out 33 32 0 0 [128, 37, 0, 0, 0, 0, 8]", "out 33 34 1 0 null"), port.log)
        assertEquals("resolve", call(plugin::serialWrite, """{"id":1,"data":[1,2]}""").answer())
        // 256 is sent as 0, so the loopback returns [255, 0].
        assertEquals("resolve", call(plugin::serialWrite, """{"id":1,"data":[255,256]}""").answer())
        // The loopback keeps each write as its own chunk, so two data calls arrive in order.
        assertEquals("data 1 [1, 2]", received())
        assertEquals("data 1 [255, 0]", received())
        assertEquals("resolve", call(plugin::serialClose, """{"id":1}""").answer())
        assertTrue(port.log.containsAll(listOf("release 0", "release 1", "close")))
        assertEquals("reject PORT_CLOSED: порт закрыт", call(plugin::serialWrite, """{"id":1,"data":[1]}""").answer())
    }

    @Test
    fun asksPermissionAndOpensWhenGranted() {
        port.attach(false)
        val open = call(plugin::serialOpen, """{"name":"tty","id":2}""")
        // The port is granted only after the request, so the open can succeed only once the
        // broadcast below is handled.
        port.attach(true)
        permissionAnswer()
        assertEquals("resolve {\"id\":2}", open.answer())
        // 115200 по умолчанию, DTR не трогаем
        assertEquals(listOf("claim 0", "claim 1", "out 33 32 0 0 [0, 194, 1, 0, 0, 0, 8]"), port.log)
    }

    @Test
    fun refusedPermissionOpensNothing() {
        port.attach(false)
        val open = call(plugin::serialOpen, """{"name":"tty","id":3}""")
        permissionAnswer()
        assertEquals("reject NO_PERMISSION: нет доступа к USB — разрешите устройство в окне Android", open.answer())
        // No claim or transfer reached the device.
        assertEquals(listOf<String>(), port.log)
    }

    @Test
    fun detachedPortClosesOnce() {
        port.attach(true)
        call(plugin::serialOpen, """{"name":"tty","id":4}""").answer()
        port.detached = true
        assertEquals("closed 4 USB: чтение не прошло", received())
        assertEquals("reject PORT_CLOSED: порт закрыт", call(plugin::serialWrite, """{"id":4,"data":[1]}""").answer())
        // No second closed call arrives within half a second.
        assertNull(ShadowUsbNative.calls.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun failedDtrClosesThePort() {
        // 0x22 is request 34, SET_CONTROL_LINE_STATE, which sets DTR.
        port.stalled.add(0x22)
        port.attach(true)
        assertEquals("reject CDC: запрос 34 не прошёл", call(plugin::serialOpen, """{"name":"tty","id":5,"dtr":true}""").answer())
        // The interfaces claimed before the failure are released, and the connection is closed.
        assertTrue(port.log.containsAll(listOf("release 0", "release 1", "close")))
    }

    @Test
    fun rejectsWhatTheCodeChecks() {
        port.attach(true)
        assertEquals("reject serialOpen: нет id", call(plugin::serialOpen, """{"name":"tty"}""").answer())
        assertEquals("reject NOT_FOUND: устройство отключено (nope)", call(plugin::serialOpen, """{"name":"nope","id":1}""").answer())
        // Closing an id that was never opened still resolves.
        assertEquals("resolve", call(plugin::serialClose, """{"id":9}""").answer())
    }
}
