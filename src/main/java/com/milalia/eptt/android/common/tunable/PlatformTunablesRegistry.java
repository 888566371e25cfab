/*
 * Chooses which PlatformTunables subclass fits the running device by matching build properties
 * against registered signature strings. A lazily created singleton fills a FuzzyHashMap with the
 * built-in device classes in its constructor, and callers may add more through register.
 * detectOsVersion can set a version override from the build fingerprint before createForDevice
 * runs. createForDevice then builds lookup keys from manufacturer, model, SDK level and product,
 * tries them from most to least specific, and instantiates the first class found, falling back to
 * plain defaults.
 */
package com.milalia.eptt.android.common.tunable;

import android.os.Build;
import android.util.Log;

import com.milalia.eptt.android.common.tunable.platforms.BluebirdRP350;
import com.milalia.eptt.android.common.tunable.platforms.BoxChipS900A;
import com.milalia.eptt.android.common.tunable.platforms.Cat;
import com.milalia.eptt.android.common.tunable.platforms.CatS42;
import com.milalia.eptt.android.common.tunable.platforms.CatS48C;
import com.milalia.eptt.android.common.tunable.platforms.FuzzyHashMap;
import com.milalia.eptt.android.common.tunable.platforms.GooglePixel4a;
import com.milalia.eptt.android.common.tunable.platforms.HyteraPNC370;
import com.milalia.eptt.android.common.tunable.platforms.ImpulseWireless;
import com.milalia.eptt.android.common.tunable.platforms.InricoT320;
import com.milalia.eptt.android.common.tunable.platforms.InricoTm7;
import com.milalia.eptt.android.common.tunable.platforms.KenwoodXP5S;
import com.milalia.eptt.android.common.tunable.platforms.KenwoodXP8;
import com.milalia.eptt.android.common.tunable.platforms.Kyocera;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForcePro2;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForcePro3;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForceXD;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraXVExtreme;
import com.milalia.eptt.android.common.tunable.platforms.Motorola;
import com.milalia.eptt.android.common.tunable.platforms.MotorolaLex10;
import com.milalia.eptt.android.common.tunable.platforms.MotorolaNexus6;
import com.milalia.eptt.android.common.tunable.platforms.Panasonic;
import com.milalia.eptt.android.common.tunable.platforms.Ruggear;
import com.milalia.eptt.android.common.tunable.platforms.RuggearRG720;
import com.milalia.eptt.android.common.tunable.platforms.Samsung;
import com.milalia.eptt.android.common.tunable.platforms.SamsungNote5;
import com.milalia.eptt.android.common.tunable.platforms.SamsungTabE;
import com.milalia.eptt.android.common.tunable.platforms.SamsungXCoverFieldPro;
import com.milalia.eptt.android.common.tunable.platforms.SamsungXCoverPro;
import com.milalia.eptt.android.common.tunable.platforms.SiyataUR7;
import com.milalia.eptt.android.common.tunable.platforms.SonimRS60;
import com.milalia.eptt.android.common.tunable.platforms.SonimRS80;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP3;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP8;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod4G;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN50A;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN58;
import com.milalia.eptt.android.common.tunable.platforms.TalkpodN59;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;
import com.milalia.eptt.android.common.tunable.platforms.Telo580;
import com.milalia.eptt.android.common.tunable.platforms.Telo580P;
import com.milalia.eptt.android.common.tunable.platforms.TeloM5;
import com.milalia.eptt.android.common.tunable.platforms.ThalesLink;
import com.milalia.eptt.android.common.tunable.platforms.Zebra;
import com.milalia.eptt.android.common.tunable.platforms.ZebraNoEncryption;
import com.milalia.eptt.android.common.tunable.platforms.ZebraSpecial;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Detects the platform the application is running on and selects the proper set
 * of tunables to use.
 */
public class PlatformTunablesRegistry {
	/**
	 * Created on first use by register or createForDevice, so the built-in entries are always
	 * added before any external one.
	 */
	private static PlatformTunablesRegistry instance;
	/**
	 * A negative value means no override; it is passed to the versioned lookup and also stops
	 * detectOsVersion from parsing again.
	 */
	private static long osVersionOverride = -1;
	/**
	 * Maps signature strings to PlatformTunables classes, each entry stored with a version.
	 */
	private FuzzyHashMap signatureMap = new FuzzyHashMap();

	/**
	 * Every built-in class is registered with version -1 from PlatformTunables.getVersion(), so
	 * only externally registered entries can carry another version.
	 */
	private PlatformTunablesRegistry() {
		registerAll(SonimXP3.getSignature(), SonimXP3.class, PlatformTunables.getVersion());
		registerAll(SonimXP5S.getSignature(), SonimXP5S.class, PlatformTunables.getVersion());
		registerAll(SonimXP8.getSignature(), SonimXP8.class, PlatformTunables.getVersion());
		registerAll(KenwoodXP8.getSignature(), KenwoodXP8.class, PlatformTunables.getVersion());
		registerAll(KenwoodXP5S.getSignature(), KenwoodXP5S.class, PlatformTunables.getVersion());
		registerAll(SonimRS60.getSignature(), SonimRS60.class, PlatformTunables.getVersion());
		registerAll(SonimRS80.getSignature(), SonimRS80.class, PlatformTunables.getVersion());
		registerAll(Kyocera.getSignature(), Kyocera.class, PlatformTunables.getVersion());
		registerAll(KyoceraDuraForcePro2.getSignature(), KyoceraDuraForcePro2.class, PlatformTunables.getVersion());
		registerAll(KyoceraDuraForcePro3.getSignature(), KyoceraDuraForcePro3.class, PlatformTunables.getVersion());
		registerAll(KyoceraDuraXVExtreme.getSignature(), KyoceraDuraXVExtreme.class, PlatformTunables.getVersion());
		registerAll(KyoceraDuraForceXD.getSignature(), KyoceraDuraForceXD.class, PlatformTunables.getVersion());
		registerAll(Samsung.getSignature(), Samsung.class, PlatformTunables.getVersion());
		registerAll(SamsungNote5.getSignature(), SamsungNote5.class, PlatformTunables.getVersion());
		registerAll(SamsungTabE.getSignature(), SamsungTabE.class, PlatformTunables.getVersion());
		registerAll(SamsungXCoverFieldPro.getSignature(), SamsungXCoverFieldPro.class, PlatformTunables.getVersion());
		registerAll(SamsungXCoverPro.getSignature(), SamsungXCoverPro.class, PlatformTunables.getVersion());
		registerAll(Zebra.getSignature(), Zebra.class, PlatformTunables.getVersion());
		registerAll(ZebraNoEncryption.getSignature(), ZebraNoEncryption.class, PlatformTunables.getVersion());
		registerAll(ZebraSpecial.getSignature(), ZebraSpecial.class, PlatformTunables.getVersion());
		registerAll(Telo390.getSignature(), Telo390.class, PlatformTunables.getVersion());
		registerAll(Telo580.getSignature(), Telo580.class, PlatformTunables.getVersion());
		registerAll(Telo580P.getSignature(), Telo580P.class, PlatformTunables.getVersion());
		registerAll(TeloM5.getSignature(), TeloM5.class, PlatformTunables.getVersion());
		registerAll(TalkpodN50.getSignature(), TalkpodN50.class, PlatformTunables.getVersion());
		registerAll(TalkpodN58.getSignature(), TalkpodN58.class, PlatformTunables.getVersion());
		registerAll(TalkpodN59.getSignature(), TalkpodN59.class, PlatformTunables.getVersion());
		registerAll(Talkpod4G.getSignature(), Talkpod4G.class, PlatformTunables.getVersion());
		registerAll(TalkpodN50A.getSignature(), TalkpodN50A.class, PlatformTunables.getVersion());
		registerAll(InricoT320.getSignature(), InricoT320.class, PlatformTunables.getVersion());
		registerAll(InricoTm7.getSignature(), InricoTm7.class, PlatformTunables.getVersion());
		registerAll(BluebirdRP350.getSignature(), BluebirdRP350.class, PlatformTunables.getVersion());
		registerAll(HyteraPNC370.getSignature(), HyteraPNC370.class, PlatformTunables.getVersion());
		registerAll(ImpulseWireless.getSignature(), ImpulseWireless.class, PlatformTunables.getVersion());
		registerAll(BoxChipS900A.getSignature(), BoxChipS900A.class, PlatformTunables.getVersion());
		registerAll(Cat.getSignature(), Cat.class, PlatformTunables.getVersion());
		registerAll(CatS42.getSignature(), CatS42.class, PlatformTunables.getVersion());
		registerAll(CatS48C.getSignature(), CatS48C.class, PlatformTunables.getVersion());
		registerAll(ThalesLink.getSignature(), ThalesLink.class, PlatformTunables.getVersion());
		registerAll(Motorola.getSignature(), Motorola.class, PlatformTunables.getVersion());
		registerAll(MotorolaNexus6.getSignature(), MotorolaNexus6.class, PlatformTunables.getVersion());
		registerAll(MotorolaLex10.getSignature(), MotorolaLex10.class, PlatformTunables.getVersion());
		registerAll(Panasonic.getSignature(), Panasonic.class, PlatformTunables.getVersion());
		registerAll(Ruggear.getSignature(), Ruggear.class, PlatformTunables.getVersion());
		registerAll(RuggearRG720.getSignature(), RuggearRG720.class, PlatformTunables.getVersion());
		registerAll(SiyataUR7.getSignature(), SiyataUR7.class, PlatformTunables.getVersion());
		registerAll(GooglePixel4a.getSignature(), GooglePixel4a.class, PlatformTunables.getVersion());
	}

	/**
	 * Adds one signature with version -1, creating the registry and its built-in entries first if
	 * needed.
	 */
	public static void register(String signature, Class extClass) {
		if (instance == null) {
			instance = new PlatformTunablesRegistry();
		}

		instance.signatureMap.add(signature, extClass, -1);
	}

	/**
	 * Same as the two-argument form but stores the given version, which getWithVersion can compare
	 * with the OS version override.
	 */
	public static void register(String signature, Class extClass, long version) {
		if (instance == null) {
			instance = new PlatformTunablesRegistry();
		}

		instance.signatureMap.add(signature, extClass, version);
	}

	/**
	 * Adds each signature in the array as a separate key pointing to the same class.
	 */
	private void registerAll(String[] signatures, Class<?> extClass, long version) {
		for (String signature : signatures) {
			signatureMap.add(signature, extClass, version);
		}
	}

	/**
	 * A value of 0 or more also keeps detectOsVersion from replacing it.
	 */
	public static void setOsVersion(long version) {
		osVersionOverride = version;
	}

	/**
	 * Runs only while no override is set, so a value from setOsVersion or an earlier successful
	 * parse is kept.
	 */
	public static void detectOsVersion() {

		// Detects the OS version of Sonim devices from the build fingerprint

		if (osVersionOverride < 0) {
			// Parsing failures are ignored
			try {
				// Only this manufacturer's fingerprint is parsed; for any other device the
				// override stays unset.
				if (Build.MANUFACTURER.trim().equalsIgnoreCase("britetia")) {
					String fingerprint = Build.FINGERPRINT;

					Debugger.i("PTF", "Test fingerprint: " + fingerprint);

					int SUFFIX_SLOT = 3;
					// With limit 5, everything after the fourth slash stays in the last element;
					// fewer than four slashes gives too few parts and parsing stops. Example:
					// "b/p/d:11/ABC-1-2-3.45.6/u:user/k" splits into "b", "p", "d:11",
					// "ABC-1-2-3.45.6" and "u:user/k".
					String[] suffixSplit = fingerprint.split("/", 5);
					if (suffixSplit.length > 4) {
						String buildIdentifier = suffixSplit[SUFFIX_SLOT];

						final int HALF_SLOT = 3;
						// From the example, "ABC-1-2-3.45.6" splits into "ABC", "1", "2" and
						// "3.45.6", so slot 3 holds "3.45.6".
						String[] buildBits = buildIdentifier.split("-");
						if (buildBits.length > HALF_SLOT) {
							Debugger.i("PTF", "Got buildBits[" + HALF_SLOT + "]: " + buildBits[HALF_SLOT]);
							final int VERSION_SLOT = 1;
							// "3.45.6" splits into "3", "45" and "6", and slot 1 gives an override
							// of 45; a non-numeric part makes parseInt throw, which the catch
							// below ignores, leaving the override at -1.
							String[] versionSplit = buildBits[HALF_SLOT].split("\\.", 3);
							if (versionSplit.length > VERSION_SLOT) {
								osVersionOverride = Integer.parseInt(versionSplit[VERSION_SLOT]);
								Debugger.w("PTF", "Auto set OS Build Version=" + osVersionOverride);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each call creates a new instance; PlatformTunablesHelper keeps the result so this normally
	 * runs once.
	 */
	public static PlatformTunables createForDevice() {
		Class<? extends PlatformTunables> classToCreate = null;

		if (instance == null) {
			instance = new PlatformTunablesRegistry();
		}

		// Manufacturer, model and product are lowercased before building keys; the SDK level is a
		// plain decimal number.
		final String MAN = Build.MANUFACTURER.toLowerCase();
		final String MOD = Build.MODEL.toLowerCase();
		final String VER = Integer.toString(Build.VERSION.SDK_INT);
		final String PRO = Build.PRODUCT.toLowerCase();

		boolean fuzzyMatched = false;

		// For example, manufacturer "Acme", model "X1", SDK 30 and product "x1_eea" give
		// "acme.x1.30.x1_eea", then the steps below try "acme.x1.30", "acme.x1", "acme.30", a
		// fuzzy "acme.x1", "acme" and "30".
		String matchExpression = MAN + "." + MOD + "." + VER + "." + PRO;
		String msg = "Try to match " + matchExpression + ", version=" + osVersionOverride;
		// Falls back to android.util.Log when no Debugger instance exists.
		if (Debugger.getInstance() == null) {
			Log.i("PTF", msg);
		} else {
			Debugger.i("PTF", msg);
		}

		if (classToCreate == null) {
			// Only this most specific step passes the OS version override to the map.
			Class tentativeClass = instance.signatureMap.getWithVersion(matchExpression, osVersionOverride);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
			}
		}

		if (classToCreate == null) {
			matchExpression = MAN + "." + MOD + "." + VER;
			Class tentativeClass = instance.signatureMap.get(matchExpression);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
			}
		}

		if (classToCreate == null) {
			matchExpression = MAN + "." + MOD;
			Class tentativeClass = instance.signatureMap.get(matchExpression);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
			}
		}

		if (classToCreate == null) {
			matchExpression = MAN + "." + VER;
			Class tentativeClass = instance.signatureMap.get(matchExpression);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
			}
		}

		// The same manufacturer.model key is tried again here with fuzzy matching, after the exact
		// manufacturer.version key has failed, and the flag records it for the log.
		if (classToCreate == null) {
			matchExpression = MAN + "." + MOD;
			Class tentativeClass = instance.signatureMap.getFuzzy(matchExpression);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
				fuzzyMatched = true;
			}
		}

		if (classToCreate == null) {
			matchExpression = MAN;
			Class tentativeClass = instance.signatureMap.get(matchExpression);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
			}
		}

		// The SDK level alone is the last and broadest key.
		if (classToCreate == null) {
			matchExpression = VER;
			Class tentativeClass = instance.signatureMap.get(matchExpression);
			if (tentativeClass != null) {
				classToCreate = tentativeClass;
			}
		}

		PlatformTunables returnTunables = null;
		if (classToCreate != null) {
			try {
				msg = "Try to create PlatformTunables for " + (fuzzyMatched ? "fuzzy matched " : "") + classToCreate;
				if (Debugger.getInstance() == null) {
					Log.e("PTF", msg);
				} else {
					Debugger.e("PTF", msg);
				}

				// Requires an accessible no-argument constructor; the two reflection exceptions
				// caught below leave returnTunables null, so the default is used.
				returnTunables = classToCreate.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// Reached when no key matched or the class could not be instantiated; the message shows
		// which.
		if (returnTunables == null) {
			msg = "Use default PlatformTunables for " + (classToCreate == null ? "(null)" : classToCreate);
			if (Debugger.getInstance() == null) {
				Log.e("PTF", msg);
			} else {
				Debugger.e("PTF", msg);
			}

			returnTunables = new PlatformTunables();
		}

		return returnTunables;
	}
}
