/*
 * Exposes the audio path state of an AudioPathController to the UI as LiveData and writes a new
 * active path order back into that controller. On construction the view model adds itself once to
 * the controller's listeners and then asks the controller for the ACTIVE paths. The controller's
 * callbacks land in onPathsChanged and onApplyStateChanged, which post to activePaths,
 * availablePaths and mutedState. getIconResId and getActivePath read the controller's own
 * activePaths list directly, not the LiveData. onCleared removes the listener, so the controller
 * stops calling back into a cleared view model.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.audio.path.AudioDeviceItem;
import app.audio.path.AudioPathController;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.android.domain.audiopath.AudioPathList;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * I hold data about the status of the audio paths and broadcasts events related to it so the UI
 * can react.
 */
public final class AudioPathViewModel extends ViewModel implements AudioPathController.Listener {

    /**
     * Filled only by onPathsChanged, so it holds no value until the first callback arrives.
     */
    public final MutableLiveData<ArrayList<AudioDeviceItem>> activePaths;
    public final MutableLiveData<ArrayList<AudioDeviceItem>> availablePaths;
    /**
     * Holds the last applyingAudioSettingsChanges flag reported through onApplyStateChanged.
     */
    public final MutableLiveData<Boolean> mutedState;
    public final AudioPathController audioPathUseCase;

    /**
     * Constructs a new instance of this class.
     *
     * @param audioPathUseCase for interacting with the current audio paths
     */
    public AudioPathViewModel(AudioPathController audioPathUseCase) {
        super();
        Intrinsics.checkNotNullParameter(audioPathUseCase, "audioPathUseCase");

        this.audioPathUseCase = audioPathUseCase;
        activePaths = new MutableLiveData<>();
        availablePaths = new MutableLiveData<>();
        mutedState = new MutableLiveData<>();

        Debugger.i("APVM", "init " + this.hashCode());
        Intrinsics.checkNotNullParameter(this, "listener");
        // The contains check keeps duplicates out of the listener list, so this view model
        // receives each controller event once.
        if (!audioPathUseCase.listeners.contains(this)) {
            audioPathUseCase.listeners.add(this);
        }
        AudioPathList.Type type = AudioPathList.Type.ACTIVE;
        Intrinsics.checkNotNullParameter(type, "type");
        // Asks the controller for the ACTIVE path list; the view model is already registered as a
        // listener at this point.
        audioPathUseCase.getPathsFor(type);
    }

    /**
     * Gets the iconResId of the active path.
     *
     * @return the icon resourceId
     */
    public final int getIconResId() {
        AudioDeviceItem path = getActivePath();
        // Falls back to the no-path-selected icon when there is no active path, or when
        // showPathIconsByType has no entry for the device's outputType.
        int iconResId = R.drawable.ic_audiowidget_show_no_path_selected;
        if (path != null) {
            int outputType = path.audioDevice.outputType;
            Integer icon = AudioDeviceItem.showPathIconsByType.get(outputType);
            if (icon == null) {
                icon = R.drawable.ic_audiowidget_show_no_path_selected;
            }
            if (icon != null) {
                iconResId = icon;
            }
        }
        return iconResId;
    }

    /**
     * Gets the active path that is available and in use, or null if there is none.
     */
    public final AudioDeviceItem getActivePath() {
        final AudioPathController audioPathUseCase = this.audioPathUseCase;
        Objects.requireNonNull(audioPathUseCase);
        try {
            // Returns the first item, in controller order, whose device is both available and
            // inUse; an item with only one of the two flags is skipped.
            for (AudioDeviceItem audioDeviceItem : audioPathUseCase.activePaths.paths) {
                final AudioDevice audioDevice = audioDeviceItem.audioDevice;
                if (audioDevice.available && audioDevice.inUse) {
                    return audioDeviceItem;
                }
            }
            // The exception is caught just below, so an empty list or a list with no match yields
            // null instead of propagating.
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Update the displayed setActivePaths.
     */
    public final void setActivePaths(ArrayList<AudioDeviceItem> activePaths) {
        Intrinsics.checkNotNullParameter(activePaths, "activePaths");

        final AudioPathController audioPathUseCase = this.audioPathUseCase;
        Objects.requireNonNull(audioPathUseCase);
        Intrinsics.checkNotNullParameter(activePaths, "activePaths");

        // Both lists are emptied before refilling, so the controller's active list ends up holding
        // exactly the given items and its available list is left empty.
        audioPathUseCase.orderCounter = 0;
        audioPathUseCase.activePaths.paths.clear();
        audioPathUseCase.availablePaths.paths.clear();

        audioPathUseCase.activePaths.paths.addAll(activePaths);
        int index = 0;
        // Renumbers orderId by position; for three items the ids become 0, 1 and 2, whatever ids
        // they carried before.
        for (Object item : audioPathUseCase.activePaths.paths) {
            int itemIndex = index;
            index += 1;
            // This branch is reached only if the int counter wraps past Integer.MAX_VALUE.
            if (itemIndex < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            ((AudioDeviceItem) item).orderId = itemIndex;
        }
        audioPathUseCase.applyPreferredDevices(true);
    }

    @Override
    public void onPathsChanged(AudioPathList activePaths, AudioPathList availablePaths) {
        Intrinsics.checkNotNullParameter(activePaths, "activePaths");
        Intrinsics.checkNotNullParameter(availablePaths, "availablePaths");

        // postValue may be called from any thread and delivers on the main thread; if several
        // posts happen before delivery, only the last reaches observers. The controller's lists
        // are passed by reference, not copied.
        this.activePaths.postValue(activePaths.paths);
        this.availablePaths.postValue(availablePaths.paths);
    }

    @Override
    public void onApplyStateChanged(boolean applyingAudioSettingsChanges) {
        mutedState.postValue(applyingAudioSettingsChanges);
    }

    @Override
    protected void onCleared() {
        // Unregisters so the controller no longer holds or calls this view model once it is
        // cleared.
        audioPathUseCase.listeners.remove(this);
        super.onCleared();
    }
}
