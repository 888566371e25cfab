package com.milalia.eptt.android.viewmodel

import app.viewmodel.UseCaseViewModel

// Sends the support e-mail through the view model's use case
suspend fun <T : UseCaseViewModel> T.emailSupport(destination: String, logText: String) {
    // Suspends until the use case finishes sending.
    useCase.emailSupport(destination, logText)
}
