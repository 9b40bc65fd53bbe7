package com.rennono.nasagant.wkdemo

import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.App
import com.rennono.nasagant.net.Uploader
import com.rennono.nasagant.stubs.StubServers
import java.io.File
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local demo server takes an upload the way Uploader sends it and serves it back at the returned link. */
@RunWith(RobolectricTestRunner::class)
class WkDemoServerTest {
    @Before fun setUp() = StubServers.start()
    @After fun tearDown() = WkDemoServer.stop()

    @Test fun uploadLandsAndIsServed() {
        val ctx = ApplicationProvider.getApplicationContext<App>()
        assertTrue(WkDemoServer.start(ctx))
        assertTrue(WkDemoServer.isDemoUrl(WkDemoServer.buildUploadUrl()))
        // Bytes that hold the boundary's leading "\r\n--" must survive the multipart parsing.
        val bytes = ByteArray(200_000) { (it % 251).toByte() } + "\r\n--x\r\n".toByteArray()
        val file = File(ctx.cacheDir, "demo #1.bin").apply { writeBytes(bytes) }
        val link = Uploader().uploadFile(file, "http://localhost:${WkDemoServer.PORT}/upload", "") { _, _ -> }
        val back = App.okHttp.newCall(Request.Builder().url(link).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, back)
        val page = App.okHttp.newCall(Request.Builder().url("http://localhost:${WkDemoServer.PORT}/").build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("demo #1.bin"))
    }
}
