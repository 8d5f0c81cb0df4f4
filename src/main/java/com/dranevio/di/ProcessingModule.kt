package com.dranevio.di

import com.dranevio.presentation.screens.imageprocessing.ImageProcessingFragmentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val processingModule = module {
    viewModel { ImageProcessingFragmentViewModel(get(), get(), get(), get(), get(), get()) }
}
