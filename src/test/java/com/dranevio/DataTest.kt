package com.dranevio

import android.graphics.Bitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranevio.data.local.models.BackgroundPreviewModel
import com.dranevio.data.prefs.ProcessingImagePosition
import com.dranevio.domain.prefs.PreferencesRepo
import com.dranevio.domain.providers.ImageProvider
import com.dranevio.domain.repos.BackgroundPreviewsRepo
import com.dranevio.domain.repos.CustomBackgroundRepo
import com.dranevio.domain.repos.FeedbackRepo
import com.dranevio.domain.repos.ImageProcessRepo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import java.awt.image.BufferedImage
import java.io.File

@RunWith(AndroidJUnit4::class)
class DataTest : WithStubServer() {
    @After
    fun clearApiUrl() {
        System.clearProperty("dranevio.api.url")
    }

    @Test
    fun feedbackWithoutImageReachesTheServer() = runBlocking {
        val result = koin<FeedbackRepo>().sendFeedback(4, "user@example.com", "Nice = app", false)
        assertTrue(result.isSuccess)
        val line = feedbackLog.readText()
        assertTrue(line, line.contains("feedbackReviewNum=4 bgRemoved=0 email=\"user@example.com\" message=\"Nice = app\""))
        assertFalse(line.contains("file="))
    }

    @Test
    fun feedbackWithImageAttachesTheCachedOriginal() = runBlocking {
        val original = koin<ImageProvider>().cacheOriginalImage(writeTestPng("picked.png"), 0)
        val result = koin<FeedbackRepo>().sendFeedback(5, "a@b.c", "with image", true)
        assertTrue(result.isSuccess)
        val line = feedbackLog.readText()
        assertTrue(line, line.contains("feedbackReviewNum=5"))
        assertTrue(line, line.contains("file=original_0 (${original.length()} bytes)"))
    }

    @Test
    fun feedbackWithMissingOriginalFailsWithoutRequest() = runBlocking {
        assertEquals(null, koin<ImageProvider>().getOriginalCachedImageFile(0))
        val result = koin<FeedbackRepo>().sendFeedback(3, "a@b.c", "no image", true)
        assertTrue(result.isFailure)
        assertFalse(feedbackLog.exists())
    }

    @Test
    fun feedbackFailsWhenTheServerIsDown() = runBlocking {
        val repo = koin<FeedbackRepo>()
        server!!.stop()
        server = null
        assertTrue(repo.sendFeedback(4, "a@b.c", "down", false).isFailure)
    }

    @Test
    fun imageMaskHasTheImageSizeAndNonImagesAre415() = runBlocking {
        val repo = koin<ImageProcessRepo>()
        val image = File(writeTestPng("mask_me.png", 60, 40).path!!)
        val mask = repo.getImageMask(image.path).getOrThrow()
        assertEquals(60, mask.width)
        assertEquals(40, mask.height)

        val text = File(image.parentFile, "notes.txt").apply { writeText("not an image") }
        val error = repo.getImageMask(text.path).exceptionOrNull()
        assertEquals(415, (error as HttpException).code())
    }

    @Test
    fun stubMaskMarksBorderColourAsBackground() {
        val blue = 0xff1e3cc8.toInt()
        val image = BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 30) for (y in 0 until 20) {
            image.setRGB(x, y, if (x in 10..19 && y in 5..14) 0xffdc1414.toInt() else blue)
        }
        image.setRGB(2, 2, 0xff2040d0.toInt()) // close to the border colour
        image.setRGB(25, 15, 0x00ffffff) // transparent
        val mask = StubServer.mask(image)
        assertEquals(0xff000000.toInt(), mask.getRGB(0, 0))
        assertEquals(0xff000000.toInt(), mask.getRGB(2, 2))
        assertEquals(0xff000000.toInt(), mask.getRGB(25, 15))
        assertEquals(0xffffffff.toInt(), mask.getRGB(15, 10))
        assertEquals(0xffffffff.toInt(), mask.getRGB(10, 5))
    }

    @Test
    fun previewsSplitFreeAndPaidAndCustomTileComesFirst() {
        val repo = koin<BackgroundPreviewsRepo>()
        assertEquals(
            listOf("color", "nature", "landscape", "abstract", "woods", "summer", "modern_art", "love", "custom"),
            repo.getBackgroundThemesList().map { it.key }
        )
        val nature = repo.getBackgroundPreviews("nature")
        assertTrue(nature.all { it.path.startsWith("//android_asset/nature/") })
        assertEquals(nature.map { !it.path.contains("/paid_") }, nature.map { it.isFree })
        assertTrue(nature.any { it.isFree } && nature.any { !it.isFree })
        val black = repo.getBackgroundPreviews("color").single { it.path.contains("#00000") }
        assertEquals(48, repo.getPreviewBitmap(black.path)!!.width)
        assertEquals(null, repo.getPreviewBitmap("//android_asset/nature/missing.png"))

        val custom = koin<CustomBackgroundRepo>()
        val first = custom.addCustomBackground(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val second = custom.addCustomBackground(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888))
        assertEquals(
            listOf(
                BackgroundPreviewModel("custom_bg", true),
                BackgroundPreviewModel(first, true),
                BackgroundPreviewModel(second, true)
            ),
            repo.getBackgroundPreviews("custom")
        )
    }

    @Test
    fun positionsAreKeptPerIndexUntilRemoved() {
        val prefs = koin<PreferencesRepo>()
        val position = ProcessingImagePosition(1.5f, 2f, 3f, 45f, 0.5f, -4f, 6f, null)
        assertEquals(null, prefs.getProcessingImagePosition(1))
        prefs.setProcessingImagePosition(position, 1)
        assertEquals(position, prefs.getProcessingImagePosition(1))
        assertEquals(null, prefs.getProcessingImagePosition(0))
        prefs.removeProcessingImagePosition()
        assertEquals(null, prefs.getProcessingImagePosition(1))
    }
}
