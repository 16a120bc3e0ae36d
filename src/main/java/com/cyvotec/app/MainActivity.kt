package com.cyvotec.app

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var shoutButton: MaterialButton
    private lateinit var messageInput: EditText
    private lateinit var messageInputLayout: TextInputLayout
    private lateinit var statusText: TextView
    private lateinit var alertModeSwitch: SwitchMaterial
    private lateinit var alertModeSummary: TextView
    private lateinit var alertModeCard: View
    private lateinit var shutdownModeSwitch: SwitchMaterial
    private lateinit var shutdownModeSummary: TextView
    private lateinit var shutdownTimerCard: View
    private lateinit var shutdownTimerValue: TextView
    private lateinit var shutdownTimerSlider: Slider

    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }

    private sealed interface SendResult {
        data class Success(val host: String) : SendResult
        data class Error(
            val message: String,
            val showRemoteNotFoundDialog: Boolean = false,
        ) : SendResult
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        shoutButton = findViewById(R.id.shoutButton)
        messageInput = findViewById(R.id.messageInput)
        messageInputLayout = findViewById(R.id.messageInputLayout)
        statusText = findViewById(R.id.statusText)
        alertModeSwitch = findViewById(R.id.alertModeSwitch)
        alertModeSummary = findViewById(R.id.alertModeSummary)
        alertModeCard = findViewById(R.id.alertModeCard)
        shutdownModeSwitch = findViewById(R.id.shutdownModeSwitch)
        shutdownModeSummary = findViewById(R.id.shutdownModeSummary)
        shutdownTimerCard = findViewById(R.id.shutdownTimerCard)
        shutdownTimerValue = findViewById(R.id.shutdownTimerValue)
        shutdownTimerSlider = findViewById(R.id.shutdownTimerSlider)

        val savedAlertMode = prefs.getString(PREF_ALERT_MODE, ALERT_MODE_POPUP)
        alertModeSwitch.isChecked = savedAlertMode == ALERT_MODE_SOUND
        renderAlertMode(alertModeSwitch.isChecked)

        val savedShutdownMode = prefs.getBoolean(PREF_SHUTDOWN_MODE, false)
        val savedShutdownSeconds = prefs.getInt(PREF_SHUTDOWN_SECONDS, DEFAULT_SHUTDOWN_SECONDS)
        shutdownTimerSlider.value = savedShutdownSeconds.toFloat()
        shutdownTimerValue.text = formatShutdownDelay(savedShutdownSeconds)
        shutdownModeSwitch.isChecked = savedShutdownMode
        renderActionMode(savedShutdownMode)

        alertModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putString(
                PREF_ALERT_MODE,
                if (isChecked) ALERT_MODE_SOUND else ALERT_MODE_POPUP,
            ).apply()
            renderAlertMode(isChecked)
        }

        shutdownModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PREF_SHUTDOWN_MODE, isChecked).apply()
            renderActionMode(isChecked)
        }

        shutdownTimerSlider.addOnChangeListener { _, value, _ ->
            val seconds = value.toInt()
            prefs.edit().putInt(PREF_SHUTDOWN_SECONDS, seconds).apply()
            shutdownTimerValue.text = formatShutdownDelay(seconds)
            if (shutdownModeSwitch.isChecked) {
                shutdownModeSummary.text = getString(
                    R.string.action_mode_shutdown_summary,
                    formatShutdownDelay(seconds),
                )
            }
        }

        shoutButton.setOnClickListener { sendShout() }
    }

    private fun sendShout() {
        val message = messageInput.text?.toString()?.trim().orEmpty()
        val alertMode = if (alertModeSwitch.isChecked) ALERT_MODE_SOUND else ALERT_MODE_POPUP
        val actionMode = if (shutdownModeSwitch.isChecked) ACTION_MODE_SHUTDOWN else ACTION_MODE_SHOUT
        val shutdownSeconds = shutdownTimerSlider.value.toInt()
        shoutButton.isEnabled = false
        statusText.text = getString(R.string.status_scanning)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                locateListenerAndSend(message, alertMode, actionMode, shutdownSeconds)
            }

            shoutButton.isEnabled = true
            when (result) {
                is SendResult.Success -> {
                    val status = if (actionMode == ACTION_MODE_SHUTDOWN) {
                        getString(
                            R.string.status_shutdown_scheduled,
                            formatShutdownDelay(shutdownSeconds),
                            result.host,
                        )
                    } else {
                        getString(R.string.status_sent, result.host)
                    }
                    statusText.text = status
                    Toast.makeText(this@MainActivity, status, Toast.LENGTH_SHORT).show()
                }

                is SendResult.Error -> {
                    statusText.text = result.message
                    if (result.showRemoteNotFoundDialog) {
                        showRemoteNotFoundDialog()
                    }
                    Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showRemoteNotFoundDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.remote_not_found_title)
            .setMessage(R.string.remote_not_found_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun renderActionMode(shutdownEnabled: Boolean) {
        if (shutdownEnabled) {
            val delayText = formatShutdownDelay(shutdownTimerSlider.value.toInt())
            shutdownModeSummary.text = getString(R.string.action_mode_shutdown_summary, delayText)
            shutdownModeSwitch.text = getString(R.string.action_mode_shutdown)
            shutdownTimerCard.visibility = View.VISIBLE
            alertModeCard.visibility = View.GONE
            messageInputLayout.hint = getString(R.string.shutdown_message_hint)
            shoutButton.text = getString(R.string.shutdown_button)
            shoutButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        } else {
            shutdownModeSummary.text = getString(R.string.action_mode_shout_summary)
            shutdownModeSwitch.text = getString(R.string.action_mode_shout)
            shutdownTimerCard.visibility = View.GONE
            alertModeCard.visibility = View.VISIBLE
            messageInputLayout.hint = getString(R.string.message_hint)
            shoutButton.text = getString(R.string.shout_button)
            shoutButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f)
        }
    }

    private fun renderAlertMode(soundEnabled: Boolean) {
        if (soundEnabled) {
            alertModeSummary.text = getString(R.string.alert_mode_sound_summary)
            alertModeSwitch.text = getString(R.string.alert_mode_sound)
        } else {
            alertModeSummary.text = getString(R.string.alert_mode_popup_summary)
            alertModeSwitch.text = getString(R.string.alert_mode_popup)
        }
    }

    private suspend fun locateListenerAndSend(
        message: String,
        alertMode: String,
        actionMode: String,
        shutdownSeconds: Int,
    ): SendResult {
        val cachedHost = prefs.getString(PREF_LAST_HOST, null)?.takeIf { it.isNotBlank() }
        if (cachedHost != null && probeListener(cachedHost)) {
            return if (postShout(cachedHost, message, alertMode, actionMode, shutdownSeconds)) {
                rememberHost(cachedHost)
                SendResult.Success(cachedHost)
            } else {
                SendResult.Error(getString(R.string.status_send_failed, cachedHost), true)
            }
        }

        val subnets = getActiveIpv4Subnets()
        if (subnets.isEmpty()) {
            return SendResult.Error(getString(R.string.status_no_network))
        }

        discoverListener(subnets)?.takeIf { it.isNotBlank() }?.let { discoveredHost ->
            return if (postShout(discoveredHost, message, alertMode, actionMode, shutdownSeconds)) {
                rememberHost(discoveredHost)
                SendResult.Success(discoveredHost)
            } else {
                SendResult.Error(getString(R.string.status_send_failed, discoveredHost), true)
            }
        }

        val hosts = subnets.flatMap { it.scanHosts() }.distinct()
        if (hosts.isEmpty()) {
            return SendResult.Error(getString(R.string.status_no_network))
        }

        val host = scanForListener(hosts)
        if (host == null) {
            return SendResult.Error(getString(R.string.status_not_found), true)
        }

        return if (postShout(host, message, alertMode, actionMode, shutdownSeconds)) {
            rememberHost(host)
            SendResult.Success(host)
        } else {
            SendResult.Error(getString(R.string.status_send_failed, host), true)
        }
    }

    private suspend fun scanForListener(hosts: List<String>): String? = withContext(Dispatchers.IO) {
        hosts.map { host ->
            async {
                if (probeListener(host)) host else null
            }
        }.awaitAll().firstNotNullOfOrNull { it }
    }

    private suspend fun discoverListener(subnets: List<Ipv4Subnet>): String? {
        val multicastLock = acquireMulticastLock()
        return try {
            withContext(Dispatchers.IO) {
                val payload = DISCOVERY_REQUEST.toByteArray(StandardCharsets.UTF_8)
                val targets = (listOf(GLOBAL_BROADCAST) + subnets.map { it.broadcastAddress() }).distinct()
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    socket.soTimeout = DISCOVERY_TIMEOUT_MS

                    repeat(2) {
                        targets.forEach { target ->
                            val address = InetAddress.getByName(target)
                            socket.send(DatagramPacket(payload, payload.size, address, LISTENER_PORT))
                        }
                    }

                    val buffer = ByteArray(512)
                    val deadline = System.currentTimeMillis() + DISCOVERY_WAIT_MS
                    while (System.currentTimeMillis() < deadline) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        try {
                            socket.receive(packet)
                        } catch (_: SocketTimeoutException) {
                            continue
                        }

                        val reply = String(packet.data, packet.offset, packet.length, StandardCharsets.UTF_8)
                        val isKnownCyvoTecReply =
                            reply.contains("\"service\":\"shoutme\"", ignoreCase = true) ||
                                reply.contains("cyvotec", ignoreCase = true)
                        if (isKnownCyvoTecReply) {
                            return@use packet.address.hostAddress
                        }
                    }

                    null
                }
            }
        } catch (_: Exception) {
            null
        } finally {
            multicastLock?.release()
        }
    }

    private fun probeListener(host: String): Boolean {
        val connection = (URL("http://$host:$LISTENER_PORT/ping").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = PROBE_TIMEOUT_MS
            readTimeout = PROBE_TIMEOUT_MS
        }

        return try {
            connection.inputStream.bufferedReader().use { reader ->
                connection.responseCode == HttpURLConnection.HTTP_OK &&
                    reader.readText().contains("cyvotec", ignoreCase = true)
            }
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    private fun postShout(
        host: String,
        message: String,
        alertMode: String,
        actionMode: String,
        shutdownSeconds: Int,
    ): Boolean {
        val body = JSONObject()
            .put("message", message)
            .put("sender", "android")
            .put("alertMode", alertMode)
            .put("action", actionMode)
            .put("shutdownSeconds", shutdownSeconds)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)

        val connection = (URL("http://$host:$LISTENER_PORT/shout").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 600
            readTimeout = 600
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        return try {
            connection.outputStream.use { it.write(body) }
            connection.responseCode == HttpURLConnection.HTTP_OK
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    private fun rememberHost(host: String) {
        prefs.edit().putString(PREF_LAST_HOST, host).apply()
    }

    private fun formatShutdownDelay(seconds: Int): String {
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return when {
            minutes == 0 -> getString(R.string.duration_seconds, remainingSeconds)
            remainingSeconds == 0 -> getString(R.string.duration_minutes, minutes)
            else -> getString(R.string.duration_minutes_seconds, minutes, remainingSeconds)
        }
    }

    private fun acquireMulticastLock(): WifiManager.MulticastLock? {
        val wifiManager = applicationContext.getSystemService(WifiManager::class.java) ?: return null
        return wifiManager.createMulticastLock("cyvotec-discovery").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun getActiveIpv4Subnets(): List<Ipv4Subnet> {
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        val activeNetwork = connectivityManager.activeNetwork ?: return emptyList()
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return emptyList()
        return extractSubnets(linkProperties)
    }

    private fun extractSubnets(linkProperties: LinkProperties): List<Ipv4Subnet> {
        return linkProperties.linkAddresses.mapNotNull { linkAddress ->
            val address = linkAddress.address as? Inet4Address ?: return@mapNotNull null
            if (address.isLoopbackAddress || address.isLinkLocalAddress) {
                return@mapNotNull null
            }

            val effectivePrefix = linkAddress.prefixLength.coerceIn(1, 30)
            Ipv4Subnet(address, effectivePrefix)
        }.distinctBy { "${it.address.hostAddress}/${it.prefixLength}" }
    }

    private data class Ipv4Subnet(
        val address: Inet4Address,
        val prefixLength: Int,
    ) {
        fun scanHosts(): List<String> {
            val ip = address.toInt()
            val scanPrefix = prefixLength.takeIf { it in 24..30 } ?: 24
            val mask = prefixMask(scanPrefix)
            val network = ip and mask
            val broadcast = network or mask.inv()

            if ((broadcast - network) <= 1) {
                return emptyList()
            }

            return ((network + 1) until broadcast)
                .filter { it != ip }
                .map { it.toAddressString() }
        }

        fun broadcastAddress(): String {
            val ip = address.toInt()
            val mask = prefixMask(prefixLength)
            val network = ip and mask
            return (network or mask.inv()).toAddressString()
        }

        private fun prefixMask(prefixLength: Int): Int {
            return if (prefixLength == 0) 0 else (-1) shl (32 - prefixLength)
        }

        private fun Inet4Address.toInt(): Int {
            return address.fold(0) { acc, byte ->
                (acc shl 8) or (byte.toInt() and 0xff)
            }
        }

        private fun Int.toAddressString(): String {
            return listOf(
                (this ushr 24) and 0xff,
                (this ushr 16) and 0xff,
                (this ushr 8) and 0xff,
                this and 0xff,
            ).joinToString(".")
        }
    }

    companion object {
        private const val PREFS_NAME = "cyvotec"
        private const val PREF_ALERT_MODE = "alert_mode"
        private const val PREF_LAST_HOST = "last_host"
        private const val PREF_SHUTDOWN_MODE = "shutdown_mode"
        private const val PREF_SHUTDOWN_SECONDS = "shutdown_seconds"
        private const val ALERT_MODE_POPUP = "popup"
        private const val ALERT_MODE_SOUND = "sound"
        private const val ACTION_MODE_SHOUT = "shout"
        private const val ACTION_MODE_SHUTDOWN = "shutdown"
        private const val LISTENER_PORT = 11111
        private const val PROBE_TIMEOUT_MS = 400
        private const val DISCOVERY_TIMEOUT_MS = 350
        private const val DISCOVERY_WAIT_MS = 1500L
        private const val DISCOVERY_REQUEST = "CYVOTEC_DISCOVER"
        private const val GLOBAL_BROADCAST = "255.255.255.255"
        private const val DEFAULT_SHUTDOWN_SECONDS = 120
    }
}
