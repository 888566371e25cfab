/*
 * Renders map pins and their clusters for the Google Maps utility clustering library, choosing
 * each marker's icon, title, tag and z-index from the pin's talking, selected and emergency flags,
 * its participant state and the current map context. Per-pin icons come from static maps keyed by
 * state or by special keys. Cluster icons are drawn on demand: the constructor builds one
 * IconGenerator whose circular background layer is recolored for each cluster, and a selection
 * mark may then be painted on top. Whether a group collapses depends on the map context, a zoom
 * threshold computed from the zoom fields, and the minimum cluster size.
 */
package app.map.cluster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;
import android.widget.TextView;

import app.error.text.ContactNameFormatter;
import app.notify.NotifyUtils;
import app.map.context.MapPin;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class PinClusterRenderer extends DefaultClusterRenderer<MapPin> {
    /**
     * Lower end of the zoom range; with the defaults the threshold in shouldRenderAsCluster is (20
     * - 0) * 0.8 = 16.
     */
    public float minZoomLevel;
    public float maxZoomLevel = 20.0F;
    /**
     * Inner circle layer of the generator's background; getDescriptorForCluster recolors its
     * paint, and every icon rendered afterwards takes that color.
     */
    public ShapeDrawable clusterBackground;
    public final Context context;
    /**
     * Compared against the threshold in shouldRenderAsCluster; at the default 16 grouping is still
     * allowed, while any value above 16 renders every cluster as separate pins.
     */
    public float zoomLevel = 16.0F;
    /**
     * Null until assigned, which sends getUserIcon, getUserPriority and shouldRenderAsCluster down
     * their branches for contexts other than CURRENT_SELECTED_TX_CALL.
     */
    public MapContextEnum mapContext;
    public float clusterZoomFactor = 0.8F;
    /**
     * Pixels per density-independent unit, read once in the constructor to size the icon padding
     * and the ring inset.
     */
    public float density;
    public IconGenerator clusterIconGenerator;
    public static final PinClusterRenderer nullInstance = null;
    /**
     * The icon maps are static, so every renderer instance reads the same entries; a lookup for an
     * absent key yields null, which getUserIcon replaces with a fallback key.
     */
    public static final HashMap<Integer, BitmapDescriptor> idleIcons = new HashMap<>();
    public static final HashMap<Integer, BitmapDescriptor> talkingIcons = new HashMap<>();
    public static final HashMap<Integer, BitmapDescriptor> selectedIcons = new HashMap<>();
    public static final HashMap<Integer, BitmapDescriptor> clusterIcons = new HashMap<>();

    public PinClusterRenderer(Context context, GoogleMap map, ClusterManager<MapPin> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        // Clusters need at least three items before the library's default rule will collapse them.
        this.setMinClusterSize(3);
        Resources resources = context.getResources();
        this.density = resources.getDisplayMetrics().density;

        IconGenerator iconGenerator = new IconGenerator(context);
        TextView textView = new SquareTextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        // IconGenerator locates its text view by this id, which is how makeIcon(String) in
        // getDescriptorForCluster writes the count into the icon.
        textView.setId(R.id.amu_text);
        // Padding of 12 density units around the count; at density 2.0 this is 24 pixels on each
        // side.
        int padding = (int) (12 * this.density);
        textView.setPadding(padding, padding, padding, padding);
        iconGenerator.setContentView(textView);
        iconGenerator.setTextAppearance(context, R.style.amu_ClusterIcon_TextAppearance);

        // translucent outer ring around the colored cluster circle
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        Paint paint = outline.getPaint();
        paint.setColor(-2130706433);
        ShapeDrawable background = this.clusterBackground = new ShapeDrawable(new OvalShape());
        LayerDrawable layers = new LayerDrawable(new Drawable[]{outline, background});
        int inset = (int) (this.density * 3);
        // Layer 1, the colored circle, is inset by 3 density units inside the outline, so the
        // outline shows as a ring of that width; at density 2.0 the inset is 6 pixels.
        layers.setLayerInset(1, inset, inset, inset, inset);
        iconGenerator.setBackground(layers);
        this.clusterIconGenerator = iconGenerator;
    }

    /**
     * Scans the cluster's items and stops at the first non-null pin that is talking; an empty
     * cluster, or one holding only null or silent pins, yields false.
     */
    public final boolean hasTalkingPin(Cluster<MapPin> clusterMapPin) {
        Collection<MapPin> items = clusterMapPin.getItems();
        boolean hasTalking;
        Iterator<MapPin> iterator;
        if (items.isEmpty()) {
            hasTalking = false;
        } else {
            iterator = items.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    hasTalking = false;
                    break;
                }

                MapPin it = iterator.next();
                if (it != null && it.talking) {
                    hasTalking = true;
                    break;
                }
            }
        }

        return hasTalking;
    }

    @Override
    public BitmapDescriptor getDescriptorForCluster(Cluster<MapPin> cluster) {
        boolean hasEmergencePin = this.hasTalkingPin(cluster);
        boolean hasSelectedPin = false;
        Collection<MapPin> items = cluster.getItems();
        // Same early-exit scan as hasTalkingPin, looking for a selected pin instead.
        if (!items.isEmpty()) {
            Iterator<MapPin> iterator = items.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                MapPin it = iterator.next();
                if (it != null && it.selected) {
                    hasSelectedPin = true;
                    break;
                }
            } while (!hasSelectedPin);
        }

        // getBucket gives the library's bucketed count rather than always the exact size, and
        // getClusterText turns it into the label text.
        int participantCount = this.getBucket(cluster);
        ShapeDrawable background = this.clusterBackground;
        // The color has to be set before the icon is rendered below, because the generator draws
        // with whatever color the shared drawable holds at that moment; clusters with a talking
        // pin get the map_cluster_background_tx color.
        if (background != null) {
            Paint paint = background.getPaint();
            if (paint != null) {
                paint.setColor(this.context.getColor(hasEmergencePin ? R.color.map_cluster_background_tx : R.color.map_cluster_background));
            }
        }

        IconGenerator iconGenerator = this.clusterIconGenerator;
        if (iconGenerator != null) {
            String formattedUsersCount = this.getClusterText(participantCount);
            // This call puts the label into the generator's text view, so the makeIcon() call
            // below renders the count.
            iconGenerator.makeIcon(formattedUsersCount);
        }

        Drawable selectedMark = null;
        IconGenerator generator = this.clusterIconGenerator;
        Drawable clusterIcon = new BitmapDrawable(this.context.getResources(), generator != null ? generator.makeIcon() : null);
        int selectedMarkRes = hasSelectedPin ? R.drawable.cluster_geoselected : -1;
        clusterIcon.setBounds(0, 0, clusterIcon.getIntrinsicWidth(), clusterIcon.getIntrinsicHeight());
        // The output bitmap matches the cluster icon's intrinsic size, so the selection mark is
        // drawn inside those bounds rather than enlarging the marker.
        Bitmap bitmap = Bitmap.createBitmap(clusterIcon.getIntrinsicWidth(), clusterIcon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        if (hasSelectedPin) {
            Drawable mark = this.context.getDrawable(selectedMarkRes);
            if (mark != null) {
                // center the selection mark horizontally on top of the cluster icon
                float centerX = clusterIcon.getIntrinsicWidth() / 2.0F;
                // Example: an icon 120 pixels wide and a mark 40 wide give centerX 60 and left 40,
                // so the mark spans 40 to 80 along the top edge.
                int left = (int) (centerX - mark.getIntrinsicWidth() / 2.0F);
                mark.setBounds(left, 0, mark.getIntrinsicWidth() + left, mark.getIntrinsicHeight());
                selectedMark = mark;
            }
        }

        Canvas canvas = new Canvas(bitmap);
        // The icon is drawn first so the selection mark, drawn second, lies over it.
        clusterIcon.draw(canvas);
        if (selectedMark != null) {
            selectedMark.draw(canvas);
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onBeforeClusterItemRendered(MapPin pin, MarkerOptions markerOptions) {
        // Pins are not drawn flat against the map.
        markerOptions.flat(false);
        markerOptions.title(this.getUserTitle(pin));
        markerOptions.icon(this.getUserIcon(pin));
        // The z-index from getUserPriority stacks talking pins in the CURRENT_SELECTED_TX_CALL
        // context (4) over emergency pins (2) over all others (1).
        markerOptions.zIndex(this.getUserPriority(pin));
    }

    @Override
    public void onBeforeClusterRendered(Cluster<MapPin> cluster, MarkerOptions markerOptions) {
        // The title reports the cluster's item count and the formatted largest distance that
        // NotifyUtils computes over its items.
        markerOptions.title(this.context.getString(R.string.cluster_info_contents, cluster.getSize(), NotifyUtils.formatDistance(this.context, NotifyUtils.computeMaxDistance(cluster.getItems()))));
        markerOptions.icon(this.getDescriptorForCluster(cluster));
    }

    /**
     * Refreshes an existing pin marker with the same title, icon and z-index rules used when it
     * was created.
     */
    @Override
    public void onClusterItemUpdated(MapPin pin, Marker marker) {
        marker.setFlat(false);

        marker.setTitle(this.getUserTitle(pin));
        marker.setIcon(this.getUserIcon(pin));
        marker.setZIndex(this.getUserPriority(pin));
        // The tag holds the pin itself, while onClusterUpdated tags cluster markers with the
        // Cluster, so the tag's type tells the two kinds of marker apart.
        marker.setTag(pin);
    }

    @Override
    public void onClusterUpdated(Cluster<MapPin> cluster, Marker marker) {
        marker.setTitle(this.context.getString(R.string.cluster_info_contents, cluster.getSize(), NotifyUtils.formatDistance(this.context, NotifyUtils.computeMaxDistance(cluster.getItems()))));
        marker.setIcon(this.getDescriptorForCluster(cluster));
        marker.setTag(cluster);
        marker.setIcon(this.getDescriptorForCluster(cluster));
    }

    @Override
    public boolean shouldRenderAsCluster(Cluster<MapPin> cluster) {
        boolean shouldCluster;
        // In the CURRENT_SELECTED_TX_CALL context a group containing a talking pin is never
        // collapsed, so that pin stays visible as its own marker.
        if (this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            if (this.hasTalkingPin(cluster)) {
                shouldCluster = false;
                return shouldCluster;
            }
        }

        String msg = "shouldClusterBasedOnZoom zoom=" + this.zoomLevel + " maxZoomLevel=" + this.maxZoomLevel + " minZoomLevel=" + this.minZoomLevel + " clusterZoomLevel=" + this.clusterZoomFactor;
        Debugger.i("MPR", msg);
        // Grouping is allowed only at or below (max - min) * factor; with the defaults that is 16,
        // so zoom 16 may cluster while 16.5 never does. At or below it, the library groups a
        // cluster once it holds at least the minimum size of 3.
        if (this.zoomLevel <= (this.maxZoomLevel - this.minZoomLevel) * this.clusterZoomFactor) {
            shouldCluster = super.shouldRenderAsCluster(cluster);
        } else {
            shouldCluster = false;
        }

        return shouldCluster;
    }

    /**
     * Returns the 4097 entry of clusterIcons for a talking pin in the CURRENT_SELECTED_TX_CALL
     * context and the 4096 entry otherwise; either is null if absent.
     */
    public final BitmapDescriptor getSelectedClusterIcon(MapPin pin) {
        return this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking ? clusterIcons.get(4097)
                : clusterIcons.get(4096);
    }

    /**
     * Yields 4 only for a talking pin in the CURRENT_SELECTED_TX_CALL context; every other pin
     * gets 0.
     */
    public final float getTalkingOffset(MapPin pin) {
        // emergency pins get no extra offset
        return this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking ? 4.0F : (pin.participant.isEmergency ? 0.0F : 0.0F);
    }

    public final BitmapDescriptor getUserIcon(MapPin pin) {
        String msg = "getUserIcon mapContext=" + this.mapContext + " name=" + pin.participant.name + " talking=" + pin.talking + " isEmergency=" + pin.participant.isEmergency + " state=" + pin.participant.state;
        Debugger.s("MPR", msg);
        BitmapDescriptor icon;
        // In the CURRENT_SELECTED_TX_CALL context talking takes precedence over emergency, and
        // emergency over state, each choosing a key in selectedIcons; a state with no entry falls
        // back to key 1.
        if (this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            if (pin.talking) {
                icon = selectedIcons.get(4097);
            } else {
                Participant participant = pin.participant;
                if (participant.isEmergency) {
                    icon = selectedIcons.get(4098);
                } else {
                    BitmapDescriptor fallback = selectedIcons.get(1);
                    icon = selectedIcons.get(participant.state);
                    if (icon == null) {
                        icon = fallback;
                    }
                }
            }
        } else if (pin.selected) {
            // Outside that context a selected pin takes its icon from talkingIcons and any other
            // pin from idleIcons, both by state with key 0 as the fallback; if the fallback is
            // absent too, the result is null.
            icon = talkingIcons.get(pin.participant.state);
            if (icon == null) {
                icon = talkingIcons.get(0);
            }
        } else {
            icon = idleIcons.get(pin.participant.state);
            if (icon == null) {
                icon = idleIcons.get(0);
            }
        }

        return icon;
    }

    public final String getUserTitle(MapPin pin) {
        String userTitle = "";
        Participant user = pin.participant;
        // A pin without a participant gets an empty title.
        if (user != null) {
            userTitle = userTitle + ContactNameFormatter.formatName(user.name, user.firstName, user.lastName);
        }

        return userTitle;
    }

    public final float getUserPriority(MapPin pin) {
        // Example: a talking pin in the CURRENT_SELECTED_TX_CALL context scores 4 even if it is
        // also an emergency; an emergency pin otherwise scores 2, and any other pin 1.
        return this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking ? 4.0F : (pin.participant.isEmergency ? 2.0F : 1.0F);
    }
}
