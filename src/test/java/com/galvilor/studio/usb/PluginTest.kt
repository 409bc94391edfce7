/*
 * Base for the plug-in tests. Each test instance gets a fresh Robolectric activity and UsbPlugin,
 * and call() runs a command as Tauri would, queueing its answer text.
 */
package com.galvilor.studio.usb

import android.app.Activity
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
abstract class PluginTest {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = UsbPlugin(activity)

    /** Вызов команды, как его делает Tauri; answer() ждёт ответ. */
    fun call(command: (Invoke) -> Unit, args: String = "{}"): BlockingQueue<String> =
        LinkedBlockingQueue<String>().also { q -> command(Invoke(JSObject(args)) { q.put(it) }) }

    /**
     * Returns null after ten seconds without an answer, so the assertion then fails on null.
     */
    fun BlockingQueue<String>.answer(): String? = poll(10, TimeUnit.SECONDS)
}
