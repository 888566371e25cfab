/*
 * Fills one recycled row with a received chat message and shows one of three layouts chosen by the
 * message's type code. A date header above the row is shown when at least 24 hours have passed
 * since the previous message. Type 1 uses the text group, type 2 the image group, and any other
 * type a full layout with both text and an optional image. The other two groups are hidden on
 * every bind because the view may still hold an earlier message. After the layout is chosen, both
 * image views get click listeners that pass the message's image reference to the callback given at
 * construction.
 */
package app.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ESChatMessage;
import app.drawer.dsl.ViewUtils;
import app.error.text.ContactNameFormatter;
import app.error.text.UserInputFilters;
import app.images.ImageLoader;
import app.time.format.PermissionChecker;
import app.ui.binding.FullMessageBindingBase;
import app.ui.binding.ImageMessageBindingBase;
import app.ui.binding.MessageDetailBindingBase;

import com.bluebirdcorp.eptt.android.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReceiveMessageViewHolder
        extends RecyclerView.ViewHolder {

    /**
     * Called when either image view is tapped, with the current message's image reference, or an
     * empty string when the message has none, so the callback never receives null.
     */
    public final Function1<? super String, Unit> onImageClick;
    public final Context context;
    public final MessageDetailBindingBase binding;
    /**
     * Gives the fixed "MMM d yyyy" pattern for the day header and the per-message time text
     * through formatTimestamp.
     */
    public final PermissionChecker dateFormatter;

    public ReceiveMessageViewHolder(MessageDetailBindingBase rxBinding,
                             PermissionChecker dateFormatter, Context cxt,
                             Function1<? super String, Unit> receivedImage) {
        super(rxBinding.getRoot());
        this.binding = rxBinding;
        this.dateFormatter = dateFormatter;
        this.context = cxt;
        this.onImageClick = receivedImage;
    }

    /**
     * prevMessage is the row shown before this one. When it is null the difference is taken from
     * zero, so the day header is shown for any timestamp later than the first day of the epoch.
     */
    public final void bind(final ESChatMessage message,
                     ESChatMessage prevMessage) {

        MessageDetailBindingBase binding = this.binding;
        PermissionChecker dateFormatter = this.dateFormatter;

        // Counts whole 24-hour periods, not calendar days, and integer division drops any
        // remainder. For example, 30 hours apart gives 1 and shows the header, while 23 hours
        // apart gives 0 and hides it, even across midnight.
        long day = (message.timestamp - (prevMessage != null ? prevMessage.timestamp : 0)) / (1000 * 60 * 60 * 24);

        // txtMessageTimeStamp
        TextView dateTime = binding.senderText;

        long val = day;
        ViewUtils.setVisible(dateTime, val >= 1);

        dateTime = binding.senderText;

        PermissionChecker formatter = dateFormatter;
        long time = message.timestamp;
        // The date text is written whether or not the header is visible, so a hidden header still
        // holds this message's date.
        String timeStamp = formatter.getFormatter("MMM d yyyy").format(time);
        dateTime.setText(timeStamp);

        //  txtMessageContent
        TextView txtRxMessageContent = binding.headerText;

        // linkifyAll is applied to the content view before the text branch sets its text.
        UserInputFilters.linkifyAll(txtRxMessageContent);

        int type = message.type;

        TextView content, rxMessage;
        Group group;

        // Each branch makes exactly one of fourthGroup, secondGroup and headerGroup visible and
        // hides the other two. Without the hiding, a reused row could show two layouts at once.
        switch (type) {
            case 1: // text

                // txtSenderName
                rxMessage = binding.contentText;

                rxMessage.setText(ContactNameFormatter.getMessageSenderName(message.sender));

                //  rxTextGroup
                group = binding.fourthGroup;

                ViewUtils.setVisible(group, true);
                // txtTimeStamp
                rxMessage = binding.infoText;
                rxMessage.setText(dateFormatter.formatTimestamp(message.timestamp));

               TextView txtMessageContent = binding.headerText;

                CharSequence textContent;
                // Text is preferred, then summary, then a single space. For example, empty text
                // with the summary "Meeting" shows "Meeting".
                if (message.text.length() > 0) {
                    textContent = message.text;
                } else if (message.summary.length() > 0) {
                    textContent = message.summary;
                } else if (message.summary.length() == 0 && message.text.length() == 0) {
                    textContent = " ";
                } else {
                    String loading = txtMessageContent.getContext().getString(R.string.loading);
                    textContent = loading;
                }

                txtMessageContent.setText(textContent);

                group = binding.secondGroup;
                ViewUtils.setVisible(group, false);
                group = binding.headerGroup;
                ViewUtils.setVisible(group, false);
                break;
            case 2: // image
                group = binding.secondGroup;
                ViewUtils.setVisible(group, true);

                group = binding.fourthGroup;
                ViewUtils.setVisible(group, false);

                group = binding.headerGroup;
                ViewUtils.setVisible(group, false);


                // The image layout's time, sender and picture views sit in the nested
                // imageMessageBinding, not directly on the row binding.
                ImageMessageBindingBase imageMessageBinding = binding.imageMessageBinding;
                rxMessage = imageMessageBinding.txtTimeStampImv;
                rxMessage.setText(dateFormatter.formatTimestamp(message.timestamp));
                //  txtSenderNameImv
                rxMessage = imageMessageBinding.txtSenderNameImv;

                rxMessage.setText(ContactNameFormatter.getMessageSenderName(message.sender));

                // Without an image, the recycled view is cleared of whatever it showed before.
                if (message.image != null) {

                    ImageLoader imageLoader = ImageLoader.INSTANCE;
                    ImageLoader.loadImage(null, imageMessageBinding.imageBeingReceivedImv,
                            message.image, context);
                } else {
                    imageMessageBinding.imageBeingReceivedImv.setImageDrawable(null);
                }
                break;

            default:

                // Any type other than 1 or 2 lands here. The full layout shows time, sender,
                // content with the same text, summary, space fallback, and an image when one is
                // present.
                group = binding.headerGroup;
                ViewUtils.setVisible(group, true);

                group = binding.secondGroup;

                ViewUtils.setVisible(group, false);

                group = binding.fourthGroup;
                ViewUtils.setVisible(group, false);

                FullMessageBindingBase fullMessageBinding = binding.fullMessageBinding;
                content = fullMessageBinding.fullTxtTimeStamp;
                //    fullTxtTimeStamp
                content.setText(dateFormatter.formatTimestamp(message.timestamp));
                //  fullTxtSenderName
                rxMessage = fullMessageBinding.fullTxtSenderName;

                rxMessage.setText(ContactNameFormatter.getMessageSenderName(message.sender));

                // fullTxtMessageContent
                rxMessage = fullMessageBinding.fullTxtMessageContent;

                CharSequence fullContent;
                if (message.text.length() > 0) {
                    fullContent = message.text;
                } else if (message.summary.length() > 0) {
                    fullContent = message.summary;
                } else if (message.summary.length() == 0 && message.text.length() == 0) {
                    fullContent = " ";
                } else {
                    String loading = rxMessage.getContext().getString(R.string.loading);
                    fullContent = loading;
                }

                rxMessage.setText(fullContent);

                if (message.image != null) {

                    ImageLoader imageLoader = ImageLoader.INSTANCE;
                    ImageLoader.loadImage(null, fullMessageBinding.fullImageBeingReceived,
                            message.image, context);
                } else {
                    fullMessageBinding.fullImageBeingReceived.setImageDrawable(null);
                }
                break;
        }

        // Both listeners are set after the switch, whatever the type, so each bind replaces the
        // listener left by the previous message. The image is read from the captured message when
        // the click happens.
        binding.fullMessageBinding.fullImageBeingReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String link = message.image;
                if (link == null ) {
                    link = "";
                  }
                onImageClick.invoke(link);
            }
        });

        binding.imageMessageBinding.imageBeingReceivedImv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String image = message.image;
                if (image == null) {
                    image = "";
                }

                onImageClick.invoke(image);
            }
        });
    }

}
