package com.cyvotec.app

import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SendShoutTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyvotec", Context.MODE_PRIVATE)

    /** Types [message], presses the button and idles the main looper until the send has ended. */
    private fun send(message: String, setUp: (MainActivity) -> Unit = {}): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setUp(activity)
        activity.findViewById<TextView>(R.id.messageInput).text = message
        activity.findViewById<TextView>(R.id.shoutButton).performClick()
        val status = activity.findViewById<TextView>(R.id.statusText)
        // The send runs off the main thread. Idling the main looper lets its posted result run,
        // and the loop stops once the status leaves the scanning text or after 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (status.text == activity.getString(R.string.status_scanning) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The button must be enabled again once a send ends, whatever the outcome.
        assertTrue(activity.findViewById<TextView>(R.id.shoutButton).isEnabled)
        return activity
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    /** Runs [block] with the listener stand-in of stubs/ started as the README starts it, and returns its output. */
    private fun withListener(block: () -> Unit, expected: String): String {
        // Output goes to a file, so the process never blocks on a full pipe and the test can poll
        // what it printed.
        val output = File.createTempFile("listener", ".out")
        val listener = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CyvotecListener.java")
            .redirectErrorStream(true).redirectOutput(output).start()
        try {
            // Sending before "listening" appears could find nothing on port 11111.
            waitFor(output, "listening")
            block()
            return waitFor(output, expected)
        } finally {
            // Waiting for exit frees port 11111 before the next test binds it.
            listener.destroy()
            listener.waitFor()
        }
    }

    private fun waitFor(output: File, text: String): String {
        val deadline = System.currentTimeMillis() + 30_000
        // On timeout this still returns the output, so the caller's assertion message shows what
        // was printed.
        while (!output.readText().contains(text) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return output.readText()
    }

    @Test
    fun shoutReachesTheListenerWithItsAlertMode() {
        prefs.edit().putString("last_host", "127.0.0.1").putString("alert_mode", "sound").commit()
        lateinit var activity: MainActivity
        val heard = withListener({ activity = send("Dinner is ready") }, "SOUND ALERT")

        // Passing heard as the message prints the listener's output on failure.
        assertTrue(heard, heard.contains("SOUND ALERT from android: Dinner is ready"))
        assertEquals("Sent to 127.0.0.1", activity.status())
        assertEquals("Sent to 127.0.0.1", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.1", prefs.getString("last_host", null))
    }

    @Test
    fun shutdownReachesTheListenerWithTheSlidersSeconds() {
        prefs.edit().putString("last_host", "127.0.0.1").putBoolean("shutdown_mode", true).commit()
        lateinit var activity: MainActivity
        val heard = withListener({
            // The slider is set before the message is typed and the button pressed, so the send
            // carries 45 seconds.
            activity = send("Bed time") { it.findViewById<Slider>(R.id.shutdownTimerSlider).value = 45f }
        }, "SHUTDOWN")

        assertTrue(heard, heard.contains("SHUTDOWN in 45 s from android (not done by this stand-in): Bed time"))
        assertEquals("Shutdown in 45 s scheduled on 127.0.0.1", activity.status())
    }

    @Test
    fun failedSendsSayWhyAndOnlyAMissingListenerShowsTheDialog() {
        val noNetwork = send("hello")
        assertEquals(noNetwork.getString(R.string.status_no_network), noNetwork.status())
        assertEquals(noNetwork.status(), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        // Answers /ping but gives 404 on every other path, so the host is found and the send
        // itself fails.
        val pingOnly = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 11111), 0)
        pingOnly.createContext("/") { exchange ->
            val body = "cyvotec".toByteArray()
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/ping") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        pingOnly.start()
        try {
            prefs.edit().putString("last_host", "127.0.0.1").commit()
            val failed = send("hello")
            assertEquals("Could not send to 127.0.0.1", failed.status())
            assertEquals(failed.status(), ShadowToast.getTextOfLatestToast())
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("Remote not found", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        } finally {
            // A stop delay of 0 frees the port at once.
            pingOnly.stop(0)
        }
    }

    @Test
    fun subnetGivesItsScanHostsAndBroadcastAddress() {
        // Ipv4Subnet is nested in MainActivity and its constructor is not public, so reflection
        // with setAccessible reaches it.
        val subnetClass = Class.forName("com.cyvotec.app.MainActivity\$Ipv4Subnet")
        val constructor = subnetClass.getDeclaredConstructor(Inet4Address::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        fun subnet(address: String, prefix: Int) = constructor.newInstance(InetAddress.getByName(address), prefix)
        fun hosts(address: String, prefix: Int) = subnetClass.getMethod("scanHosts").invoke(subnet(address, prefix)) as List<*>
        fun broadcast(address: String, prefix: Int) = subnetClass.getMethod("broadcastAddress").invoke(subnet(address, prefix))

        val slash24 = hosts("192.168.1.77", 24)
        // A /24 has 254 usable hosts; dropping the device's own .77 leaves 253, from .1 to .254.
        assertEquals(253, slash24.size)
        assertEquals(listOf("192.168.1.1", "192.168.1.254"), listOf(slash24.first(), slash24.last()))
        assertTrue("192.168.1.77" !in slash24)
        assertEquals(listOf("10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.5", "10.0.0.6"), hosts("10.0.0.4", 29))
        assertEquals(listOf("10.0.0.2"), hosts("10.0.0.1", 30))
        val slash16 = hosts("10.1.2.3", 16)
        assertEquals(253, slash16.size)
        assertEquals("10.1.2.1", slash16.first())
        assertEquals("192.168.1.255", broadcast("192.168.1.77", 24))
        assertEquals("10.1.255.255", broadcast("10.1.2.3", 16))
    }
}
