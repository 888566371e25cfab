/*
 * Uses reflection to check whether a Sonim PTT manager class is present, can be built from a
 * Context and declares setPttPackageName. Only then does it hand out a single, lazily built
 * SonimEndKey. The check runs once, in the constructor.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;
import android.util.Log;

import app.call.event.LogObserver;
import app.ptt.util.LogUtil;

import java.lang.reflect.Constructor;

public class SonimApiFactory {
	public static final String PTTLibClass = "com.sonim.pttapi.PTTManager";

	private Context context;
	private SonimEndKey sonimEndKey;

	private boolean sonimEndKeySupported;

	public SonimApiFactory(Context context) {
		initReflection(context);
	}

	private void initReflection(Context context) {
		this.context = context;
        Object obj = null;
        Class<?> pttMgrClassRef = null;
		// Any failure here, such as the class being absent, having no public Context constructor,
		// or its constructor throwing, leaves obj null. The method probe below is then skipped and
		// support stays false.
		try {
			pttMgrClassRef = Class.forName(PTTLibClass);
			Constructor<?> pttMgrConstructorRef = pttMgrClassRef.getConstructor(Context.class);
			obj = pttMgrConstructorRef.newInstance(context);
		}
		catch(Exception e){
			Log.w(LogObserver.TAG, "SAF Fail initReflection PTTLibClass "+e);
			LogUtil.logWithBoolean(new StringBuilder("SAF sonimEndKeySupported="), sonimEndKeySupported, LogObserver.TAG);
		}

		// Check if the PTT manager supports the sonim end key
		if (pttMgrClassRef != null && obj != null) {
			// getDeclaredMethod only sees methods declared on this class itself, not inherited
			// ones. A NoSuchMethodException lands in the catch and leaves the flag false.
			try {
				// See if setPttPackageName exists
				pttMgrClassRef.getDeclaredMethod("setPttPackageName", String.class);
				
				// it exists, so we assume sonim end key support
				sonimEndKeySupported = true;
			} 
			catch (Exception e) {
				// method does not exist
			}
		}
		
		Log.i(LogObserver.TAG, "SAF sonimEndKeySupported=" + sonimEndKeySupported);
		LogUtil.logWithBoolean(new StringBuilder("SAF sonimEndKeySupported="), sonimEndKeySupported, LogObserver.TAG);
	}

	public SonimEndKey getSonimEndKey(String calleeId) {
		if (sonimEndKeySupported ) {
			// The first calleeId wins: later calls return the cached instance whatever their
			// argument. When support is false, this returns null.
			if (sonimEndKey == null) {
				sonimEndKey = new SonimEndKey(context, calleeId);
			}
		}
		return sonimEndKey;
	}

	public boolean isSonimEndKeySupported() {
		return sonimEndKeySupported;
	}
}
