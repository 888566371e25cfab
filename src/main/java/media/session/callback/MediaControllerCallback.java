/*
 * Carries media-session controller callbacks across a binder boundary in both directions. Proxy
 * turns each callback into a one-way transaction under a fixed code: it writes the interface
 * token, then for an object argument a 1 or 0 presence flag followed by the object. Stub receives
 * these in onTransact, checks the token and rebuilds the arguments in the same order. It sends
 * codes 2 to 8 to its own methods, which a subclass implements, and codes 1, 9, 11, 12 and 13 to a
 * weakly held MediaControllerCompat.Callback. The codes and parcel layouts on both sides must stay
 * in step, since nothing else ties a proxy call to its handler.
 */
package media.session.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public interface MediaControllerCallback extends IInterface {
    void onExtrasChanged(Bundle bundle) throws RemoteException;
    void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) throws RemoteException;
    void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) throws RemoteException;
    void onQueueChanged(List<MediaSessionCompat.QueueItem> list) throws RemoteException;
    void onQueueTitleChanged(CharSequence charSequence) throws RemoteException;
    void onSessionDestroyed() throws RemoteException;
    void onVolumeInfoChanged(ParcelableVolumeInfo parcelableVolumeInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements MediaControllerCallback {
        /**
         * Every Proxy call ORs this with 1, giving 1, which is IBinder.FLAG_ONEWAY: transact
         * returns without waiting, and no reply parcel is passed.
         */
        public static final int DEFAULT_FLAG;

        static {
            DEFAULT_FLAG = 0;
        }

        /**
         * Held weakly so this binder object does not keep the Callback from being garbage
         * collected; after collection, the codes routed to it return true and do nothing.
         */
        public final WeakReference<MediaControllerCompat.Callback> callback;

        public Stub(MediaControllerCompat.Callback callback) {
            this.callback = new WeakReference<>(callback);
            // Registering under DESCRIPTOR lets asInterface, given this binder in the same
            // process, return this object itself rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Client side over a remote binder; each method obtains a Parcel, fills it and recycles it
         * in finally, even when transact throws.
         */
        public static class Proxy implements MediaControllerCallback {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Code 7; a null bundle is sent as the 0 flag alone, which Stub case 7 reads back as
             * null.
             */
            public void onExtrasChanged(Bundle bundle) throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    if (bundle != null) {
                        p1.writeInt(1);
                        bundle.writeToParcel(p1, 0);
                    } else {
                        p1.writeInt(0);
                    }
                    this.remote.transact(7, p1, null, DEFAULT_FLAG | 1);
                } finally {
                    p1.recycle();
                }
            }

            /**
             * Code 4, using the same flag-then-object layout that Stub case 4 reads back.
             */
            public void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    if (mediaMetadataCompat != null) {
                        p1.writeInt(1);
                        mediaMetadataCompat.writeToParcel(p1, 0);
                    } else {
                        p1.writeInt(0);
                    }
                    if (!this.remote.transact(4, p1, null, DEFAULT_FLAG | 1)) {
                        int flag = Stub.DEFAULT_FLAG;
                    }
                } finally {
                    p1.recycle();
                }
            }

            /**
             * Code 3; the playback state follows a presence flag.
             */
            public void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    if (playbackStateCompat != null) {
                        p1.writeInt(1);
                        playbackStateCompat.writeToParcel(p1, 0);
                    } else {
                        p1.writeInt(0);
                    }
                    if (!this.remote.transact(3, p1, null, DEFAULT_FLAG | 1)) {
                        int flag = Stub.DEFAULT_FLAG;
                    }
                } finally {
                    p1.recycle();
                }
            }

            /**
             * Code 5. writeTypedList writes the element count (-1 for a null list) and then each
             * item, which createTypedArrayList in Stub case 5 reverses, giving null back for -1.
             */
            public void onQueueChanged(List<MediaSessionCompat.QueueItem> list) throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    p1.writeTypedList(list);
                    this.remote.transact(5, p1, null, DEFAULT_FLAG | 1);
                } finally {
                    p1.recycle();
                }
            }

            /**
             * Code 6; TextUtils.writeToParcel keeps the text's spans, and Stub decodes it with
             * CHAR_SEQUENCE_CREATOR.
             */
            public void onQueueTitleChanged(CharSequence charSequence) throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    if (charSequence != null) {
                        p1.writeInt(1);
                        TextUtils.writeToParcel(charSequence, p1, 0);
                    } else {
                        p1.writeInt(0);
                    }
                    this.remote.transact(6, p1, null, DEFAULT_FLAG | 1);
                } finally {
                    p1.recycle();
                }
            }

            /**
             * Code 2 carries no payload beyond the interface token.
             */
            public void onSessionDestroyed() throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    if (!this.remote.transact(2, p1, null, DEFAULT_FLAG | 1)) {
                        int flag = Stub.DEFAULT_FLAG;
                    }
                } finally {
                    p1.recycle();
                }
            }

            /**
             * Code 8: a presence flag, then the volume info.
             */
            public void onVolumeInfoChanged(ParcelableVolumeInfo parcelableVolumeInfo) throws RemoteException {
                Parcel p1 = Parcel.obtain();
                try {
                    p1.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
                    if (parcelableVolumeInfo != null) {
                        p1.writeInt(1);
                        parcelableVolumeInfo.writeToParcel(p1, 0);
                    } else {
                        p1.writeInt(0);
                    }
                    this.remote.transact(8, p1, null, DEFAULT_FLAG | 1);
                } finally {
                    p1.recycle();
                }
            }
        }

        /**
         * Stub is itself the binder, so it returns this; Proxy returns the remote binder instead.
         */
        public IBinder asBinder() {
            return this;
        }


        /**
         * Returns null for null input. If the binder lives in this process and implements the
         * interface, the local object comes back; otherwise a new Proxy is returned that marshals
         * each call.
         */
        public static MediaControllerCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The literal equals DESCRIPTOR, which the constructor registers, so a Stub from this
            // process is found here.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.media.session.IMediaControllerCallback");
            if (queryLocalInterface != null && queryLocalInterface instanceof MediaControllerCallback) {
                return (MediaControllerCallback) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Handles one incoming transaction by code and returns true when handled. Each case first
         * calls enforceInterface, which reads the token and throws SecurityException if it differs
         * from DESCRIPTOR, so the token must be consumed before any argument is read. The reply
         * parcel p2 is written only for the descriptor query, in line with the one-way calls that
         * send no reply.
         */
        @Override
        public boolean onTransact(int i, Parcel p1, Parcel p2, int i2) throws RemoteException {
            // 1598968902 is the interface descriptor query (IBinder.INTERFACE_TRANSACTION)
            if (i != 1598968902) {
                // Each call starts with this null; case 7 reuses it, so a zero presence flag there
                // passes null.
                Bundle extras = null;
                MediaControllerCompat.Callback token;
                int readInt;
                switch (i) {
                    case 1:
                        p1.enforceInterface(DESCRIPTOR);
                        // Case 1 reads an event name first, then an optional bundle behind a
                        // presence flag.
                        String string = p1.readString();
                        if (p1.readInt() != 0) {
                            extras = Bundle.CREATOR.createFromParcel(p1);
                        }
                        // Codes 1, 9, 11, 12 and 13 go straight to the weakly held Callback's
                        // public methods (the library posts them through its handler instead).
                        token = this.callback.get();
                        if (token != null) {
                            token.onSessionEvent(string, extras);
                        }
                        return true;
                    // Codes 2 to 8 call this object's own abstract methods, which a concrete
                    // subclass supplies.
                    case 2:
                        p1.enforceInterface(DESCRIPTOR);
                        onSessionDestroyed();
                        return true;
                    case 3:
                        p1.enforceInterface(DESCRIPTOR);
                        onPlaybackStateChanged(p1.readInt() != 0
                                ? PlaybackStateCompat.CREATOR.createFromParcel(p1) : null);
                        return true;
                    case 4:
                        p1.enforceInterface(DESCRIPTOR);
                        onMetadataChanged(p1.readInt() != 0
                                ? MediaMetadataCompat.CREATOR.createFromParcel(p1) : null);
                        return true;
                    case 5:
                        p1.enforceInterface(DESCRIPTOR);
                        // No presence flag is read here: the list carries its own count, with -1
                        // meaning null.
                        onQueueChanged(p1.createTypedArrayList(MediaSessionCompat.QueueItem.CREATOR));
                        return true;
                    case 6:
                        p1.enforceInterface(DESCRIPTOR);
                        onQueueTitleChanged(p1.readInt() != 0
                                ? TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p1) : null);
                        return true;
                    case 7:
                        p1.enforceInterface(DESCRIPTOR);
                        onExtrasChanged(p1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p1) : extras);
                        return true;
                    case 8:
                        p1.enforceInterface(DESCRIPTOR);
                        onVolumeInfoChanged(p1.readInt() != 0
                                ? ParcelableVolumeInfo.CREATOR.createFromParcel(p1) : null);
                        return true;
                    case 9:
                        p1.enforceInterface(DESCRIPTOR);
                        // Repeat mode arrives as a raw int and is passed through unchanged.
                        readInt = p1.readInt();
                        token = this.callback.get();
                        if (token != null) {
                            token.onRepeatModeChanged(readInt);
                        }
                        return true;
                    case 10:
                        p1.enforceInterface(DESCRIPTOR);
                        // Code 10 has one int argument; it is read, no callback is called, and the
                        // code still counts as handled.
                        p1.readInt();
                        return true;
                    case 11:
                        p1.enforceInterface(DESCRIPTOR);
                        // A boolean travels as an int; any nonzero value means true.
                        boolean bool2 = p1.readInt() != 0;
                        token = this.callback.get();
                        if (token != null) {
                            token.onCaptioningEnabledChanged(bool2);
                        }
                        return true;
                    case 12:
                        p1.enforceInterface(DESCRIPTOR);
                        readInt = p1.readInt();
                        token = this.callback.get();
                        if (token != null) {
                            token.onShuffleModeChanged(readInt);
                        }
                        return true;
                    // Code 13 has no argument beyond the token.
                    case 13:
                        p1.enforceInterface(DESCRIPTOR);
                        token = this.callback.get();
                        if (token != null) {
                            token.onSessionReady();
                        }
                        return true;
                    default:
                        // Other codes go to Binder.onTransact, which returns false for codes it
                        // does not know.
                        return super.onTransact(i, p1, p2, i2);
                }
            }
            // Answers the descriptor query with the interface name; enforceInterface is not called
            // for this code.
            p2.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Interface name used by attachInterface, enforceInterface and the descriptor query; the
         * Proxy writes the same literal as its token, so the two must match exactly.
         */
        private static final String DESCRIPTOR;
        static {
            DESCRIPTOR = "android.support.v4.media.session.IMediaControllerCallback";
        }
    }
}
