/*
 * Shows one row per UiEntry in entries: onCreateViewHolder inflates a data-bound row and wraps it
 * in a ParticipantHolder, and onBindViewHolder fills that row's name text, alignment, colour and
 * presence icon from the entry at the row's position. The row count comes only from entries, so
 * whoever changes that list must also tell the adapter through RecyclerView's notify calls before
 * the next layout pass.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.error.text.UserInputFilters;
import app.tunables.TunableConfig;
import app.ui.binding.InCallPartBindingBase;
import app.ui.entry.UiEntry;
import app.ui.status.ContactNameFormatter;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

/**
 * Lists the participants of a call with their name and presence icon.
 */
@SuppressWarnings({"LocalVariableName", "ReturnOfCollectionOrArrayField", "FieldCanBeLocal"})
public final class CallAdapter
extends RecyclerView.Adapter {

    public ArrayList<Participant> participants;
    // Backs getItemCount and onBindViewHolder, and a position is an index into this list, so it
    // must not shrink between a count and the bind that follows it unless the adapter is notified.
    public List<UiEntry> entries;
    public final TunableConfig uiTunable;

    public CallAdapter(final TunableConfig uiTunable) {
        super();
        Intrinsics.checkNotNullParameter(uiTunable, "uiTunable");
        this.uiTunable = uiTunable;
        participants = new ArrayList<>();
        entries = new ArrayList<>();
    }

    // Keeps the inflated binding so that a bind can reach the name text and presence image without
    // looking the views up again.
    public final class ParticipantHolder
    extends RecyclerView.ViewHolder {
        public final InCallPartBindingBase binding;

        public ParticipantHolder(InCallPartBindingBase binding) {
            super(binding.getRoot());
            Intrinsics.checkNotNullParameter(binding, "binding");
            this.binding = binding;
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(
        @NonNull final RecyclerView.ViewHolder holder,
        final int position) {

        // The cast holds because onCreateViewHolder creates only ParticipantHolder rows.
        ParticipantHolder participantHolder = (ParticipantHolder) holder;
        Intrinsics.checkNotNullParameter(participantHolder, "holder");
        UiEntry callEntry = entries.get(position);
        Intrinsics.checkNotNullParameter(callEntry, "entry");

        InCallPartBindingBase binder = participantHolder.binding;

        TextView add_contactname_to_call = binder.partNameText;
        add_contactname_to_call.setText(callEntry.name);

        KeyListener keyListener = UserInputFilters.validCharsKeyListener;
        Context context = add_contactname_to_call.getContext();
        // Alignment follows the rtl boolean resource of the view's context; with no context the
        // name is aligned to START.
        boolean isRTL = context != null &&
            context.getResources().getBoolean(R.bool.rtl);

        int gravity = isRTL ? Gravity.END : Gravity.START;
        add_contactname_to_call.setGravity(gravity);

        // emergency entries are shown in opaque red
        int clr = callEntry.emergency ? 0xffff0000 : -1;
        // Any other entry gets -1, which as an ARGB colour int is opaque white. The colour is set
        // on every bind because a recycled row keeps the colour of its last entry.
        add_contactname_to_call.setTextColor(clr);

        TunableConfig uiTunable = this.uiTunable;
        Objects.requireNonNull(uiTunable);

        ImageView user_state_image = binder.presenceImage;

        Intrinsics.checkNotNullParameter(callEntry, "entry");
        int iconRes;
        // Listen-only entries use their own pair of icons: state 2 picks the available one and
        // every other state the not-available one. Other entries look their state up in
        // smallUserIconsByState and fall back to the grey user icon when the state has no mapping.
        if (!callEntry.listenOnly) {
            ContactNameFormatter formatter = ContactNameFormatter.INSTANCE;
            Integer iconidx = ContactNameFormatter.smallUserIconsByState.get(callEntry.state);
            iconRes = iconidx != null ? iconidx.intValue() : R.drawable.user_grey;
        } else {
            iconRes = callEntry.state == 2
                ? R.drawable.contact_listen_only_available
                : R.drawable.contact_listen_only_not_available;
        }

        user_state_image.setImageResource(iconRes);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater _inflater = LayoutInflater.from(parent.getContext());
        int default_id = InCallPartBindingBase.includeId;
        DataBindingComponent dummy_binding_component = DataBindingUtil.getDefaultComponent();
        // attachToParent is false because RecyclerView adds the row view to the parent itself.
        InCallPartBindingBase _binder = (InCallPartBindingBase)
            DataBindingUtil.inflate(
                _inflater,
                R.layout.in_call_view_list_item,
                parent,
                false,
                null);
        Intrinsics.checkNotNullExpressionValue(_binder,
        "InCallViewListItemBindin\u2026rent, false\n            )");
        return new ParticipantHolder(_binder);
    }
}
