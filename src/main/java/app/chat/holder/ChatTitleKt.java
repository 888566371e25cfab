/*
 * Builds toolbar titles for a chat conversation and fills a message preview row. threadTitle picks
 * one of three cases from the record state. A stateCode of -1 joins the names of the other
 * participants. Any other stateCode is looked up as a group. When channels are also present, the
 * first channel's contact name is put in front of the group name. Every title is copied from one
 * empty seed title through copyWithDefaults: text results pass 0 and 1, and fallbacks pass
 * R.string.unknown, null and 2. bindMessageContent sets attachment icon visibility and preview
 * text from the message type.
 */
package app.chat.holder;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.RecordState;
import app.call.GroupDndUseCase;
import app.chat.ESChatMessageMetaData;
import app.drawer.dsl.ViewUtils;
import app.error.text.ContactNameFormatter;
import app.ptt.util.LogUtil;
import app.viewmodel.MessToolBarTitle;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.MessageParticipant;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChatTitleKt {

    /**
     * Takes the first matching case in this order: participant names, group without channels, then
     * group with channels. Anything else falls back to the unknown title. The uid is used only to
     * leave the current user out of the participant list.
     */
    public static final MessToolBarTitle threadTitle(
            ESChatMessageMetaData convThread,
            int uid,
            GroupDndUseCase grpUsc,
            ContactListUseCase contListUsc
    ) {
        // Seed title that every branch copies from; it is never returned itself.
        MessToolBarTitle title = new MessToolBarTitle(-1, "");

        // Collects one sender name per other participant, in participant order.
        ArrayList<String> messRv = new ArrayList<>();

        RecordState cxtInfo = convThread.cxtInfo;
        int stateCode = cxtInfo.stateCode;
        MessToolBarTitle result;

        // stateCode == -1: the title is built from the names of the other participants
        if (stateCode == -1 && convThread.messPart != null) {
            messRv.clear();

            ArrayList<MessageParticipant> others = new ArrayList<>();
            for (MessageParticipant participant : convThread.messPart) {
                // ignore current uid
                if (participant.uid != uid) {
                    others.add(participant);
                }
            }
            // An empty list is turned into null so the unknown fallback below applies. For
            // example, if the only participant has the current uid, nobody is left and the title
            // is unknown.
            if (others.isEmpty()) {
                others = null;
            }
            if (others != null) {
                Iterator<MessageParticipant> iterator = others.iterator();
                while (iterator.hasNext()) {
                    messRv.add(ContactNameFormatter.getMessageSenderName(iterator.next()));
                }
                if (!messRv.isEmpty()) {
                    // Several names are joined with a comma and no space, so senders 5 and 9 named
                    // X and Y give "X,Y"; a single name is used as it is.
                    if (messRv.size() > 1) {
                        result = MessToolBarTitle.copyWithDefaults(title, 0, TextUtils.join(",", messRv), 1);
                    } else if (messRv.size() == 1) {
                        result = MessToolBarTitle.copyWithDefaults(title, 0, messRv.get(0), 1);
                    } else {
                        result = MessToolBarTitle.copyWithDefaults(title, R.string.unknown, null, 2);
                    }
                } else {
                    result = MessToolBarTitle.copyWithDefaults(title, R.string.unknown, null, 2);
                }
            } else {
                result = MessToolBarTitle.copyWithDefaults(title, R.string.unknown, null, 2);
            }
        } else if (stateCode != -1 && cxtInfo.channels == null) {
            GroupList.Entry groupEntry = grpUsc.getGroupByGid(stateCode);
            String externalAlias = groupEntry != null ? groupEntry.externalAlias : null;
            // The suffix is aliasPrefix plus the external alias only when the alias is non-empty.
            // Otherwise an empty suffix is passed to formatGroupName.
            String aliasSuffix = externalAlias != null && externalAlias.length() != 0
                    ? ContactNameFormatter.aliasPrefix + groupEntry.externalAlias
                    : "";
            result = MessToolBarTitle.copyWithDefaults(title, 0,
                    groupEntry != null ? LogUtil.formatGroupName(groupEntry, new StringBuilder(), aliasSuffix) : "", 1);
        } else {
            // Reached either with stateCode -1 and no participant list, or with a non-null channel
            // array. The first case skips straight to the unknown title.
            if (stateCode != -1) {
                int[] channels = cxtInfo.channels;
                if (channels != null) {
                    // An empty channel array gives the unknown title. Only the first channel entry
                    // is used otherwise.
                    if (channels.length != 0) {
                        // A null display name becomes an empty string so the concatenation below
                        // never contains "null".
                        String currentMemberStatus =
                                ContactNameFormatter.getContactDisplayName(contListUsc.getEntry(channels[0]), false);
                        if (currentMemberStatus == null) {
                            currentMemberStatus = "";
                        }

                        GroupList.Entry groupEntry = grpUsc.getGroupByGid(convThread.cxtInfo.stateCode);
                        String externalAlias = groupEntry != null ? groupEntry.externalAlias : null;
                        String aliasSuffix = externalAlias != null && externalAlias.length() != 0
                                ? ContactNameFormatter.aliasPrefix + groupEntry.externalAlias
                                : "";

                        // The text has a leading space, then the contact name, " : ", then the
                        // formatted group. Contact C in group G gives " C : G", and a missing
                        // group leaves " C : ".
                        String previewContent = " " + currentMemberStatus + " : "
                                + (groupEntry != null
                                ? LogUtil.formatGroupName(groupEntry, new StringBuilder(), aliasSuffix)
                                : "");

                        // Returns at once instead of going through result, unlike the other
                        // branches.
                        return MessToolBarTitle.copyWithDefaults(title, 0, previewContent, 1);
                    }
                    return MessToolBarTitle.copyWithDefaults(title, R.string.unknown, null, 2);
                }
            }
            result = MessToolBarTitle.copyWithDefaults(title, R.string.unknown, null, 2);
        }

        return result;
    }

    /**
     * Type 2 shows the icon with the fixed image_sent text. Type 1 hides the icon. Every other
     * type shows both the icon and the message text.
     */
    public static final void bindMessageContent(ESChatMessageMetaData message, ImageView imvAttachment,
            TextView txtContent, Context cxt) {
        switch (message.type) {
            case 2:
                ViewUtils.setVisible(imvAttachment, true);
                txtContent.setText(cxt.getString(R.string.image_sent));
                break;
            case 1:
                ViewUtils.setVisible(imvAttachment, false);
                // TextUtils.isEmpty counts both null and "" as empty, so the summary is shown in
                // either case.
                txtContent.setText(TextUtils.isEmpty(message.text) ? message.summary : message.text);
                break;
            default:
                txtContent.setText(TextUtils.isEmpty(message.text) ? message.summary : message.text);
                ViewUtils.setVisible(imvAttachment, true);
                break;
        }
    }
}
