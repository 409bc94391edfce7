// Stand-in for the Tauri runtime's Android library (not on Maven Central): only the members
// the plug-in calls, plus what a host needs to make a call and read its answer.
package app.tauri.plugin

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject

open class Plugin(activity: Activity)

/** JSON-объект, put которого возвращает JSObject, чтобы вызовы шли цепочкой. */
class JSObject(json: String = "{}") : JSONObject(json) {
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
    override fun getString(name: String): String? = if (has(name)) super.getString(name) else null
    fun getInteger(name: String): Int? = if (has(name)) getInt(name) else null
    fun getBoolean(name: String, defaultValue: Boolean?): Boolean? =
        if (has(name)) getBoolean(name) else defaultValue
}

class JSArray : JSONArray()

/** Один вызов команды: аргументы и ровно один ответ тому, кто вызвал («resolve …» или «reject …»). */
class Invoke(private val args: JSObject, private val answer: (String) -> Unit) {
    fun getArgs() = args
    fun resolve() = answer("resolve")
    fun resolve(data: JSObject) = answer("resolve $data")
    fun reject(message: String?) = answer("reject $message")
}
