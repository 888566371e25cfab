/*
 * Fills a recycled row with a message the user sent: a day header, delivery and read status, and
 * one of three layouts chosen by type code. Type 1 shows text, type 2 an image, and any other type
 * a header section with text and an optional image. The unused groups are hidden on every bind.
 * Each layout passes its own pair of status views to updateStatus. That method turns the adjusted
 * total, received and opened counts into status text and, when there are recipients, colored
 * bubble backgrounds. Tapping either image view passes the image reference, or an empty string, to
 * the callback given at construction.
 */
package app.chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ESChatMessage;
import app.drawer.dsl.ViewUtils;
import app.error.text.UserInputFilters;
import app.images.ImageLoader;
import app.time.format.PermissionChecker;
import app.ui.binding.DetailsBindingBase;

import com.bluebirdcorp.eptt.android.R;

import java.util.concurrent.TimeUnit;

import app.ptt.util.LogUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SendMessageViewHolder
        extends RecyclerView.ViewHolder {

    /**
     * Called with the current message's image reference when an image is tapped, or with an empty
     * string when there is none.
     */
    public final Function1<? super String, Unit> onImageClick;
    public final Context context;
    public final DetailsBindingBase binding;
    /**
     * Supplies the "MMM d yyyy" header format and the per-message time text.
     */
    public final PermissionChecker dateFormatter;

    public SendMessageViewHolder(DetailsBindingBase sendBinding,
                          PermissionChecker dateFormatter, Context ctx,
                          Function1<? super String, Unit> sentImage) {
        super(sendBinding.getRoot());
        this.binding = sendBinding;
        this.dateFormatter = dateFormatter;
        this.context = ctx;
        this.onImageClick = sentImage;
    }

    /**
     * A null message leaves the row as it was. A null prevMessage makes the difference run from
     * zero, which shows the day header.
     */
    public final void bind(final ESChatMessage message, ESChatMessage prevMessage) {

        if (message != null) {

            DetailsBindingBase binding = this.binding;
            PermissionChecker formatter = this.dateFormatter;

            long timestamp = message.timestamp;
            long prevTimestamp;
            if (prevMessage != null) {
                prevTimestamp = prevMessage.timestamp;
            } else {
                prevTimestamp = 0L;
            }

            // toDays truncates, so 36 hours gives 1 and shows the header, while 23 hours gives 0
            // and hides it.
            long daysDif = TimeUnit.MILLISECONDS.toDays(timestamp - prevTimestamp);

            TextView timeStampView = binding.labelText;
            timestamp = message.timestamp;
            String daySend = formatter.getFormatter("MMM d yyyy").format(timestamp);
            timeStampView.setText(daySend);

            timeStampView = binding.labelText;
            ViewUtils.setVisible(timeStampView, daysDif >= 1);

            TextView contentView = binding.valueText;
            UserInputFilters.linkifyAll(contentView);

            // Each count is lowered by one and floored at zero before use. For example, raw total
            // 3, received 2 and opened 1 become 2, 1 and 0.
            int total = message.total > 0 ? message.total - 1 : 0;
            int received = message.received > 0 ? message.received - 1 : 0;
            int opened = message.opened > 0 ? message.opened - 1 : 0;
            int sendTy = message.type;
            TextView readView;
            TextView deliveredView;
            String stm;

            // Each branch shows one of extraGroup, bodyGroup and headerGroup and hides the other
            // two, so a reused row never keeps a second layout visible.
            switch (sendTy) {
                case 1: // text
                    LogUtil.logWithType(LogUtil.format(" message of type text "), message.type, "SendMessVH");
                    Group group = binding.extraGroup;
                    ViewUtils.setVisible(group, true);
                    group = binding.bodyGroup;
                    ViewUtils.setVisible(group, false);

                    group = binding.headerGroup;
                    ViewUtils.setVisible(group, false);

                    TextView timeView = binding.statusText;
                    timeView.setText(dateFormatter.formatTimestamp(message.timestamp));
                    readView = binding.hintText;
                    deliveredView = binding.titleText;

                    // The status views here are hintText for read and titleText for delivered, and
                    // updateStatus takes read first.
                    this.updateStatus(readView, deliveredView, total, received, opened);


                    TextView txtContent = binding.valueText;

                    CharSequence content;
                    // Text wins over summary. When both are empty a single space is set, so the
                    // view's previous text is replaced.
                    if (message.text.length() > 0) {
                        content = message.text;
                    } else if (message.summary.length() > 0) {
                        content = message.summary;
                    } else if (message.summary.length() == 0 && message.text.length() == 0) {
                        content = " ";
                    } else {
                        String loading = txtContent.getContext().getString(R.string.loading);
                        content = loading;
                    }

                    txtContent.setText(content);
                    break;
                case 2: // image
                    group = binding.bodyGroup;
                    ViewUtils.setVisible(group, true);

                    group = binding.extraGroup;
                    ViewUtils.setVisible(group, false);
                    group = binding.headerGroup;

                    ViewUtils.setVisible(group, false);
                    // The image layout's time, status and picture views come from the nested
                    // footerSection.
                    TextView sectionTimeView = binding.footerSection.timeStampText;
                    //  txtTimeStampImageSent
                    sectionTimeView.setText(dateFormatter.formatTimestamp(message.timestamp));
                    //  txtReadImageSent
                    readView = binding.footerSection.deliveredStateText;
                    //  txtDeliveredStateImgSent
                    deliveredView = binding.footerSection.messageContentText;

                    // In this layout deliveredStateText is passed as the read view and
                    // messageContentText as the delivered view.
                    this.updateStatus(readView, deliveredView, total, received, opened);

                    // With no image the previous image of a recycled view is cleared.
                    if (message.image != null) {

                        ImageLoader imageLoader = ImageLoader.INSTANCE;
                        ImageLoader.loadImage(null, binding.footerSection.sentImage, message.image, context);
                    } else {
                        binding.footerSection.sentImage.setImageDrawable(null);
                    }
                    break;
                // Any type other than 1 or 2. The header section shows time, read and delivered
                // status, text content and an optional image.
                default:
                    group = binding.headerGroup;
                    ViewUtils.setVisible(group, true);

                    group = binding.bodyGroup;
                    ViewUtils.setVisible(group, false);


                    group = binding.extraGroup;
                    ViewUtils.setVisible(group, false);

                    sectionTimeView = binding.headerSection.timeStampText;
                    //  txtTimeStamp
                    sectionTimeView.setText(dateFormatter.formatTimestamp(message.timestamp));

                    readView = binding.headerSection.readText;
                    //  txtRead
                    deliveredView = binding.headerSection.deliveredStateText;
                    //  txtDeliveredState
                    this.updateStatus(readView, deliveredView, total, received, opened);


                    TextView txtMessageContent = binding.headerSection.messageContentText;

                    if (message.text.length() > 0) {
                        stm = message.text;
                    } else if (message.summary.length() > 0) {
                        stm = message.summary;
                    } else if (message.summary.length() == 0 && message.text.length() == 0) {
                        stm = " ";
                    } else {
                        stm = txtMessageContent.getContext().getString(R.string.loading);
                    }

                    txtMessageContent.setText(stm);

                    if (message.image != null) {

                        ImageLoader imageLoader = ImageLoader.INSTANCE;
                        ImageLoader.loadImage(null, binding.headerSection.sentImage, message.image, context);
                    } else {
                        binding.headerSection.sentImage.setImageDrawable(null);
                    }
            }

            // Both listeners are set after the switch, whatever the type, and replace any listener
            // from a previous bind. The image is read from the captured message at click time.
            binding.footerSection.sentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String image = message.image;
                    if (image == null) {
                        image = "";
                    }

                    onImageClick.invoke(image);
                }
            });

            binding.headerSection.sentImage.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Expects counts already lowered by one, as bind does. With one recipient it shows plain
     * delivered or undelivered and read or unread words. With more, it formats "received of total"
     * and "opened of total" strings.
     */
    public final void updateStatus(TextView readTextView, TextView deliveredTextView,
                              int total, int received, int opened) {
        int undelivered = R.string.undelivered;
        int unread = R.string.unread;

        // A total of zero or less only sets the undelivered and unread words, and the backgrounds
        // are left as they are.
        if (total > 0) {
            if (total == 1) {
                deliveredTextView.setText(this.context.getString(
                        received > 0 ? R.string.delivered : undelivered));
                readTextView.setText(this.context.getString(opened > 0 ? R.string.read : unread));
            } else {
                deliveredTextView.setText(context.getString(R.string.delivered_summary, received, total));
                readTextView.setText(context.getString(R.string.read_summary, opened, total));
            }
            int greenBubble = R.drawable.send_delivered_green_bubble;
            int redBubble = R.drawable.send_delivered_red_bubble;
            int yellowBubble = R.drawable.send_message_yellow_bubble;

            // At least total gives green, some gives yellow, none gives red. For example, total 2
            // with received 1 gives yellow, and opened 0 gives red on the read view.
            int deliveredBubble = received >= total ? greenBubble : received > 0 ? yellowBubble : redBubble;

            deliveredTextView.setBackgroundResource(deliveredBubble);

            int bubbleStatus = opened >= total ? greenBubble : opened > 0 ? yellowBubble : redBubble;

            readTextView.setBackgroundResource(bubbleStatus);

        } else {
            deliveredTextView.setText(this.context.getString(R.string.undelivered));
            readTextView.setText(this.context.getString(R.string.unread));
        }

    }
}
