/*
 * Tests the download command against a local HTTPS server posing as github.com. A redirect is
 * followed and the body is saved in the cache directory, an oversized body leaves no file, and
 * 404, 500 and other hosts are rejected.
 */
package com.galvilor.studio.usb

import app.tauri.plugin.JSObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

/** github.com is this machine (a hosts file in surefire's argLine), served by MockWebServer on 443. */
class DownloadTest : PluginTest() {
    /**
     * One self-signed certificate for github.com: the server presents it, and the default
     * HttpsURLConnection socket factory is set to trust it.
     */
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("github.com").build()
    private val github = MockWebServer()
    private val url = "https://github.com/o/r/releases/download/v1/fw.bin"

    @Before
    fun start() {
        github.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
        // The server listens on 443 so that a URL with no port reaches it.
        github.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stop() = github.shutdown()

    private fun download(args: String) = call(plugin::download, args).answer()

    @Test
    fun savesReleaseBehindRedirect() {
        // The body is 100,000 bytes of (i*7) mod 256, so a truncated or reordered file fails the
        // byte comparison.
        val body = ByteArray(100_000) { (it * 7).toByte() }
        github.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://github.com/storage/fw.bin"))
        github.enqueue(MockResponse().setBody(Buffer().write(body)))
        val saved = JSObject(download("""{"url":"$url"}""")!!.removePrefix("resolve "))
        val file = File(saved.getString("path")!!)
        assertEquals(activity.cacheDir, file.parentFile)
        assertArrayEquals(body, file.readBytes())
        assertEquals(100_000, saved.getInteger("size"))
        // The server saw two requests in order: the release path, then the redirect target.
        assertEquals(listOf("/o/r/releases/download/v1/fw.bin", "/storage/fw.bin"), List(2) { github.takeRequest().path })
    }

    @Test
    fun tooBigLeavesNoFile() {
        // The body is 11 bytes against a max of 10.
        github.enqueue(MockResponse().setBody("12345678901"))
        assertEquals("reject TOO_BIG: больше 10 байт", download("""{"url":"$url","max":10}"""))
        assertEquals(listOf<String>(), activity.cacheDir.list()!!.filter { it.startsWith("release-") })
    }

    @Test
    fun rejectsStatusesAndOtherHosts() {
        github.enqueue(MockResponse().setResponseCode(404))
        github.enqueue(MockResponse().setResponseCode(500))
        assertEquals("reject NOT_FOUND: в релизе нет файла", download("""{"url":"$url"}"""))
        assertEquals("reject HTTP 500", download("""{"url":"$url"}"""))
        assertEquals("reject BAD_URL: только github.com", download("""{"url":"https://github.com.evil/o"}"""))
        // The other host was refused without any request, so only the two queued responses were
        // used.
        assertEquals(2, github.requestCount)
    }
}
