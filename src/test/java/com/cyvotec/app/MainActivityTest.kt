package com.cyvotec.app

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Same preferences file the activity reads, so values committed before launch() are the ones
     * it starts with.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("cyvotec", Context.MODE_PRIVATE)

    /**
     * setup() runs create, start and resume, so the views already show the saved settings when a
     * test looks at them.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launchShowsSavedSettingsWithLayoutAndTheme() {
        // commit() rather than apply() writes before launch() returns. 150 seconds must show as
        // minutes and seconds, "2 min 30 s".
        prefs.edit().putString("alert_mode", "sound").putBoolean("shutdown_mode", true)
            .putInt("shutdown_seconds", 150).commit()

        val activity = launch()

        val primary = TypedValue()
        // Resolving colorPrimary through the activity's theme checks the theme actually applied,
        // not just the colour resource.
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true)
        assertEquals(activity.getColor(R.color.shout_red), primary.data)
        assertTrue(activity.findViewById<SwitchMaterial>(R.id.alertModeSwitch).isChecked)
        assertEquals("The desktop plays a sound with the message", activity.text(R.id.alertModeSummary))
        assertTrue(activity.findViewById<SwitchMaterial>(R.id.shutdownModeSwitch).isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shutdownTimerCard).visibility)
        assertEquals("2 min 30 s", activity.text(R.id.shutdownTimerValue))
        assertEquals("Shut the desktop down in 2 min 30 s", activity.text(R.id.shutdownModeSummary))
    }

    @Test
    fun alertModeSwitchShowsAndSavesTheMode() {
        val activity = launch()
        assertEquals("Popup alert", activity.text(R.id.alertModeSwitch))

        // The switch starts on popup, so the first click gives sound and the second gives popup
        // again; the list follows that click order.
        for ((mode, shown, summary) in listOf(
            Triple("sound", "Sound alert", "The desktop plays a sound with the message"),
            Triple("popup", "Popup alert", "The message pops up on the desktop"),
        )) {
            activity.findViewById<SwitchMaterial>(R.id.alertModeSwitch).performClick()
            assertEquals(mode, prefs.getString("alert_mode", null))
            assertEquals(shown, activity.text(R.id.alertModeSwitch))
            assertEquals(summary, activity.text(R.id.alertModeSummary))
        }
    }

    @Test
    fun actionModeSwitchTurnsTheScreenToShutdownAndBack() {
        val activity = launch()
        val switch = activity.findViewById<SwitchMaterial>(R.id.shutdownModeSwitch)
        val button = activity.findViewById<MaterialButton>(R.id.shoutButton)
        // textSize is in pixels, so the expected sp sizes are scaled by scaledDensity before
        // comparing.
        val density = activity.resources.displayMetrics.scaledDensity

        // switch text, summary, message hint, button word and its size in sp, for shutdown then shout
        for ((shutdown, texts, size) in listOf(
            Triple(true, listOf("Shutdown", "Shut the desktop down in 2 min", "Reason for the shutdown (optional)", "SHUT DOWN"), 32f),
            Triple(false, listOf("Shout", "Send the message to the desktop", "Message", "SHOUT"), 40f),
        )) {
            // Starting from shout mode, the first click turns shutdown on and the second turns it
            // off.
            switch.performClick()
            // The default is the opposite of the expected value, so a missing key fails.
            assertEquals(shutdown, prefs.getBoolean("shutdown_mode", !shutdown))
            assertEquals(texts[0], activity.text(R.id.shutdownModeSwitch))
            assertEquals(texts[1], activity.text(R.id.shutdownModeSummary))
            assertEquals(texts[2], activity.findViewById<TextInputLayout>(R.id.messageInputLayout).hint)
            assertEquals(texts[3], button.text.toString())
            assertEquals(size * density, button.textSize)
            assertEquals(shutdown, activity.findViewById<View>(R.id.shutdownTimerCard).visibility == View.VISIBLE)
            assertEquals(shutdown, activity.findViewById<View>(R.id.alertModeCard).visibility == View.GONE)
        }
    }

    @Test
    fun delaySliderShowsAndSavesTheDelayInItsThreeForms() {
        prefs.edit().putBoolean("shutdown_mode", true).commit()
        val activity = launch()
        val slider = activity.findViewById<Slider>(R.id.shutdownTimerSlider)
        // With no saved seconds the slider starts at 120, shown as "2 min".
        assertEquals("2 min", activity.text(R.id.shutdownTimerValue))

        // 45 shows only seconds, 180 only whole minutes, 150 both parts.
        for ((seconds, shown) in listOf(45 to "45 s", 180 to "3 min", 150 to "2 min 30 s")) {
            slider.value = seconds.toFloat()
            // A default of 0 makes an unsaved value fail.
            assertEquals(seconds, prefs.getInt("shutdown_seconds", 0))
            assertEquals(shown, activity.text(R.id.shutdownTimerValue))
            assertEquals("Shut the desktop down in $shown", activity.text(R.id.shutdownModeSummary))
        }
    }
}
