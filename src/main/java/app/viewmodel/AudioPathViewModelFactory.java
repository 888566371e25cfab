/*
 * Builds a new AudioPathViewModel on every get call, taking the AudioPathController from the
 * injected provider each time.
 */
package app.viewmodel;

import app.audio.path.AudioPathController;

import javax.inject.Provider;

public final class AudioPathViewModelFactory implements Provider {
    public final Provider<AudioPathController> audioPathUseCaseProvider;

    public AudioPathViewModelFactory(Provider<AudioPathController> audioPathUseCaseProvider) {
        this.audioPathUseCaseProvider = audioPathUseCaseProvider;
    }

    @Override
    public Object get() {
        return new AudioPathViewModel(
                audioPathUseCaseProvider.get()
        );
    }
}
