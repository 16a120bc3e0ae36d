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
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("cyvotec", Context.MODE_PRIVATE)

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launchShowsSavedSettingsWithLayoutAndTheme() {
        prefs.edit().putString("alert_mode", "sound").putBoolean("shutdown_mode", true)
            .putInt("shutdown_seconds", 150).commit()

        val activity = launch()

        val primary = TypedValue()
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true)
        assertEquals(activity.getColor(R.color.shout_red), primary.data)
        assertTrue(activity.findViewById<SwitchMaterial>(R.id.alertModeSwitch).isChecked)
        assertEquals("Sound alert", activity.text(R.id.alertModeSwitch))
        assertEquals("The desktop plays a sound with the message", activity.text(R.id.alertModeSummary))
        assertTrue(activity.findViewById<SwitchMaterial>(R.id.shutdownModeSwitch).isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shutdownTimerCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.alertModeCard).visibility)
        assertEquals(150f, activity.findViewById<Slider>(R.id.shutdownTimerSlider).value)
        assertEquals("2 min 30 s", activity.text(R.id.shutdownTimerValue))
        assertEquals("Shut the desktop down in 2 min 30 s", activity.text(R.id.shutdownModeSummary))
    }

    @Test
    fun alertModeSwitchShowsAndSavesTheMode() {
        val activity = launch()
        val switch = activity.findViewById<SwitchMaterial>(R.id.alertModeSwitch)
        assertEquals("Popup alert", activity.text(R.id.alertModeSwitch))

        switch.performClick()
        assertEquals("sound", prefs.getString("alert_mode", null))
        assertEquals("Sound alert", activity.text(R.id.alertModeSwitch))
        assertEquals("The desktop plays a sound with the message", activity.text(R.id.alertModeSummary))

        switch.performClick()
        assertEquals("popup", prefs.getString("alert_mode", null))
        assertEquals("Popup alert", activity.text(R.id.alertModeSwitch))
        assertEquals("The message pops up on the desktop", activity.text(R.id.alertModeSummary))
    }

    @Test
    fun actionModeSwitchTurnsTheScreenToShutdownAndBack() {
        val activity = launch()
        val switch = activity.findViewById<SwitchMaterial>(R.id.shutdownModeSwitch)
        val button = activity.findViewById<MaterialButton>(R.id.shoutButton)
        val density = activity.resources.displayMetrics.scaledDensity

        switch.performClick()
        assertTrue(prefs.getBoolean("shutdown_mode", false))
        assertEquals("Shutdown", activity.text(R.id.shutdownModeSwitch))
        assertEquals("Shut the desktop down in 2 min", activity.text(R.id.shutdownModeSummary))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shutdownTimerCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.alertModeCard).visibility)
        assertEquals("Reason for the shutdown (optional)", activity.findViewById<TextInputLayout>(R.id.messageInputLayout).hint)
        assertEquals("SHUT DOWN", button.text.toString())
        assertEquals(32f * density, button.textSize)

        switch.performClick()
        assertEquals(false, prefs.getBoolean("shutdown_mode", true))
        assertEquals("Shout", activity.text(R.id.shutdownModeSwitch))
        assertEquals("Send the message to the desktop", activity.text(R.id.shutdownModeSummary))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.shutdownTimerCard).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alertModeCard).visibility)
        assertEquals("Message", activity.findViewById<TextInputLayout>(R.id.messageInputLayout).hint)
        assertEquals("SHOUT", button.text.toString())
        assertEquals(40f * density, button.textSize)
    }

    @Test
    fun delaySliderShowsAndSavesTheDelayInItsThreeForms() {
        prefs.edit().putBoolean("shutdown_mode", true).commit()
        val activity = launch()
        val slider = activity.findViewById<Slider>(R.id.shutdownTimerSlider)
        assertEquals("2 min", activity.text(R.id.shutdownTimerValue))

        for ((seconds, shown) in listOf(45 to "45 s", 180 to "3 min", 150 to "2 min 30 s")) {
            slider.value = seconds.toFloat()
            assertEquals(seconds, prefs.getInt("shutdown_seconds", 0))
            assertEquals(shown, activity.text(R.id.shutdownTimerValue))
            assertEquals("Shut the desktop down in $shown", activity.text(R.id.shutdownModeSummary))
        }
    }
}
