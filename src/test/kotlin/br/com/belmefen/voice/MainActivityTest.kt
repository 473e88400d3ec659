package br.com.belmefen.voice

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun freshInstallOpensOnLoginScreenAndAsksForPermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialerContainer).visibility)
        assertEquals("Faça login.", activity.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals("https://api.example", activity.findViewById<EditText>(R.id.baseUrlInput).text.toString())
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }
}
