package com.dranevio

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start under Robolectric, the host here; not part of the test suite (Surefire's name
 * patterns leave it out). It launches MainActivity, starts the stub server from stubs/ on the port
 * of the api_base_url setting, lets it settle and prints the current destination and the texts on
 * screen. Run it with the README's start command.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val port = Uri.parse(activity.getString(R.string.api_base_url)).port
                val server = StubServer(port, File("stub-data")).apply { start() }
                try {
                    repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
                    val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                    val destination = host.navController.currentDestination?.id
                    println("stub server: http://127.0.0.1:${server.port}/")
                    println("current destination: " + destination?.let { activity.resources.getResourceEntryName(it) })
                    printTexts(activity.window.decorView)
                } finally {
                    server.stop()
                }
            }
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("text on screen: " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
