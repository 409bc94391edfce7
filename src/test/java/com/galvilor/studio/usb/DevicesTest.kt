/*
 * Checks that listDevices reports every attached device with its vid, pid, product and
 * manufacturer, and includes the serial only for a device attached as permitted.
 */
package com.galvilor.studio.usb

import app.tauri.plugin.JSObject
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.FakeUsbDevice

class DevicesTest : PluginTest() {
    @Test
    fun listsDevicesWithSerialOnlyWhenPermitted() {
        FakeUsbDevice("a", 0x2E8A, 10, "Maker", "Board", "SN-1").attach(true)
        FakeUsbDevice("b", 0x0483, 0xDF11, "ST", "DFU", "SN-2").attach(false)
        val devices = JSObject(call(plugin::listDevices).answer()!!.removePrefix("resolve ")).getJSONArray("devices")
        val byName = (0 until devices.length()).map { devices.getJSONObject(it) }.associateBy { it.getString("name") }
        // The comparison is on text, so key order counts as well as values; 0x2E8A is 11914.
        assertEquals("""{"name":"a","vid":11914,"pid":10,"product":"Board","manufacturer":"Maker","serial":"SN-1"}""",
            byName["a"].toString())
        assertEquals("""{"name":"b","vid":1155,"pid":57105,"product":"DFU","manufacturer":"ST"}""", byName["b"].toString())
    }
}
