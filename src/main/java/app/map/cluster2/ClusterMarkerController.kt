/*
 * Drives the info window and popup menu for clustered pins on a Google map. A cluster click stores
 * the cluster in selectedCluster without consuming the event, getInfoContents records the tapped
 * marker and fills a reused view with its title, and a click on the cluster info window builds a
 * popup menu from that stored state. Menu choices then act on the same stored cluster and marker:
 * posting contacts for messaging, launching navigation, showing a summary dialog or showing a
 * message. The menu reflects the right cluster only if onClusterClick and getInfoContents ran
 * before the info-window click.
 */
package app.map.cluster2

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import app.notify.NotifyUtils
import app.error.text.ContactNameFormatter
import app.map.context.MapPin
import app.map.model.ContactsViewModel
import app.messaging.model.MessagingEvent
import app.viewmodel.SharedMessageViewModel
import com.bluebirdcorp.eptt.android.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.milalia.eptt.android.fragment.MapFragment
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination

class ClusterMarkerController(private val fragment: MapFragment)
    : GoogleMap.InfoWindowAdapter, PopupMenu.OnMenuItemClickListener,
    ClusterManager.OnClusterClickListener<MapPin>,
    ClusterManager.OnClusterInfoWindowClickListener<MapPin> {

    /**
     * Inflated once with no parent and reused for every info window, so each call to
     * getInfoContents overwrites the previous contents.
     */
    private val infoWindowView: View = fragment.layoutInflater.inflate(R.layout.map_marker_cluster_info_window, null)
    private var selectedMarker: Marker? = null
    private var selectedCluster: Cluster<MapPin>? = null
    private lateinit var messageViewModel: SharedMessageViewModel
    private lateinit var mapPinViewModel: ContactsViewModel

    /**
     * The view models are assigned only when a parent fragment exists; otherwise any later read of
     * these lateinit properties throws.
     */
    init {
        val parentFragment = fragment.parentFragment
        if (parentFragment != null) {
            // Scoping to the parent fragment makes these the same view model instances that other
            // fragments under that parent obtain.
            mapPinViewModel = ViewModelProvider(parentFragment, fragment.eschatViewModelFactory).get(ContactsViewModel::class.java)
            messageViewModel = ViewModelProvider(parentFragment, fragment.eschatViewModelFactory).get(SharedMessageViewModel::class.java)
        }
    }

    /**
     * Returning null makes the map keep its default window frame and ask getInfoContents for the
     * inner view.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View {
        // Kept so the menu actions can use this marker's position and hide its window later.
        selectedMarker = marker
        val summaryView = infoWindowView.findViewById<TextView>(R.id.summary)!!
        val title = SpannableString(marker.title)
        title.setSpan(ForegroundColorSpan(Color.BLACK), 0, title.length, 0)
        summaryView.text = title
        return infoWindowView
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<MapPin>?) {
        val viewModel = mapPinViewModel
        // Pins without a participant or userId are dropped; a null cluster leaves both lists null.
        val contactIds = cluster?.items?.mapNotNull { it?.participant?.userId }
        val contacts = contactIds?.mapNotNull { viewModel.getContactEntry(it) }
        fragment.context?.let { context ->
            val clusterInfoWindowMenu = PopupMenu(context, fragment.binding.menuAnchorLayout)
            clusterInfoWindowMenu.setOnMenuItemClickListener(this@ClusterMarkerController)
            val inflater: MenuInflater = clusterInfoWindowMenu.menuInflater
            inflater.inflate(R.menu.menu_map_cluster, clusterInfoWindowMenu.menu)
            // The count comes from selectedCluster set in onClusterClick, not from the cluster
            // argument, and falls back to 0.
            clusterInfoWindowMenu.menu.findItem(R.id.name)?.title = context.getString(R.string.clustered_users_title, selectedCluster?.size ?: 0)
            clusterInfoWindowMenu.menu.findItem(R.id.location).isVisible = selectedCluster?.position != null
            selectedCluster?.position?.let { clusterPosition ->
                clusterInfoWindowMenu.menu.findItem(R.id.location)?.title = "(${clusterPosition.latitude}, ${clusterPosition.longitude})"
            }
            // Because map keeps the list size, this is true whenever at least one contact entry
            // was found, whatever rxMessages holds, and null when the cluster was null.
            val hasRxMessages = contacts?.map { it.rxMessages }?.isNotEmpty()
            val messageMi = clusterInfoWindowMenu.menu.findItem(R.id.send_message)
            messageMi.isVisible = mapPinViewModel.commonUseCase.isFeatureAvailable() && hasRxMessages == true
            clusterInfoWindowMenu.show()
        }
        // Runs even when the fragment has no context and no menu was shown.
        selectedMarker?.hideInfoWindow()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Every branch returns true, so any item click counts as handled.
        return when (item?.itemId) {
            R.id.send_message -> {
                // Entries the view model cannot find are dropped, and the rest are copied into an
                // ArrayList for the event before opening the compose screen.
                selectedCluster?.items?.map { it?.participant?.userId }?.mapNotNull { mapPinViewModel.getContactEntry(it) }?.let { contacts ->
                    messageViewModel.postContacts(MessagingEvent(MessagingDestination.MAP_LIST, ArrayList(contacts)))
                    fragment.activity?.navigateToComposeFragment()
                }
                true
            }
            R.id.navigate_to -> {
                selectedMarker?.let {
                    // A marker at latitude 1.5 and longitude 2.5 gives the URI
                    // "google.navigation:q=1.5,2.5".
                    val gmmIntentUri = Uri.parse("google.navigation:q=${it.position.latitude},${it.position.longitude}")
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    fragment.activity?.let { activity ->
                        mapIntent.resolveActivity(activity.packageManager)?.let {
                            activity.startActivity(mapIntent)
                        }
                    }
                }
                true
            }
            R.id.cluster_info -> {
                fragment.context?.let { context ->
                    val messageCount = selectedCluster?.size ?: 0
                    val maxDistance =
                        selectedCluster?.let { fragment.context?.let { c -> NotifyUtils.formatDistance(c, NotifyUtils.computeMaxDistance(it.items)) } } ?: "0"
                    // Names are one per line after a blank line, so pins A and B give "\n\nA\nB".
                    val participants = selectedCluster?.let { cluster ->
                        "\n\n" + (cluster.items?.map { mapPin ->
                            ContactNameFormatter.getParticipantName(mapPin?.participant)
                        }?.joinToString("\n") ?: "")
                    }?: ""
                    // The coordinates come from selectedMarker and print as "null" inside the
                    // parentheses when no marker was recorded.
                    mapPinViewModel.dialogFactory.showNoOpDialog(
                        context.getString(R.string.clustered_users),
                        context.getString(R.string.cluster_info_contents_details, messageCount, maxDistance, "(${selectedMarker?.position?.latitude}, ${selectedMarker?.position?.longitude})", participants),
                        "TAG_CLUSTER_INFORMATION",
                        context.getString(R.string.ok))
                }
                true
            }
            R.id.hide_cluster -> {
                // This option and the two below only show a message string and change nothing on
                // the map.
                fragment.showMessage(fragment.getString(R.string.hide_cluster))
                true
            }
            R.id.decluster -> {
                fragment.showMessage(fragment.getString(R.string.decluster))
                true
            }
            R.id.decluster_map -> {
                fragment.showMessage(fragment.getString(R.string.decluster_map))
                true
            }
            else -> {
                // Unknown item ids are still reported as handled.
                true
            }
        }
    }

    // Remembers the clicked cluster for the menu; the click is not consumed.
    override fun onClusterClick(cluster: Cluster<MapPin>?): Boolean {
        selectedCluster = cluster
        return false
    }
}
