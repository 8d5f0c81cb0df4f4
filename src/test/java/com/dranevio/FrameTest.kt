package com.dranevio

import android.net.Uri
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragmentArgs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FrameTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = startStubServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun appStartsOnChooseImageScreen() {
        val (scenario, activity) = launchApp()
        scenario.use {
            assertEquals(R.id.chooseImageFragment, activity.currentDestination())
            assertTrue(activity.findViewById<TextView>(R.id.gallery_btn)!!.isShown)
        }
    }

    @Test
    fun pickingOneImageOpensProcessingScreenWithIt() {
        val image = writeTestPng("frame_pick.png")
        val (scenario, activity) = launchApp()
        scenario.use {
            activity.findViewById<TextView>(R.id.gallery_btn)!!.performClick()
            activity.answerPicker(image)
            idleUntil("processing screen") { activity.currentDestination() == R.id.imageProcessingFragment }
            val entry = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                .navController.currentBackStackEntry!!
            val args = ImageProcessingFragmentArgs.fromBundle(entry.arguments!!)
            assertArrayEquals(arrayOf<Uri>(image), args.image)
            assertEquals("gallery", args.imageSource)
        }
    }
}
