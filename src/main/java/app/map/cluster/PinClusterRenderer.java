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
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.TextView;

import app.error.text.ContactNameFormatter;
import app.notify.NotifyUtils;
import app.map.context.MapPin;
import b.i.d.a.b.c;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Draws single pins and clusters; the icon maps are static, so every renderer shares one icon set.
 */
public final class PinClusterRenderer extends b.i.d.a.b.e.b_2<MapPin> {
    public float minZoomLevel;
    public float maxZoomLevel = 20.0F;
    public ShapeDrawable clusterBackground;
    public final Context context;
    public float zoomLevel = 16.0F;
    public MapContextEnum mapContext;
    public float clusterZoomFactor = 0.8F;
    public float density;
    public b.i.d.a.g.b_2 clusterIconGenerator;
    public static final PinClusterRenderer nullInstance = null;
    public static final HashMap<Integer, b.i.a.a.h.l.a_2> idleIcons = new HashMap<>();
    public static final HashMap<Integer, b.i.a.a.h.l.a_2> talkingIcons = new HashMap<>();
    public static final HashMap<Integer, b.i.a.a.h.l.a_2> selectedIcons = new HashMap<>();
    public static final HashMap<Integer, b.i.a.a.h.l.a_2> clusterIcons = new HashMap<>();

    public PinClusterRenderer(Context context, b.i.a.a.h.b_2 map, c<MapPin> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        // Groups of three or more pins may be drawn as a cluster.
        this.m = 3;
        Resources resources = context.getResources();
        this.density = resources.getDisplayMetrics().density;

        b.i.d.a.g.b_2 iconGenerator = new b.i.d.a.g.b_2(context);
        TextView textView = new b.i.d.a.g.c(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        textView.setId(R.id.amu_text);
        // 12dp of padding, turned into pixels by density; at density 2.0 it is 24px on each side.
        int padding = (int) (12 * this.density);
        textView.setPadding(padding, padding, padding, padding);
        iconGenerator.c(textView);
        TextView iconText = iconGenerator.d;
        if (iconText != null) {
            iconText.setTextAppearance(context, R.style.amu_ClusterIcon_TextAppearance);
        }

        // translucent outer ring around the colored cluster circle
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        Paint paint = outline.getPaint();
        // ARGB 0x80FFFFFF, a white at about half opacity.
        paint.setColor(-2130706433);
        ShapeDrawable background = this.clusterBackground = new ShapeDrawable(new OvalShape());
        LayerDrawable layers = new LayerDrawable(new Drawable[]{outline, background});
        // Insets the colored circle 3dp inside the ring so the ring shows around it; at density
        // 3.0 that is 9px.
        int inset = (int) (this.density * 3);
        layers.setLayerInset(1, inset, inset, inset, inset);
        iconGenerator.b(layers);
        this.clusterIconGenerator = iconGenerator;
    }

    /**
     * True if any non-null pin in the cluster is talking; an empty cluster gives false.
     */
    public final boolean hasTalkingPin(b.i.d.a.b.a_2<MapPin> clusterMapPin) {
        Collection<MapPin> items = clusterMapPin.c();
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
    public b.i.a.a.h.l.a_2 m(b.i.d.a.b.a_2<MapPin> cluster) {
        boolean hasEmergencePin = this.hasTalkingPin(cluster);
        boolean hasSelectedPin = false;
        Collection<MapPin> items = cluster.c();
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

        int participantCount = this.k(cluster);
        ShapeDrawable background = this.clusterBackground;
        if (background != null) {
            Paint paint = background.getPaint();
            if (paint != null) {
                // A cluster with a talking pin gets the transmit background color.
                paint.setColor(this.context.getColor(hasEmergencePin ? R.color.map_cluster_background_tx : R.color.map_cluster_background));
            }
        }

        b.i.d.a.g.b_2 iconGenerator = this.clusterIconGenerator;
        if (iconGenerator != null) {
            String formattedUsersCount = this.l(participantCount);
            TextView iconText = iconGenerator.d;
            if (iconText != null) {
                iconText.setText(formattedUsersCount);
            }

            iconGenerator.a();
        }

        Drawable selectedMark = null;
        b.i.d.a.g.b_2 generator = this.clusterIconGenerator;
        // If there is no generator, the drawable gets a null bitmap and its size comes out as zero
        // or less.
        Drawable clusterIcon = new BitmapDrawable(this.context.getResources(), generator != null ? generator.a() : null);
        int selectedMarkRes = hasSelectedPin ? R.drawable.cluster_geoselected : -1;
        clusterIcon.setBounds(0, 0, clusterIcon.getIntrinsicWidth(), clusterIcon.getIntrinsicHeight());
        // The bitmap takes the cluster icon's size; a selection mark wider than the icon is
        // clipped at the edges.
        Bitmap bitmap = Bitmap.createBitmap(clusterIcon.getIntrinsicWidth(), clusterIcon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        if (hasSelectedPin) {
            Drawable mark = this.context.getDrawable(selectedMarkRes);
            if (mark != null) {
                // center the selection mark horizontally on top of the cluster icon
                float centerX = clusterIcon.getIntrinsicWidth() / 2.0F;
                // On an icon 100px wide, a 40px mark gets left = 50 - 20 = 30.
                int left = (int) (centerX - mark.getIntrinsicWidth() / 2.0F);
                mark.setBounds(left, 0, mark.getIntrinsicWidth() + left, mark.getIntrinsicHeight());
                selectedMark = mark;
            }
        }

        Canvas canvas = new Canvas(bitmap);
        clusterIcon.draw(canvas);
        if (selectedMark != null) {
            selectedMark.draw(canvas);
        }

        return b.i.a.a.b.a_2.p(bitmap);
    }

    @Override
    public void n(MapPin pin, MarkerOptions markerOptions) {
        // Pins are built hidden and made visible later.
        markerOptions.n = false;
        markerOptions.g = this.getUserTitle(pin);
        markerOptions.i = this.getUserIcon(pin);
        markerOptions.s = this.getUserPriority(pin);
    }

    @Override
    public void o(b.i.d.a.b.a_2<MapPin> cluster, MarkerOptions markerOptions) {
        markerOptions.g = this.context.getString(R.string.cluster_info_contents, cluster.a(), NotifyUtils.formatDistance(this.context, NotifyUtils.computeMaxDistance(cluster.c())));
        markerOptions.i = this.m(cluster);
    }

    @Override
    public void p(MapPin pin, b.i.a.a.h.l.b_2 marker) {
        try {
            // A remote failure from the maps service is rethrown unchecked, as the maps library
            // does.
            marker.a.N0(false);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }

        marker.f(this.getUserTitle(pin));
        marker.c(this.getUserIcon(pin));
        marker.h(this.getUserPriority(pin));
        marker.e(pin);
    }

    @Override
    public void q(b.i.d.a.b.a_2<MapPin> cluster, b.i.a.a.h.l.b_2 marker) {
        marker.f(this.context.getString(R.string.cluster_info_contents, cluster.a(), NotifyUtils.formatDistance(this.context, NotifyUtils.computeMaxDistance(cluster.c()))));
        marker.c(this.m(cluster));
        marker.e(cluster);
        marker.c(this.m(cluster));
    }

    /**
     * While a talking call is selected, a cluster holding a talker stays split so the talker shows
     * as its own pin.
     */
    @Override
    public boolean r(b.i.d.a.b.a_2<MapPin> cluster) {
        boolean shouldCluster;
        if (this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            if (this.hasTalkingPin(cluster)) {
                shouldCluster = false;
                return shouldCluster;
            }
        }

        String msg = "shouldClusterBasedOnZoom zoom=" + this.zoomLevel + " maxZoomLevel=" + this.maxZoomLevel + " minZoomLevel=" + this.minZoomLevel + " clusterZoomLevel=" + this.clusterZoomFactor;
        Debugger.i("MPR", msg);
        // With the defaults (max 20, min 0, factor 0.8), clustering is allowed only at zoom 16 or
        // below.
        if (this.zoomLevel <= (this.maxZoomLevel - this.minZoomLevel) * this.clusterZoomFactor) {
            shouldCluster = super.r(cluster);
        } else {
            shouldCluster = false;
        }

        return shouldCluster;
    }

    public final b.i.a.a.h.l.a_2 getSelectedClusterIcon(MapPin pin) {
        // Key 4097 is used for a talker in a selected call and 4096 in every other case; either
        // can be null if it was never put in.
        return this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking ? clusterIcons.get(4097)
                : clusterIcons.get(4096);
    }

    public final float getTalkingOffset(MapPin pin) {
        // emergency pins get no extra offset
        return this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking ? 4.0F : (pin.participant.isEmergency ? 0.0F : 0.0F);
    }

    /**
     * A state with no icon falls back to key 1 in the selected-call map and to key 0 in the other
     * maps.
     */
    public final b.i.a.a.h.l.a_2 getUserIcon(MapPin pin) {
        String msg = "getUserIcon mapContext=" + this.mapContext + " name=" + pin.participant.name + " talking=" + pin.talking + " isEmergency=" + pin.participant.isEmergency + " state=" + pin.participant.state;
        Debugger.s("MPR", msg);
        b.i.a.a.h.l.a_2 icon;
        if (this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            if (pin.talking) {
                icon = selectedIcons.get(4097);
            } else {
                Participant participant = pin.participant;
                if (participant.isEmergency) {
                    icon = selectedIcons.get(4098);
                } else {
                    b.i.a.a.h.l.a_2 fallback = selectedIcons.get(1);
                    icon = selectedIcons.get(participant.state);
                    if (icon == null) {
                        icon = fallback;
                    }
                }
            }
        } else if (pin.selected) {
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

    /**
     * A null participant gives an empty title.
     */
    public final String getUserTitle(MapPin pin) {
        String userTitle = "";
        Participant user = pin.participant;
        if (user != null) {
            userTitle = userTitle + ContactNameFormatter.formatName(user.name, user.firstName, user.lastName);
        }

        return userTitle;
    }

    /**
     * Sets the marker's stacking order: a talker in a selected call gets 4, an emergency pin gets
     * 2, and any other pin gets 1.
     */
    public final float getUserPriority(MapPin pin) {
        return this.mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL && pin.talking ? 4.0F : (pin.participant.isEmergency ? 2.0F : 1.0F);
    }
}
