package com.galvilor.studio.usb

import org.junit.Assert.assertEquals
import org.junit.Test
import standin.FakeUsbDevice
import standin.bytes
import standin.usbInterface

class DfuTest : PluginTest() {
    // Имена: у 0/0 — от Android, у 0/1 — строка 5, у 2/0 индекс 0, у 3/0 строка 6 без ответа.
    private val loader = FakeUsbDevice("dfu", 0x0483, 0xDF11, "M", "P", "S",
        usbInterface(0, 0, 0xFE, 1, "Android"), usbInterface(0, 1, 0xFE, 1, null), usbInterface(1, 0, 0xFE, 2, null),
        usbInterface(2, 0, 0xFE, 1, null), usbInterface(3, 0, 0xFE, 1, null),
        raw = bytes(9, 4, 0, 1, 0, 0xFE, 1, 0, 5, 9, 4, 2, 0, 0, 0xFE, 1, 0, 0, 9, 4, 3, 0, 0, 0xFE, 1, 0, 6),
    ).string(5, "@Option").attach(true)

    private fun open() = call(plugin::dfuOpen, """{"name":"dfu","id":7}""").answer()

    @Test
    fun opensWithDfuAltsAndTheirNames() {
        // raw comes back byte for byte as unsigned values (0xFE is 254). alts holds only the class
        // 0xFE, subclass 1 entries, so interface 1 (subclass 2) is left out.
        assertEquals("resolve {\"id\":7,\"raw\":[9,4,0,1,0,254,1,0,5,9,4,2,0,0,254,1,0,0,9,4,3,0,0,254,1,0,6]," +
            "\"alts\":[{\"interface\":0,\"alt\":0,\"name\":\"Android\"},{\"interface\":0,\"alt\":1,\"name\":\"@Option\"}," +
            "{\"interface\":2,\"alt\":0,\"name\":\"\"},{\"interface\":3,\"alt\":0,\"name\":\"\"}]}", open())
    }

    @Test
    fun claimsTransfersAndCloses() {
        open()
        // The reply ends in 255, and dfuIn below has to return it as 255 rather than -1.
        loader.replies[3 to 0] = bytes(0, 100, 0, 0, 2, 255)
        assertEquals("resolve", call(plugin::dfuOut, """{"id":7,"request":1,"value":2,"data":[]}""").answer())
        assertEquals("resolve", call(plugin::dfuClaim, """{"id":7,"interface":2}""").answer())
        // 256 does not fit in a byte and goes out as 0, as the log shows.
        assertEquals("resolve", call(plugin::dfuOut, """{"id":7,"request":1,"value":2,"data":[1,255,256]}""").answer())
        // length 10 asks for more than the six reply bytes, and only those six come back.
        assertEquals("resolve {\"data\":[0,100,0,0,2,255]}", call(plugin::dfuIn, """{"id":7,"request":3,"length":10}""").answer())
        assertEquals("resolve", call(plugin::dfuClose, """{"id":7}""").answer())
        // до захвата — интерфейс 0 и пустые данные без буфера; после — захваченный интерфейс 2
        assertEquals(listOf("out 33 1 2 0 null", "claim 2", "set 2/0", "out 33 1 2 2 [1, 255, 0]", "release 2", "close"), loader.log)
        // Once the loader is closed, each command is rejected the same way whatever its arguments.
        for (cmd in listOf(plugin::dfuIn, plugin::dfuOut, plugin::dfuClaim)) {
            assertEquals("reject DFU_CLOSED: загрузчик не открыт", call(cmd, """{"id":7,"data":[]}""").answer())
        }
    }

    @Test
    fun rejectsWhatTheCodeChecks() {
        assertEquals("reject dfuOpen: нет id", call(plugin::dfuOpen, """{"name":"dfu"}""").answer())
        assertEquals("reject NOT_FOUND: устройство отключено (nope)", call(plugin::dfuOpen, """{"name":"nope","id":1}""").answer())
        open()
        // An alt given without an interface is looked up under interface 0, as the message shows.
        assertEquals("reject DFU: нет интерфейса 0/5", call(plugin::dfuClaim, """{"id":7,"alt":5}""").answer())
        assertEquals("reject USB: чтение 9 не прошло", call(plugin::dfuIn, """{"id":7,"request":9,"length":6}""").answer())
        loader.detached = true
        assertEquals("reject DFU: интерфейс занят", call(plugin::dfuClaim, """{"id":7}""").answer())
        assertEquals("reject USB: передача 1 не прошла", call(plugin::dfuOut, """{"id":7,"request":1,"data":[1]}""").answer())
    }
}
