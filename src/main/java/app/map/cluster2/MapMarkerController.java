/*
 * Drives the map's contact pins: it supplies the info-window content, remembers which pin and
 * marker were last touched, and turns a click on a pin's info window into a popup menu. The menu's
 * actions open contact info, show a toast, start a message, place a call or launch turn-by-turn
 * navigation. onClusterItemClick records currentPin and getInfoContents records currentMarker, and
 * both the popup and its item handler read those fields, so they rely on those calls having run
 * first. The contact and messaging view models come from the parent fragment's scope, and two
 * static icon maps are filled once from drawables.
 */
package app.map.cluster2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.error.text.ContactNameFormatter;
import app.map.context.MapPin;
import app.map.model.ContactsViewModel;
import app.messaging.model.MessagingEvent;
import app.ui.binding.MapBaseBinding;
import app.viewmodel.SharedMessageViewModel;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.android.util.messaging.MessagingDestination;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MapMarkerController implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, PopupMenu.OnMenuItemClickListener, ClusterManager.OnClusterItemClickListener<MapPin>, ClusterManager.OnClusterItemInfoWindowClickListener<MapPin> {
    /**
     * Static, so it is shared by every controller in the process, and it is filled in the same
     * constructor block as markerIcons.
     */
    public static final HashMap<Integer, Drawable> defaultIcons = new HashMap<>();
    public static final HashMap<Integer, Drawable> markerIcons = new HashMap<>();
    /**
     * Set by getInfoContents, then used to hide the info window once the pin menu opens and as the
     * target position for navigate_to.
     */
    public Marker currentMarker;
    /**
     * Set by onClusterItemClick, and read for the popup's name and location rows and for the user
     * id of every menu action.
     */
    public MapPin currentPin;
    public final MapFragment fragment;
    public final View infoView;
    /**
     * Stays null when the fragment has no parent, and the messaging path then throws an
     * uninitialized-property exception.
     */
    public SharedMessageViewModel messageViewModel;
    /**
     * Stays null when the fragment has no parent, and both the info-window click and the menu
     * actions then throw an uninitialized-property exception naming mapPinViewModel.
     */
    public ContactsViewModel pinViewModel;

    public MapMarkerController(MapFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        this.fragment = fragment;
        // Inflated once with no parent and reused for every info window, so each getInfoContents
        // call overwrites the same title view.
        View inflate = fragment.getLayoutInflater().inflate(R.layout.map_marker_info_window, null);
        Intrinsics.checkNotNullExpressionValue(inflate, "fragment.layoutInflater.…marker_info_window, null)");
        this.infoView = inflate;
        // Both view models are taken from the parent fragment's store, so other fragments under
        // the same parent share these instances.
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment != null) {
            Intrinsics.checkNotNullExpressionValue(parentFragment, "it");
            ViewModel viewModel = new ViewModelProvider(parentFragment, fragment.getEschatViewModelFactory()).get(ContactsViewModel.class);
            Intrinsics.checkNotNullExpressionValue(viewModel, "ViewModelProvider(scope,…elFactory)[T::class.java]");
            this.pinViewModel = (ContactsViewModel) viewModel;
            ViewModel viewModel2 = new ViewModelProvider(parentFragment, fragment.getEschatViewModelFactory()).get(SharedMessageViewModel.class);
            Intrinsics.checkNotNullExpressionValue(viewModel2, "ViewModelProvider(scope,…elFactory)[T::class.java]");
            this.messageViewModel = (SharedMessageViewModel) viewModel2;
        }
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // The icon maps are static, so this block runs only while markerIcons is still empty and a
        // context is attached, and later controllers reuse the drawables the first one loaded.
        if (markerIcons.isEmpty() && fragment.getContext() != null) {
            Context context = fragment.getContext();
            if (context != null) {
                // This drawable is stored last in markerIcons, under key 6.
                Drawable drawable = context.getDrawable(R.drawable.user_grey);
                defaultIcons.put(0, context.getDrawable(R.drawable.user_grey));
                defaultIcons.put(1, context.getDrawable(R.drawable.user_green));
                defaultIcons.put(2, context.getDrawable(R.drawable.user_red));
                defaultIcons.put(3, context.getDrawable(R.drawable.user_dnd));
                defaultIcons.put(4, context.getDrawable(R.drawable.user_green_qm));
                defaultIcons.put(5, context.getDrawable(R.drawable.user_silent));
                defaultIcons.put(6, context.getDrawable(R.drawable.maps_pin_contact_not_selected_in_emergency_call));
                defaultIcons.put(7, context.getDrawable(R.drawable.user_red));
                defaultIcons.put(8, context.getDrawable(R.drawable.user_grey_signed_out));
                defaultIcons.put(4097, context.getDrawable(R.drawable.sound_wave));
                defaultIcons.put(4098, context.getDrawable(R.drawable.maps_pin_contact_not_selected_in_emergency_call));
                // Only keys 1, 2, 4097 and 4098 get distinct drawables in markerIcons, and every
                // other key from 0 to 12 maps to user_grey.
                markerIcons.put(1, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(2, context.getDrawable(R.drawable.user_green));
                markerIcons.put(4097, context.getDrawable(R.drawable.sound_wave));
                markerIcons.put(4098, context.getDrawable(R.drawable.maps_pin_contact_not_selected_in_emergency_call));
                markerIcons.put(0, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(3, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(4, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(5, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(6, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(7, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(8, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(9, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(10, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(11, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(12, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(12, context.getDrawable(R.drawable.user_grey));
                markerIcons.put(6, drawable);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public View getInfoContents(Marker marker) {
        Intrinsics.checkNotNullParameter(marker, "marker");
        // Recorded so onClusterItemInfoWindowClick can hide this window and navigate_to can read
        // its position.
        this.currentMarker = marker;
        TextView textView = (TextView) this.infoView.findViewById(R.id.title);
        SpannableString spannableString = new SpannableString(marker.getTitle());
        // The span covers the whole title, from 0 to its length, with one fixed packed ARGB
        // colour.
        spannableString.setSpan(new ForegroundColorSpan(-16777216), 0, spannableString.length(), 0);
        textView.setText(spannableString);
        return this.infoView;
    }

    @Override
    public boolean onClusterItemClick(MapPin clusterItem) {
        MapPin pin = (MapPin) clusterItem;
        Intrinsics.checkNotNullParameter(pin, "pin");
        this.currentPin = pin;
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Intrinsics.checkNotNullParameter(marker, "marker");
        return null;
    }

    @Override
    public void onClusterItemInfoWindowClick(MapPin clusterItem) {
        MapPin pin = (MapPin) clusterItem;
        Intrinsics.checkNotNullParameter(pin, "pin");
        ContactsViewModel contactsViewModel = this.pinViewModel;
        if (contactsViewModel != null) {
            ContactList.Entry contactEntry = contactsViewModel.getContactEntry(pin.participant.userId);
            Context context = this.fragment.getContext();
            if (context != null) {
                MapBaseBinding mapBaseBinding = this.fragment.binding;
                // binding is unset until the fragment has created its view, and reaching this
                // point without it throws.
                if (mapBaseBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                LinearLayout linearLayout = mapBaseBinding.menuAnchorLayout;
                // Anchored to a fixed layout in the map fragment, because a Marker is not a View
                // and cannot anchor a menu.
                PopupMenu popupMenu = new PopupMenu(context, linearLayout);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.getMenuInflater().inflate(R.menu.menu_map_pin, popupMenu.getMenu());
                MenuItem findItem = popupMenu.getMenu().findItem(R.id.name);
                Intrinsics.checkNotNullExpressionValue(findItem, "menu.findItem(R.id.name)");
                MapPin mapPin = this.currentPin;
                Participant participant2 = mapPin != null ? mapPin.participant : null;
                // The name row is shown only when currentPin has a participant, and its title is
                // then that participant's formatted name.
                findItem.setVisible(participant2 != null);
                if (!(mapPin == null || (participant2 = mapPin.participant) == null)) {
                    MenuItem findItem2 = popupMenu.getMenu().findItem(R.id.name);
                    if (findItem2 != null) {
                        findItem2.setTitle(ContactNameFormatter.getParticipantName(participant2));
                    }
                }
                MenuItem findItem3 = popupMenu.getMenu().findItem(R.id.location);
                Intrinsics.checkNotNullExpressionValue(findItem3, "menu.findItem(R.id.location)");
                // Visibility follows hasValidLocation, but the title is filled whenever aLocation
                // is set; latitude 52.5 and longitude 13.4, for example, give "(52.5, 13.4)".
                findItem3.setVisible(mapPin != null ? mapPin.hasValidLocation() : false);
                Location location;
                if (!(mapPin == null || (location = mapPin.aLocation) == null)) {
                    MenuItem findItem4 = popupMenu.getMenu().findItem(R.id.location);
                    if (findItem4 != null) {
                        findItem4.setTitle(new StringBuilder().append('(').append(location.getLatitude()).append(", ").append(location.getLongitude()).append(')').toString());
                    }
                }
                boolean showSendMessage = true;
                // With no contact entry, both flags are false, which hides send_message and
                // alert_call.
                boolean rxMessages = contactEntry != null ? contactEntry.rxMessages : false;
                boolean rxAlertCalls = contactEntry != null ? contactEntry.rxAlertCalls : false;
                MenuItem findItem5 = popupMenu.getMenu().findItem(R.id.send_message);
                Intrinsics.checkNotNullExpressionValue(findItem5, "menu.findItem(R.id.send_message)");
                ContactsViewModel contactsViewModel2 = this.pinViewModel;
                if (contactsViewModel2 != null) {
                    // send_message needs both the messaging feature and the contact's rxMessages
                    // flag, and either one being false hides it.
                    if (!contactsViewModel2.commonUseCase.isFeatureAvailable() || !rxMessages) {
                        showSendMessage = false;
                    }
                    findItem5.setVisible(showSendMessage);
                    MenuItem findItem6 = popupMenu.getMenu().findItem(R.id.alert_call);
                    Intrinsics.checkNotNullExpressionValue(findItem6, "menu.findItem(R.id.alert_call)");
                    findItem6.setVisible(rxAlertCalls);
                    popupMenu.show();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mapPinViewModel");
                    throw null;
                }
            }
            // Runs even when no context was attached and no menu was shown, so the tapped window
            // is always closed if a marker was recorded.
            Marker markerHandle = this.currentMarker;
            if (markerHandle != null) {
                markerHandle.hideInfoWindow();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mapPinViewModel");
            throw null;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Participant participant;
        // Stays 0 when currentPin or its participant is missing, and that 0 is then passed to the
        // contact lookups and the info dialog.
        int userId = 0;
        MapPin mapPin = this.currentPin;
        if (!(mapPin == null || (participant = mapPin.participant) == null)) {
            userId = participant.userId;
        }
        Integer itemId = menuItem != null ? Integer.valueOf(menuItem.getItemId()) : null;
        if (itemId == null || itemId.intValue() != R.id.contact_info) {
            if (itemId == null || itemId.intValue() != R.id.hide_contact) {
                if (itemId == null || itemId.intValue() != R.id.send_message) {
                    if (itemId == null || itemId.intValue() != R.id.alert_call) {
                        if (itemId != null && itemId.intValue() == R.id.navigate_to) {
                            Marker markerHandle = this.currentMarker;
                            if (markerHandle != null) {
                                // Builds a navigation URI from currentMarker's position, for
                                // example "google.navigation:q=52.5,13.4", and restricts the
                                // intent to the Google Maps package. Nothing happens when no
                                // marker was recorded.
                                Intent data = new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder("google.navigation:q=").append(markerHandle.getPosition().latitude).append(',').append(markerHandle.getPosition().longitude).toString())).setPackage("com.google.android.apps.maps");
                                Intrinsics.checkNotNullExpressionValue(data, "Intent(Intent.ACTION_VIE…oogle.android.apps.maps\")");
                                Activity activity = this.fragment.getActivity();
                                // resolveActivity checks that some activity can handle the intent,
                                // because startActivity would otherwise throw
                                // ActivityNotFoundException.
                                if (activity != null && data.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(data);
                                }
                            }
                        }
                    } else {
                        ContactsViewModel contactsViewModel = this.pinViewModel;
                        if (contactsViewModel != null) {
                            // A user id with no contact entry, including the default 0, makes the
                            // call action do nothing.
                            ContactList.Entry contactEntry = contactsViewModel.getContactEntry(userId);
                            if (contactEntry != null) {
                                ContactsViewModel contactsViewModel2 = this.pinViewModel;
                                if (contactsViewModel2 != null) {
                                    Intrinsics.checkNotNullParameter(contactEntry, "contact");
                                    // The call is started with the full contact entry rather than
                                    // the bare id.
                                    contactsViewModel2.callManager.originateContactCall(contactEntry);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mapPinViewModel");
                                    throw null;
                                }
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mapPinViewModel");
                            throw null;
                        }
                    }
                } else {
                    ContactsViewModel contactsViewModel3 = this.pinViewModel;
                    if (contactsViewModel3 != null) {
                        // As with calls, a missing contact entry skips both the post and the
                        // navigation.
                        ContactList.Entry contactEntry2 = contactsViewModel3.getContactEntry(userId);
                        if (contactEntry2 != null) {
                            SharedMessageViewModel sharedMessageViewModel = this.messageViewModel;
                            if (sharedMessageViewModel != null) {
                                MessagingDestination messagingDestination = MessagingDestination.MAP_LIST;
                                // The messaging view model receives a one-element contact list
                                // tagged with the MAP_LIST destination, and it is posted before
                                // navigation to the compose fragment starts.
                                ArrayList arrayList = new ArrayList();
                                arrayList.add(contactEntry2);
                                sharedMessageViewModel.postContacts(new MessagingEvent<>(messagingDestination, arrayList));
                                FragmentActivity fragmentActivity = this.fragment.getActivity();
                                if (fragmentActivity != null) {
                                    FragmentActivityExtKt.navigateToComposeFragment(fragmentActivity);
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("messageViewModel");
                                throw null;
                            }
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mapPinViewModel");
                        throw null;
                    }
                }
            } else {
                MapFragment mapFragment3 = this.fragment;
                // hide_contact only shows a toast with the hide_contact string, and no pin or
                // marker state changes here.
                String text = mapFragment3.getString(R.string.hide_contact);
                Intrinsics.checkNotNullExpressionValue(text, "fragment.getString(R.string.hide_contact)");
                mapFragment3.showToast(text);
            }
        } else {
            ContactsViewModel contactsViewModel4 = this.pinViewModel;
            if (contactsViewModel4 != null) {
                // Each row is a two-string list of a label and "(lat, lon)". When the context, the
                // pin or its location is missing, the dialog gets an empty list.
                ArrayList arrayList2 = new ArrayList();
                Context context = this.fragment.getContext();
                if (context != null && mapPin != null) {
                    Location location = mapPin.aLocation;
                    if (location != null) {
                        String[] strings = new String[2];
                        String string = context.getString(R.string.location);
                        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.location)");
                        strings[0] = string;
                        strings[1] = new StringBuilder().append('(').append(location.getLatitude()).append(", ").append(location.getLongitude()).append(')').toString();
                        arrayList2.add(new ArrayList<>(CollectionsKt.listOf(strings)));
                    }
                }
                // The dialog is opened through the view model's dialog factory with the tag
                // "CONTACT_INFO" and the current user id.
                contactsViewModel4.dialogFactory.showContactInfoDialog(userId, arrayList2, "CONTACT_INFO");
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mapPinViewModel");
                throw null;
            }
        }
        return true;
    }
}
