package com.milalia.eptt.android.common.sonim;

import android.content.Context;

import app.core.api.AppLog;

import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Hands this app's package and class names to the Sonim PTT library, which is looked up
 * through reflection.
 */
public class SonimEndKey {

  public static final String TAG = "SEK";

  private Context context;

  public static final String PTTLibClass = "com.sonim.pttapi.PTTManager";
  private Object PTTManagerClassObj;
  private Class<?> telephone;
  private boolean supported;

  /**
   * Prepare this instance.
   */
  public SonimEndKey(final Context context, final String pttClassName) {
    // Reflection must run first: init() relies on telephone, PTTManagerClassObj and supported
    // being set here.
    initReflection(context);
    init(pttClassName);
  }

  /**
   * Pass the package and class names to the PTT library.
   */
  private void init(final String pttClassName) {
    //Ensure the PTT API is provided with the details it needs from our APK
    setPttPackageName();
    setPttClassName(pttClassName);
  }

  private void initReflection(final Context context) {
    this.context = context;
    try {
      // Any failure here (class absent, no Context constructor, constructor throws, method
      // missing) is logged and leaves supported false, so every later call becomes a no-op.
      telephone = Class.forName(PTTLibClass);

      Constructor<?> constructor = telephone.getConstructor(Context.class);
      PTTManagerClassObj = constructor.newInstance(context);

      // Only the presence of setPttPackageName is checked before the library counts as supported
      telephone.getDeclaredMethod("setPttPackageName", String.class);
      // supported is set only after the instance exists, so the setters never invoke on a null
      // PTTManagerClassObj.
      supported = true;

    } catch (Exception e) {
      AppLog.exception(e);
    }
  }


  /**
   * Set the class name.
   * Passes the given class name to the PTT library.
   */
  private void setPttClassName(final String pttClassName) {
    if(supported) {
      try {
        // Looked up on every call; a missing setPttClassName is only logged, since the supported
        // check covers setPttPackageName alone.
        Method m = telephone.getDeclaredMethod("setPttClassName", String.class);
        m.setAccessible(true);
        m.invoke(PTTManagerClassObj, pttClassName);
        Debugger.i(TAG, "setClassName: " + pttClassName);
      } catch (Exception e) {
        AppLog.exception(e);
      }
    }
  }

  /**
   * Set the package name.
   * Passes this app's package name to the PTT library.
   */
  private void setPttPackageName() {
    if(supported) {
      try {
        Method m = telephone.getDeclaredMethod("setPttPackageName", String.class);
        m.setAccessible(true);
        m.invoke(PTTManagerClassObj, context.getPackageName());
        Debugger.i(TAG, "setPttPackageName: " + context.getPackageName());
      } catch (Exception e) {
        AppLog.exception(e);
      }
    }
  }

  /**
   * Does nothing when the library was not found; reflection failures are logged, not thrown.
   */
  public void setPttCallInProgress(final boolean callInProgress) {
    if(supported) {
      try {
        Method m = telephone.getDeclaredMethod("setPttCallInProgress", boolean.class);
        m.setAccessible(true);
        m.invoke(PTTManagerClassObj, callInProgress);
        Debugger.i(TAG, "setPttCallInProgress: " + callInProgress);
      } catch (Exception e) {
        AppLog.exception(e);
      }
    }
  }
}
