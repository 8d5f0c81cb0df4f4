package com.dranevio

import android.net.Uri
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragmentArgs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FrameTest : WithStubServer() {
    @Test
    fun appStartsOnChooseImageScreen() {
        withApp { activity ->
            assertEquals(R.id.chooseImageFragment, activity.currentDestination())
            assertTrue(activity.findViewById<TextView>(R.id.gallery_btn)!!.isShown)
        }
    }

    @Test
    fun pickingOneImageOpensProcessingScreenWithIt() {
        val image = writeTestPng("frame_pick.png")
        withApp { activity ->
            activity.pick(image)
            val args = ImageProcessingFragmentArgs.fromBundle(activity.args())
            assertArrayEquals(arrayOf<Uri>(image), args.image)
            assertEquals("gallery", args.imageSource)
        }
    }
}
