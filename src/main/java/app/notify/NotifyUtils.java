/*
 * Static helpers that share no state. Two build notification pieces: a bitmap drawn from a
 * drawable resource, and a channel registered with NotificationManager. Two turn LocationInfo and
 * MapPin values into platform Location data and compare them. One turns metres into display text,
 * and one forwards a participant change to a MapCallListener after applying a default mask.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;

import app.map.context.MapCallController;
import app.map.context.MapPin;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

import java.util.Collection;
import java.util.Locale;

/**
 * Drawing helpers for notifications, the notification channels, and the location helpers the map
 * pins and clusters use.
 */
public final class NotifyUtils {

    /**
     * Draws the drawable resource onto a new bitmap of its intrinsic size, so vector drawables
     * work too.
     */
    public static Bitmap drawableToBitmap(Context context, int resId) {
        Drawable drawable = context.getDrawable(resId);
        // The drawable needs an intrinsic size, because getIntrinsicWidth returns -1 for a
        // drawable without one and Bitmap.createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable draws into an empty rectangle and the
        // bitmap stays transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Creates (or updates) a notification channel; API 26 and later only, which the callers check.
     */
    public static void createNotificationChannel(Context context, String id, String name, String description,
                                                 int importance, boolean showBadge) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(showBadge);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the channel is dropped silently.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Copies the valid fields of info onto location: latitude and longitude from degrees x 1e6,
     * speed from quarter metres per second. Fields not flagged in info.valid are left unset.
     */
    public static void applyLocationInfo(Location location, LocationInfo info) {
        if ((info.valid & LocationInfo.IS_VALID_LATITUDE) != 0) {
            // The value is degrees times one million, so 52520008 becomes 52.520008.
            location.setLatitude(info.latitude / 1e6);
        }
        if ((info.valid & LocationInfo.IS_VALID_LONGITUDE) != 0) {
            location.setLongitude(info.longitude / 1e6);
        }
        if ((info.valid & LocationInfo.IS_VALID_ALTITUDE) != 0) {
            location.setAltitude(info.altitude);
        }
        if ((info.valid & LocationInfo.IS_VALID_HEADING) != 0) {
            location.setBearing(info.heading);
        }
        if ((info.valid & LocationInfo.IS_VALID_SPEED) != 0) {
            // The value is in quarter metres per second, so a raw 10 becomes 2.5 m/s.
            location.setSpeed(info.speed / 4.0f);
        }
        if ((info.valid & LocationInfo.IS_VALID_ACCURACY) != 0) {
            location.setAccuracy(info.accuracy);
        }
        // The time is set whatever the valid flags say, and timestamp is taken as seconds, so 5
        // becomes 5000 ms. Fields that are not flagged keep any earlier value of a reused
        // Location.
        location.setTime(info.timestamp * 1000L);
    }

    /**
     * The largest distance in metres between any two located pins of a cluster, 0 when fewer than
     * two have a location.
     */
    public static float computeMaxDistance(Collection<MapPin> pins) {
        float max = 0f;
        for (MapPin a : pins) {
            if (a.aLocation == null) {
                continue;
            }
            for (MapPin b : pins) {
                // a != b skips only a pin paired with itself, and every pair is measured in both
                // orders. Pins 0, 100 and 250 m along a line give 250.
                if (b.aLocation != null && a != b) {
                    max = Math.max(max, a.aLocation.distanceTo(b.aLocation));
                }
            }
        }
        return max;
    }

    /**
     * Formats a distance in metres for display: whole metres below 1 km, else kilometres with one
     * decimal, for example 850 gives "850 m" and 1234 gives "1.2 km".
     */
    public static String formatDistance(Context context, float meters) {
        // The first configured locale is used, so the decimal mark follows the device; 1234 gives
        // "1,2 km" under a German locale.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // The test uses the unrounded value, so 999.6 shows as "1000 m".
        if (meters < 1000f) {
            return String.format(locale, "%d m", Math.round(meters));
        }
        return String.format(locale, "%.1f km", meters / 1000f);
    }

    /**
     * Calls listener.onParticipantChanged with Kotlin-style default arguments: bit 2 of mask gives a
     * null participant and bit 4 a false flag (the marker argument is unused).
     */
    public static void notifyParticipantChanged(MapCallController.MapCallListener listener, int index,
                                                Participant participant, boolean changed, int mask, Object marker) {
        // Bits other than 2 and 4 have no effect, and unmasked arguments pass through unchanged.
        if ((mask & 2) != 0) {
            participant = null;
        }
        if ((mask & 4) != 0) {
            changed = false;
        }
        listener.onParticipantChanged(index, participant, changed);
    }
}
