package com.dranevio

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dranevio.data.billing.BillingManager
import com.dranevio.data.billing.SubscriptionPlan
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragment
import org.junit.After
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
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
fun startStubServer(dataDir: File = Files.createTempDirectory("stub-data").toFile()): StubServer {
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

/** Launches the app, waits for the choose-image screen, runs the test on the activity, then closes the scenario. */
inline fun withApp(test: (MainActivity) -> Unit) {
    val (scenario, activity) = launchApp()
    scenario.use { test(activity) }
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

/** A test class whose every test runs against a fresh stub server, started before it and stopped after. */
abstract class WithStubServer {
    /** The stub server's data dir (feedback.log lands here). */
    protected lateinit var dataDir: File
    protected val feedbackLog get() = File(dataDir, "feedback.log")
    /** A test may stop it and put another in its place; the one here is stopped after the test. */
    protected var server: StubServer? = null

    @Before
    fun startServer() {
        dataDir = Files.createTempDirectory("stub-data").toFile()
        server = startStubServer(dataDir)
    }

    @After
    fun stopServer() {
        server?.stop()
    }
}

inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

fun setPlan(plan: SubscriptionPlan) {
    koin<BillingManager>().getSubscriptionPlan().value = plan
}

fun MainActivity.navController() =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

/** The NavController's current destination id. */
fun MainActivity.currentDestination(): Int? = navController().currentDestination?.id

/** The arguments of the current back stack entry. */
fun MainActivity.args() = navController().currentBackStackEntry!!.arguments!!

/** The fragment of the current destination. */
fun MainActivity.screen(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

fun MainActivity.processing(): ImageProcessingFragment = screen() as ImageProcessingFragment

fun MainActivity.isShown(id: Int) = findViewById<View>(id)?.isShown == true

fun MainActivity.recycler(id: Int): RecyclerView = findViewById(id)!!

/** Opens the screen's settings menu, picks item index and returns the activity it started. */
fun MainActivity.settingsItem(index: Int): Intent {
    requireViewById<View>(R.id.settings_img_btn).performClick()
    val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
    return shadowOf(this).nextStartedActivity
}

/** From the choose-image screen: one image through the gallery button, several through batch. */
fun MainActivity.pick(vararg uris: Uri) {
    findViewById<View>(if (uris.size == 1) R.id.gallery_btn else R.id.batch_mode_layout)!!.performClick()
    answerPicker(*uris)
    idleUntil("processing screen") { currentDestination() == R.id.imageProcessingFragment }
}

fun MainActivity.waitThemes() =
    idleUntil("themes and previews") { isShown(R.id.themes_list) && recycler(R.id.backgrounds).childCount > 0 }

/** Picks the images and waits for the themes and previews; returns the processing screen's view model. */
fun MainActivity.pickAndWaitThemes(vararg uris: Uri) = run {
    pick(*uris)
    waitThemes()
    processing().viewModel
}

fun MainActivity.waitBlend() = idleUntil("blend") { processing().viewModel.blendedImageProperty.value != null }

fun MainActivity.clickItem(listId: Int, pos: Int) {
    val list = recycler(listId)
    list.scrollToPosition(pos)
    idleUntil("item $pos") { list.findViewHolderForAdapterPosition(pos) != null }
    list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** The first free (type 2) preview shown on the processing screen, if any. */
fun freePreview(processing: ImageProcessingFragment): View? {
    val previews = processing.requireView().requireViewById<RecyclerView>(R.id.backgrounds)
    return (0 until previews.childCount).map { previews.getChildAt(it) }
        .firstOrNull { previews.getChildViewHolder(it).itemViewType == 2 }
}

/** Picks the images, waits for the cut-outs, opens the first theme and waits for its free previews. */
fun pickAndWaitForCutOuts(activity: MainActivity, vararg images: Uri): ImageProcessingFragment {
    activity.pick(*images)
    val processing = activity.processing()
    val root = processing.requireView()
    val themes = root.requireViewById<RecyclerView>(R.id.themes_list)
    idleUntil("cut-outs", 40_000) {
        processing.viewModel.backgroundlessImageProperty.value != null &&
            !root.requireViewById<View>(R.id.processing_bar).isShown && themes.isShown && themes.childCount > 0
    }
    themes.getChildAt(0).performClick()
    idleUntil("previews") { freePreview(processing) != null }
    return processing
}

/** The picture in cell i of a processing grid. */
fun cellPicture(grid: RecyclerView, i: Int) =
    (grid.findViewHolderForAdapterPosition(i)?.itemView?.requireViewById<ImageView>(R.id.image)?.drawable as? BitmapDrawable)?.bitmap

/** From the app's start: pick one image, blend it over the first (free) colour, press share. */
fun openShareScreen(activity: MainActivity) {
    activity.pick(writeTestPng("share_pick.png"))
    activity.waitThemes()
    activity.recycler(R.id.backgrounds).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    activity.waitBlend()
    idleUntil("share button") { activity.isShown(R.id.share_button) }
    activity.requireViewById<View>(R.id.share_button).performClick()
    idleUntil("share screen") { activity.currentDestination() == R.id.shareFragment }
    idleUntil("previews") { activity.requireViewById<View>(R.id.blended_preivew).isShown }
    val shadow = shadowOf(activity)
    while (shadow.nextStartedActivity != null) Unit
}

/** FileProvider keeps its roots in a static cache; Robolectric gives each test a new cache dir. */
internal fun clearFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

/** From the share screen: the feedback button, then waits for the feedback screen. */
fun openFeedback(activity: MainActivity) {
    activity.requireViewById<View>(R.id.feedback_button).performClick()
    idleUntil("feedback screen") { activity.currentDestination() == R.id.feedbackFragment }
}
