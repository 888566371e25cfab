/*
 * Stores each configuration emitted by a LiveData in the create-group fragment's field, so later
 * fragment code reads the latest value; nothing is redrawn here.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.CreateGroupFragment;
import com.milalia.eptt.core.common.Configuration;

public final class CreateGroupConfigObserver<T> implements Observer {
        public final CreateGroupFragment fragment;

        public CreateGroupConfigObserver(CreateGroupFragment createGroupFragment) {
            this.fragment = createGroupFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            // An emission that is not a Configuration fails this cast with a ClassCastException.
            this.fragment.configuration = (Configuration) obj;
        }
    }
