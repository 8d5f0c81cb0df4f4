package com.dranevio.di

import com.dranevio.presentation.screens.feedback.FeedbackFragmentViewModel
import com.dranevio.presentation.screens.share.ShareFragmentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val shareModule = module {
    viewModel { ShareFragmentViewModel(get(), get(), get()) }
    viewModel { FeedbackFragmentViewModel(get()) }
}
