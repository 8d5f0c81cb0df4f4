/*
 * Robolectric tests of the feedback screen, each run against the fresh stub server that
 * WithStubServer starts before the test. Each test drives the app from launch through the share
 * screen to the feedback form and presses send. It then checks the outcome in three places: the
 * navigation destination, the latest toast, and the log the stub server writes into its data dir.
 * The failure test stops the server after the share screen is reached but before the feedback
 * screen opens, so only the send itself fails.
 */
package com.dranevio

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class FeedbackTest : WithStubServer() {
    /**
     * Gives an empty string when the server has written no log yet, so assertions treat a missing
     * log as one containing nothing.
     */
    private fun log() = feedbackLog.takeIf { it.exists() }?.readText() ?: ""

    /** From the app's start to the feedback screen; fills it in and presses send. */
    private fun sendFeedback(activity: MainActivity, attach: Boolean) {
        openShareScreen(activity)
        openFeedback(activity)
        // The rating of 4 is what the first test looks for as feedbackReviewNum=4 in the log.
        activity.requireViewById<RatingBar>(R.id.feedback_rating_bar).rating = 4f
        activity.requireViewById<EditText>(R.id.feedback_email).setText("ann@example.com")
        activity.requireViewById<EditText>(R.id.feedback_message).setText("Nice cut-outs")
        // The tests tell the two cases apart by whether "file=" appears in the log.
        activity.requireViewById<CheckBox>(R.id.feedback_attach_image).isChecked = attach
        activity.requireViewById<View>(R.id.feedback_send).performClick()
    }

    @Test
    fun sentFeedbackReachesTheServerAndTheScreenSaysSo() {
        withApp { activity ->
            sendFeedback(activity, attach = false)
            // Getting back to the share screen shows the send has finished, so the toast and the
            // log are only read after this.
            idleUntil("back on share") { activity.currentDestination() == R.id.shareFragment }
            assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast())
            val log = log()
            assertTrue(log, log.contains("feedbackReviewNum=4") && log.contains("ann@example.com"))
            assertTrue(log, log.contains("Nice cut-outs") && !log.contains("file="))
        }
    }

    @Test
    fun attachedFeedbackCarriesTheOriginalImage() {
        withApp { activity ->
            sendFeedback(activity, attach = true)
            idleUntil("back on share") { activity.currentDestination() == R.id.shareFragment }
            val log = log()
            // share_pick.png is the image openShareScreen wrote into the cache dir, so its length
            // is the byte count the server should log for the attached original.
            val size = File(activity.cacheDir, "share_pick.png").length()
            assertTrue(log, log.contains("file=") && log.contains("($size bytes)"))
        }
    }

    @Test
    fun serverDownSaysFailedAndKeepsTheText() {
        withApp { activity ->
            openShareScreen(activity)
            // Stopping the server here leaves the earlier steps working and makes only the
            // feedback request fail.
            server!!.stop()
            openFeedback(activity)
            activity.requireViewById<EditText>(R.id.feedback_message).setText("Nice cut-outs")
            activity.requireViewById<View>(R.id.feedback_send).performClick()
            // feedback_status becoming visible marks that the failure has been handled.
            idleUntil("failure shown") { activity.requireViewById<View>(R.id.feedback_status).isShown }
            // The app stays on the feedback screen and keeps the typed message, so the user can
            // send again.
            assertEquals(R.id.feedbackFragment, activity.currentDestination())
            assertEquals("Nice cut-outs", activity.requireViewById<EditText>(R.id.feedback_message).text.toString())
            assertEquals(activity.getString(R.string.feedback_failed), ShadowToast.getTextOfLatestToast())
        }
    }
}
