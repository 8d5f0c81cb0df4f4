/*
 * Wires the data layer into Koin: one OkHttp client, one Retrofit built on it, the two API
 * interfaces created from that Retrofit, and the repositories and providers built over them and
 * the application context. Every definition is single, so each is created on first request and
 * then shared.
 */
package com.dranevio.di

import com.dranevio.R
import com.dranevio.data.local.repos.BackgroundPreviewsRepoImpl
import com.dranevio.data.local.repos.CustomBackgroundRepoImpl
import com.dranevio.data.network.apis.FeedbackApi
import com.dranevio.data.network.apis.ImageProcessApi
import com.dranevio.data.network.repos.FeedbackRepoImpl
import com.dranevio.data.network.repos.ImageProcessRepoImpl
import com.dranevio.data.prefs.PreferencesRepoImpl
import com.dranevio.data.providers.ImageProviderImpl
import com.dranevio.domain.prefs.PreferencesRepo
import com.dranevio.domain.providers.ImageProvider
import com.dranevio.domain.repos.BackgroundPreviewsRepo
import com.dranevio.domain.repos.CustomBackgroundRepo
import com.dranevio.domain.repos.FeedbackRepo
import com.dranevio.domain.repos.ImageProcessRepo
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The base URL is the system property "dranevio.api.url" when set (tests point it at their stub
 * server), else the api_base_url setting.
 */
val dataModule = module {
    // Default client; Retrofit receives this same instance through get().
    single { OkHttpClient.Builder().build() }
    single {
        // Retrofit's baseUrl throws IllegalArgumentException when a URL with a path does not end
        // in '/', so either source must keep the trailing slash.
        Retrofit.Builder()
            .baseUrl(System.getProperty("dranevio.api.url") ?: androidContext().getString(R.string.api_base_url))
            .client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    single { get<Retrofit>().create(ImageProcessApi::class.java) }
    single { get<Retrofit>().create(FeedbackApi::class.java) }
    single<ImageProcessRepo> { ImageProcessRepoImpl(get()) }
    // Both arguments are resolved from this graph by the parameter types of FeedbackRepoImpl.
    single<FeedbackRepo> { FeedbackRepoImpl(get(), get()) }
    single<ImageProvider> { ImageProviderImpl(androidContext()) }
    single<PreferencesRepo> { PreferencesRepoImpl(androidContext()) }
    single<CustomBackgroundRepo> { CustomBackgroundRepoImpl(androidContext()) }
    single<BackgroundPreviewsRepo> { BackgroundPreviewsRepoImpl(androidContext(), get()) }
}
