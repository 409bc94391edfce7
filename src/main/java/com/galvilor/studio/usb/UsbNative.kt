package com.galvilor.studio.usb

/**
 * Мост в Rust-часть приложения. The functions are implemented by the app's native library
 * through JNI; the app's activity loads that library before the plug-in runs.
 */
object UsbNative {
    // байты, принятые из последовательного порта id
    @JvmStatic external fun data(id: Int, data: ByteArray)

    // порт id закрыт из-за ошибки
    @JvmStatic external fun closed(id: Int, reason: String)
}
