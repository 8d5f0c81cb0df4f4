package com.dranevio

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/** Idles the main looper until cond holds; fails after timeoutMs. */
fun idleUntil(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Starts the stub server in-process on a free port and points the app's API at it. Stop it in @After. */
fun startStubServer(): StubServer {
    val dataDir = Files.createTempDirectory("stub-data").toFile()
    val server = StubServer(0, dataDir)
    server.start()
    System.setProperty("dranevio.api.url", "http://127.0.0.1:${server.port}/")
    return server
}

/** A real PNG in the app's cache dir: a red rectangle subject on a plain blue border. */
fun writeTestPng(name: String, w: Int = 60, h: Int = 40): Uri {
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.color = Color(30, 60, 200)
    g.fillRect(0, 0, w, h)
    g.color = Color(220, 20, 20)
    g.fillRect(w / 4, h / 4, w / 2, h / 2)
    g.dispose()
    val context = ApplicationProvider.getApplicationContext<Context>()
    val file = File(context.cacheDir, name)
    ImageIO.write(image, "png", file)
    return Uri.fromFile(file)
}

/** Launches the app and waits until the choose-image screen is shown. */
fun launchApp(): Pair<ActivityScenario<MainActivity>, MainActivity> {
    clearFileProviderRoots()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var activity: MainActivity
    scenario.onActivity { activity = it }
    idleUntil("choose-image screen") { activity.findViewById<android.view.View>(R.id.gallery_btn)?.isShown == true }
    return scenario to activity
}

/** Answers the next started activity-for-result (the gallery picker) with the uris, RESULT_OK, then idles. */
fun MainActivity.answerPicker(vararg uris: Uri) {
    val shadow = shadowOf(this)
    val request = shadow.nextStartedActivityForResult
        ?: throw IllegalStateException("no activity was started for a result")
    val data = Intent()
    if (uris.size == 1) {
        data.data = uris[0]
    } else {
        val clip = ClipData.newRawUri("images", uris[0])
        for (i in 1 until uris.size) clip.addItem(ClipData.Item(uris[i]))
        data.clipData = clip
    }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The NavController's current destination id. */
fun MainActivity.currentDestination(): Int? =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination?.id

/** FileProvider keeps its roots in a static cache; Robolectric gives each test a new cache dir. */
internal fun clearFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
