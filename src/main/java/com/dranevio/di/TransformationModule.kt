package com.dranevio.di

import com.dranevio.presentation.screens.background_transformation.BackgroundTransformationFragmentViewModel
import com.dranevio.presentation.screens.crop.CropImageFragmentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val transformationModule = module {
    viewModel { BackgroundTransformationFragmentViewModel(get(), get(), get(), get()) }
    viewModel { CropImageFragmentViewModel(get(), get()) }
}
