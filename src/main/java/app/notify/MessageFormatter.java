/*
 * Builds the styled text for a message notification. It holds a newline, the sender's user name in
 * bold, an optional group name in parentheses, then the summary text or "image".
 */
package app.notify;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import app.messaging.model.HtmlText;

import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;

/**
 * Formatting support for the Message notifier
 */

public final class MessageFormatter {
  public ESChatService service;

  public MessageFormatter(final ESChatService service) {
    this.service = service;
  }

  public final Spannable formatMessage(MessageMetaData message){
    Spannable spannable;
    if (message != null) {
      MessageParticipant sender = message.sender;

      // Covers the leading newline plus the user name, so the bold span ends right after the name;
      // for "bob" it is 4, bolding "\nbob".
      int lineLength = 1 + (sender != null && sender.username != null ? sender.username.length() : 0);

      // Group name and type
      String suffix = "";

      if (message.group != null) {
        String group = message.group;
        int index = group.length();
        // Cuts at the first '%' if there is one, else at the first '@', else keeps the whole name;
        // "ops%1" gives " (ops)".
        if (group.contains("%")) {
          index = group.indexOf('%');
        } else if (group.contains("@")) {
          index = group.indexOf('@');
        }
        String groupName = group.substring(0, index);

        suffix = " (" + groupName + ")";
      }

      String message_;
      if (message.summary != null)
        message_ = HtmlText.stripHtmlTrimmed(message.summary);
      else {
        // Type bit 2 marks an image message
        if ((message.type & 2) == 2)
          message_ = "image";
        else
          message_ = "";
      }

      // Use span to draw sender in the bold font.
      spannable = new SpannableString(
          "\n" +
          ((sender != null ? sender.username : "")) + suffix + " " +
          message_
      );

      // Bold sender text
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, lineLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // Everything after the name, the group suffix and the text, is set to normal style.
      spannable.setSpan(new StyleSpan(Typeface.NORMAL), lineLength, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      // A null message yields an empty spannable rather than null.
      spannable = new SpannableString("");
    }
    return spannable;
  }
}
