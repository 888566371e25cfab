/*
 * Stand-in for the app's native voice privacy library (libjnivp). The voice privacy work is done
 * in Java by com.milalia.eptt.vplib.JniVoicePrivacy with the JDK's crypto, so nothing native is
 * left: this library only lets the app's System.loadLibrary("jnivp") succeed.
 */
