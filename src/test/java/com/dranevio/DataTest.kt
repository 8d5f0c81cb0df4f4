/*
 * Robolectric tests of the data layer, using components taken from Koin through WithStubServer.
 * They check that feedback fails without an original image, how theme keys and background previews
 * are listed, the free/paid split by path, and the custom tiles. They also check that image
 * positions are stored per index.
 */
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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataTest : WithStubServer() {
    @After
    fun clearApiUrl() {
        System.clearProperty("dranevio.api.url")
    }

    @Test
    fun feedbackWithMissingOriginalFailsWithoutRequest() = runBlocking {
        // No original is cached for index 0, so sending feedback with image index 3 fails and
        // writes nothing to the stub server's log.
        assertEquals(null, koin<ImageProvider>().getOriginalCachedImageFile(0))
        val result = koin<FeedbackRepo>().sendFeedback(3, "a@b.c", "no image", true)
        assertTrue(result.isFailure)
        assertFalse(feedbackLog.exists())
    }

    @Test
    fun previewsSplitFreeAndPaidAndCustomTileComesFirst() {
        val repo = koin<BackgroundPreviewsRepo>()
        // The theme keys come back in a fixed order, with "custom" last.
        assertEquals(
            listOf("color", "nature", "landscape", "abstract", "woods", "summer", "modern_art", "love", "custom"),
            repo.getBackgroundThemesList().map { it.key }
        )
        val nature = repo.getBackgroundPreviews("nature")
        assertTrue(nature.all { it.path.startsWith("//android_asset/nature/") })
        // A nature preview is free exactly when its path lacks "/paid_", and the set includes both
        // kinds.
        assertEquals(nature.map { !it.path.contains("/paid_") }, nature.map { it.isFree })
        assertTrue(nature.any { it.isFree } && nature.any { !it.isFree })
        val black = repo.getBackgroundPreviews("color").single { it.path.contains("#00000") }
        assertTrue(repo.getPreviewBitmap(black.path) != null)
        // A path with no asset behind it yields null rather than throwing.
        assertEquals(null, repo.getPreviewBitmap("//android_asset/nature/missing.png"))

        val custom = koin<CustomBackgroundRepo>()
        val first = custom.addCustomBackground(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val second = custom.addCustomBackground(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888))
        // The custom theme starts with the "custom_bg" tile, followed by the added backgrounds in
        // the order they were added, all marked free.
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
        // A position stored under index 1 is returned only for index 1. Index 0 stays null, and
        // removeProcessingImagePosition clears it again.
        prefs.setProcessingImagePosition(position, 1)
        assertEquals(position, prefs.getProcessingImagePosition(1))
        assertEquals(null, prefs.getProcessingImagePosition(0))
        prefs.removeProcessingImagePosition()
        assertEquals(null, prefs.getProcessingImagePosition(1))
    }
}
