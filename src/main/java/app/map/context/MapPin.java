/*
 * Represents one participant as a marker on the map, together with its last location and display
 * flags. Identity is the participant's user id alone: equals, hashCode and compareTo all use it,
 * so pins for the same user collapse into one entry in maps and sets. getPosition, getTitle and
 * getSnippet feed the map clustering library, and the static helpers convert and copy the location
 * records that pins carry.
 */
package app.map.context;

import android.location.Location;

import app.base.LocationTracker;
import app.error.text.ContactNameFormatter;
import app.notify.NotifyUtils;

import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class MapPin implements com.google.maps.android.clustering.ClusterItem, Comparable {
    public Participant participant;
    public LocationInfo locationInfo;
    public Location aLocation;
    public boolean selected;
    public boolean hidden;
    public boolean clusterable;
    public boolean talking;
    public com.google.android.gms.maps.model.Marker marker;

    // Each set bit in mask replaces the matching argument with its default value
    public MapPin(Participant participant, LocationInfo locationInfo, Location aLocation, boolean selected, boolean hidden,
                  boolean clusterable, boolean talking, com.google.android.gms.maps.model.Marker marker, int mask) {
        if ((mask & 1) != 0) {
            participant = new Participant();
        }
        selected = (mask & 8) != 0 ? false : selected;
        hidden = (mask & 16) != 0 ? false : hidden;
        clusterable = (mask & 32) != 0 ? false : clusterable;
        talking = (mask & 64) != 0 ? false : talking;
        this.participant = participant;
        // locationInfo, aLocation and marker start null whatever arguments are passed.
        this.locationInfo = null;
        this.aLocation = null;
        this.selected = selected;
        this.hidden = hidden;
        this.clusterable = clusterable;
        this.talking = talking;
        this.marker = null;
    }

    /**
     * A named record gets provider text built from name and id, such as u1:42 for username u1 and
     * id 42; any other record gets self. The time is set to the current clock, not taken from the
     * record, and null input gives null.
     */
    public static final Location toLocation(LocationInfo info) {
        Location location;
        if (info != null) {
            String provider;
            if (info instanceof NamedLocationInfo) {
                NamedLocationInfo namedInfo = (NamedLocationInfo) info;
                provider = namedInfo.username + ":" + namedInfo.userId;
            } else {
                provider = "self";
            }
            location = new Location(provider);
            NotifyUtils.applyLocationInfo(location, info);
            location.setTime(System.currentTimeMillis());
        } else {
            location = null;
        }
        return location;
    }

    /**
     * Returns a NamedLocationInfo for any non-null input; for a plain record the identity fields
     * stay at their defaults. The gids array is duplicated so the copy does not share it, and
     * timestamp becomes the current time in whole seconds, narrowed to int, rather than the
     * source's value.
     */
    public static final LocationInfo copyLocationInfo(LocationInfo info) {
        NamedLocationInfo copy;
        if (info != null) {
            copy = new NamedLocationInfo();
            if (info instanceof NamedLocationInfo) {
                NamedLocationInfo namedInfo = (NamedLocationInfo) info;
                copy.userId = namedInfo.userId;
                copy.username = namedInfo.username;
                copy.customer = namedInfo.customer;
                int[] gids = namedInfo.gids;
                if (gids != null) {
                    int[] gidsCopy = Arrays.copyOf(gids, gids.length);
                    copy.gids = gidsCopy;
                }
            }
            copy.valid = info.valid;
            copy.latitude = info.latitude;
            copy.longitude = info.longitude;
            copy.altitude = info.altitude;
            copy.heading = info.heading;
            copy.speed = info.speed;
            copy.valid = info.valid;
            copy.accuracy = info.accuracy;
            copy.timestamp = (int) (System.currentTimeMillis() / 1000L);
        } else {
            copy = null;
        }
        return copy;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public int compareTo(Object o) {
        MapPin other = (MapPin) o;
        // Orders by user id ascending, in line with equals and hashCode.
        return Intrinsics.compare(participant.userId, other.participant.userId);
    }

    public final boolean hasValidLocation() {
        LocationInfo locationInfo = this.locationInfo;
        // A null record counts as invalid, so LocationTracker is consulted only when one is
        // present.
        return locationInfo != null && LocationTracker.isValid(locationInfo);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof MapPin) && participant.userId == ((MapPin) other).participant.userId;
    }

    @Override
    public LatLng getPosition() {
        Location location = aLocation;
        // Without aLocation the position uses Double.MAX_VALUE for both coordinates rather than
        // null.
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : new LatLng(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    @Override
    public String getTitle() {
        return ContactNameFormatter.getParticipantName(participant);
    }

    @Override
    public int hashCode() {
        return participant.userId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MapPin(p=");
        builder.append(participant);
        builder.append(", location=");
        builder.append(locationInfo);
        builder.append(", alocation=");
        builder.append(aLocation);
        builder.append(", selected=");
        builder.append(selected);
        builder.append(", hidden=");
        builder.append(hidden);
        builder.append(", clusterable=");
        builder.append(clusterable);
        builder.append(", talking=");
        builder.append(talking);
        builder.append(", marker=");
        builder.append(marker);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Mask 255 sets every bit, so a new Participant is created and all four flags are false.
     */
    public MapPin() {
        this(null, null, null, false, false, false, false, null, 255);
    }
}
