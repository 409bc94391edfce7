// Stand-in for the Tauri runtime's Android library (not on Maven Central): the annotations
// the plug-in uses. Both are kept at run time, as Kotlin keeps annotations by default.
package app.tauri.annotation

/** Метод, который приложение вызывает по имени. */
annotation class Command

/** Класс плагина, который загружает Tauri. */
annotation class TauriPlugin
