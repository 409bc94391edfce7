/*
 * Tests wifiJoin and wifiRelease against Robolectric's ConnectivityManager. It covers the network
 * request built for an SSID, binding the process when the network becomes available, and unbinding
 * on loss or release. It also checks that each join answers only once and that a second join
 * replaces the first. The registered callback is taken from the shadow and driven by hand.
 */
package com.galvilor.studio.usb

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

class WifiTest : PluginTest() {
    private val cm = activity.getSystemService(ConnectivityManager::class.java)!!
    private val radio = shadowOf(cm)
    private val network = ShadowNetwork.newInstance(5)

    /** Единственный зарегистрированный запрос сети и его callback. */
    private fun request(): Pair<NetworkRequest, ConnectivityManager.NetworkCallback> {
        // Reads Robolectric's private static map of callbacks to their requests; single() fails
        // unless exactly one request is registered.
        val registered = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(
            ShadowConnectivityManager::class.java, "networkCallbacks").entries.single()
        return ReflectionHelpers.getField<NetworkRequest>(registered.value, "request") to registered.key
    }

    @Test
    fun joinsOnceBindsAndReleases() {
        val join = call(plugin::wifiJoin, """{"ssid":"Loader","password":"secret12"}""")
        val (req, cb) = request()
        val wifi = (req.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration
        // WifiConfiguration keeps the SSID and the key in double quotes.
        assertEquals("\"Loader\"" to "\"secret12\"", wifi.SSID to wifi.preSharedKey)
        assertTrue(req.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        // A network without internet access still matches the request.
        assertFalse(req.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        cb.onAvailable(network)
        // A repeated onAvailable must not answer a second time; join.poll() at the end checks
        // this.
        cb.onAvailable(network)
        assertEquals(network, cm.boundNetworkForProcess)
        assertEquals("resolve {\"ssid\":\"Loader\"}", join.answer())
        cb.onLost(network)
        assertNull(cm.boundNetworkForProcess)
        cb.onAvailable(network)
        // After release, nothing is bound and the callback is unregistered.
        assertEquals("resolve", call(plugin::wifiRelease).answer())
        assertNull(cm.boundNetworkForProcess)
        assertEquals(setOf<Any>(), radio.networkCallbacks)
        assertNull(join.poll())
    }

    @Test
    fun openNetworkUnavailableAnswersOnce() {
        val join = call(plugin::wifiJoin, """{"ssid":"Open"}""")
        val (req, cb) = request()
        // Giving no password makes an open network, with no pre-shared key.
        assertNull((req.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration.preSharedKey)
        cb.onUnavailable()
        cb.onUnavailable()
        assertEquals("reject NO_NETWORK: сеть «Open» не найдена или подключение отменено", join.answer())
        assertNull(join.poll())
        // Android already dropped that request, so the plug-in leaves it alone.
        assertEquals("resolve", call(plugin::wifiRelease).answer())
        assertEquals(setOf(cb), radio.networkCallbacks)
    }

    @Test
    fun secondJoinDropsTheFirst() {
        call(plugin::wifiJoin, """{"ssid":"A"}""")
        request().second.onAvailable(network)
        call(plugin::wifiJoin, """{"ssid":"B"}""")
        // The first network is unbound and its request dropped, since request() finds exactly one
        // request, the one for B.
        assertNull(cm.boundNetworkForProcess)
        assertEquals("\"B\"", (request().first.networkSpecifier as WifiNetworkSpecifier).wifiConfiguration.SSID)
    }

    @Test
    fun rejectsNoSsid() {
        assertEquals("reject BAD_SSID: нет имени сети", call(plugin::wifiJoin, """{"password":"x"}""").answer())
    }
}
