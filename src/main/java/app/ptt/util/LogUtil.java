/*
 * Groups small static helpers that build log text, resource strings, packets, maps and queued
 * group calls, each wrapping a few library calls. Many helpers come as identical copies under
 * different names. Most methods taking a StringBuilder append into it, so text accumulates across
 * calls on the same builder, while those taking a CharSequence only read it. Logging goes through
 * Debugger except in the two Log.d helpers, and every logging helper takes the tag as its last
 * argument.
 */
package app.ptt.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.call.adhoc.CallManager;
import app.call.adhoc.GroupCallSelect;
import app.drawer.dsl.ViewUtils;
import app.eventqueue.EventQueue;
import app.notify.NotifyUtils;

import com.milalia.eptt.android.dialog.ContactInfoDialog;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.NetworkTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

import kotlin.jvm.internal.Intrinsics;

public class LogUtil
{
    /**
     * Loads the string resource defaultText, throws if it is null with CONTACT_TYPE_DEFAULT_TEXT
     * as the expression text in the message, then wraps it through span, bold and gray, with span
     * innermost.
     */
    public static SpannableString buildContactSpannable(ContactInfoDialog contactInfoDialog, int defaultText, String CONTACT_TYPE_DEFAULT_TEXT, ContactInfoDialog contactInfoDialog2, ContactInfoDialog contactInfoDialog3, ContactInfoDialog contactInfoDialog4) {
        String contactType = contactInfoDialog.getResources().getString(defaultText);
        Intrinsics.checkNotNullExpressionValue(contactType, CONTACT_TYPE_DEFAULT_TEXT);
        return ViewUtils.INSTANCE.gray(contactInfoDialog4, ViewUtils.INSTANCE.bold(contactInfoDialog3, ViewUtils.INSTANCE.span(contactInfoDialog2, contactType)));
    }

    /**
     * Only enqueues a new GroupCallSelect; nothing of the call runs inside this method.
     * scheduleGroupCall below does the same.
     */
    public static void startGroupCall(CallManager callManager, boolean z, GroupList.Entry entry, EventQueue eventQueue) {
        eventQueue.enqueue(new GroupCallSelect(callManager, z, entry));
    }

    /**
     * Packs v1 through v4 with pack8, in argument order.
     */
    public static void initHeader(Packet packet, int v1, int v2, int v3, int v4) {
        packet.pack8(v1);
        packet.pack8(v2);
        packet.pack8(v3);
        packet.pack8(v4);
    }

    /**
     * The data protocol's header: the 16-bit call id, sequence and voice length, then the first
     * byte after them (the length of the first IE).
     */
    public static void initDataHeader(Packet packet, int callId, int seq, int voiceLength, int next) {
        packet.pack16(callId);
        packet.pack8(seq);
        packet.pack8(voiceLength);
        packet.pack8(next);
    }

    /**
     * Unlike the Debugger helpers this logs through Android's Log.d; the first argument is the
     * prefix and the last the tag, whatever their names say.
     */
    public static void logDebugInt(String PREFIX_DISCONNECT_STATUS, int aInt, String ENTITY_RTSP) {
        Log.d(ENTITY_RTSP, PREFIX_DISCONNECT_STATUS + aInt);
    }

    public static void logInt(String PREFIX_DISCONNECT_STATUS, int aInt, String ENTITY_RTSP) {
        // Same text as logDebugInt, but sent through Debugger.i instead of Log.d.
        Debugger.i(ENTITY_RTSP, PREFIX_DISCONNECT_STATUS + aInt);

    }

    /**
     * Concatenating e uses its toString, the class name and message, not the stack trace.
     */
    public static void logWithException(String PREFIX_DISCONNECT_STATUS, Exception e, String ENTITY_RTSP) {
        Debugger.w(ENTITY_RTSP, PREFIX_DISCONNECT_STATUS + e);
    }

    public static void logInfoPair(String PREFIX_DISCONNECT_STATUS, String string, String ENTITY_RTSP) {
        // string is concatenated as is; a null string logs as null.
        Debugger.i(ENTITY_RTSP, PREFIX_DISCONNECT_STATUS + string);
    }

    public static void logFlag(String PREFIX_DISCONNECT_STATUS, boolean b, String ENTITY_RTSP) {
        Debugger.i(ENTITY_RTSP, PREFIX_DISCONNECT_STATUS + b);
    }

    /**
     * Appends into the caller's builder, so text piles up over calls. Example: packetBuff holding
     * state= with 3 logs state=3; a later call with 4 logs state=34.
     */
    public static void appendIntLog(StringBuilder packetBuff, int state, String ENTITY_RTSP) {
        packetBuff.append(state);
        Debugger.i(ENTITY_RTSP, packetBuff.toString());
    }

    /**
     * Maps status to the drawable for resId, replacing any drawable already under that key, and
     * returns resId2 boxed, unrelated to what was stored. Context.getDrawable throws
     * Resources.NotFoundException for an unknown id.
     */
    public static Integer putDrawable(Context context, int resId, HashMap levelMap, Integer status, int resId2) {
        levelMap.put(status, context.getDrawable(resId));
        return resId2;
    }


    public static void appendIntStringLog(StringBuilder packetBuff, int mSeverity, String s, String ENTITY_RTSP) {
        // Appends mSeverity as decimal text and then s; both stay in packetBuff for later calls.
        packetBuff.append(mSeverity);
        packetBuff.append(s);
        Debugger.i(ENTITY_RTSP, packetBuff.toString());
    }

    public static void appendLongLog(StringBuilder packetBuff, long mTimestamp, String ENTITY_RTSP) {
        // mTimestamp goes in as the decimal digits of the long, with no date formatting.
        packetBuff.append(mTimestamp);
        Debugger.i(ENTITY_RTSP, packetBuff.toString());

    }

    public static void appendStringLog(StringBuilder packetBuff, String mPriority, String ENTITY_RTSP) {
        packetBuff.append(mPriority);
        Debugger.i(ENTITY_RTSP, packetBuff.toString());

    }

    public static void appendStringDebugLog(StringBuilder packetBuff, String s, String ENTITY_RTSP)
    {
        packetBuff.append(s);
        // Unlike the neighbouring helpers, this logs through Debugger.s.
        Debugger.s(ENTITY_RTSP, packetBuff.toString());
    }

    /**
     * Only appends b, c and string; nothing is logged or returned, so the caller reads the result
     * from packetBuff.
     */
    public static void appendBoolCharString(StringBuilder packetBuff, boolean b, char c, String string) {
        packetBuff.append(b);
        packetBuff.append(c);
        packetBuff.append(string);
    }

    public static void appendBoolLog(StringBuilder packetBuff, boolean b, String ENTITY_RTSP) {
        // Appends true or false, then logs everything in packetBuff.
        packetBuff.append(b);
        Debugger.i(ENTITY_RTSP, packetBuff.toString());
    }

    /**
     * Duplicate codes collapse in the set, so it grows by zero to four entries.
     */
    public static void addAllStrings(HashSet hashSet, String CODEC_HEVC, String CODEC_AVC, String SERVER_AUDIO_CODEC_AMR_WB, String SERVER_AUDIO_CODEC_AAC) {
        hashSet.add(CODEC_HEVC);
        hashSet.add(CODEC_AVC);
        hashSet.add(SERVER_AUDIO_CODEC_AMR_WB);
        hashSet.add(SERVER_AUDIO_CODEC_AAC);
    }

    /**
     * Same pattern as putDrawable but stores the value from NotifyUtils.drawableToBitmap.
     */
    public static Integer putResourceDrawable(Context context, int resId, HashMap levelMap, Integer status, int resId2) {
        levelMap.put(status, NotifyUtils.drawableToBitmap(context, resId));
        return resId2;
    }

    /**
     * Throws if getString yields null, with name as the expression text in the message.
     */
    public static String getResourceString(Context context, int resourceId, String name) {
        String text = context.getResources().getString(resourceId);
        Intrinsics.checkNotNullExpressionValue(text, name);
        return text;
    }

    /**
     * Sets the first preference's on summary to textFullNotification and its off summary to the
     * string ViewUtils gets from the second; the third's string is returned, not set on any
     * preference.
     */
    public static String setPreferenceSummaries(SwitchPreference prefRequestPopupNotifications, String textFullNotification, SwitchPreference prefRequestQuickNotification, int textQuickNotification, SwitchPreference prefRequestTitlebarNotification, int textTitlebarNotification) {
        prefRequestPopupNotifications.setSummaryOn(textFullNotification);
        prefRequestPopupNotifications.setSummaryOff(ViewUtils.INSTANCE.getString(prefRequestQuickNotification, textQuickNotification));
        return ViewUtils.INSTANCE.getString(prefRequestTitlebarNotification, textTitlebarNotification);
    }

    public static String appendRecyclerState(RecyclerView mPool, StringBuilder sb) {
        // Starts with a space; a missing adapter or layout manager is appended as null. The
        // returned text includes anything already in sb.
        sb.append(" ").append(mPool).append(", adapter:").append(mPool.getAdapter()).append(", layout:").append(mPool.getLayoutManager()).append(", context:").append(mPool.getContext());
        return sb.toString();
    }

    public static String appendTo(MapContextEnum singleHTMLLoaded, StringBuilder sb, char c) {
        // Appends the enum's ordinal, not its name, then c.
        sb.append(singleHTMLLoaded.ordinal());
        sb.append(c);
        return sb.toString();
    }

    /**
     * Scales the from-to gap by progress and adds start, which need not equal from. Example: to
     * 10, from 2, progress 0.5 and start 2 give 6.
     */
    public static float interpolate(float to, float from, float progress, float start) {
        return ((to - from) * progress) + start;
    }

    /**
     * Appends entry.getName(), then string; a null name becomes the text null.
     */
    public static String appendEntryName(GroupList.Entry entry, StringBuilder sb, String string) {
        sb.append(entry.getName());
        sb.append(string);
        return sb.toString();
    }

    /**
     * Returns a String; the one-argument format below returns a StringBuilder instead.
     */
    public static String format(String INTERRUPTED_PREFIX, int mUrl) {
        return INTERRUPTED_PREFIX + mUrl;
    }

    /**
     * Example: prefix state=, 2 and suffix ! give state=2!.
     */
    public static String concatIntSuffix(String INTERRUPTED_PREFIX, int state, String string2) {
        return INTERRUPTED_PREFIX + state + string2;
    }

    public static String concatLong(String INTERRUPTED_PREFIX, long millis) {
        return INTERRUPTED_PREFIX + millis;

    }

    public static String concatUri(String INTERRUPTED_PREFIX, Uri image) {
        return INTERRUPTED_PREFIX + image;
    }

    /**
     * fragment contributes its toString text between the two strings.
     */
    public static String concatFragment(String INTERRUPTED_PREFIX, Fragment fragment, String MAP_FRAGMENT_TAG) {
        return INTERRUPTED_PREFIX + fragment + MAP_FRAGMENT_TAG;
    }

    public static String concatObject(String INTERRUPTED_PREFIX, Object aThis) {
        return INTERRUPTED_PREFIX + aThis;
    }

    public static String concatStrings(String CODEC_OPUS, String string) {
        return CODEC_OPUS + string;
    }

    public static String concatThreeStrings(String SERVER_AUDIO_CODEC_AMR_WB, String string, String string2) {
        return SERVER_AUDIO_CODEC_AMR_WB + string + string2;
    }

    /**
     * Appends the int's decimal text, then string, and returns all text in packetBuff.
     */
    public static String buildName(StringBuilder packetBuff, int mEntryId, String string) {
        packetBuff.append(mEntryId);
        packetBuff.append(string);
        return packetBuff.toString();
    }

    public static Packet newPacket(NetworkTransport networkTransport) {
        return new Packet();
    }

    /**
     * Appends method then requestLine and returns everything in url, including earlier text.
     */
    public static String appendTwoStrings(StringBuilder url, String method, String requestLine) {
        url.append(method);
        url.append(requestLine);

        return url.toString();
    }

    /**
     * b is appended as true or false, then string.
     */
    public static String appendBoolString(StringBuilder packetBuff, boolean b, String string) {
        packetBuff.append(b);
        packetBuff.append(string);

        return packetBuff.toString();
    }

    /**
     * Appends the parser's current position description, then mBody.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder packetBuff, String mBody) {
        packetBuff.append(parser.getPositionDescription());
        packetBuff.append(mBody);

        return packetBuff.toString();
    }

    /**
     * Appending after construction keeps guid as text; passing a char to the constructor would
     * pick StringBuilder(int) and use it as the capacity.
     */
    public static StringBuilder newBuilderChar(char guid) {
        StringBuilder builder = new StringBuilder();
        builder.append(guid);
        return builder;
    }

    public static StringBuilder newBuilderString(String message) {
        return new StringBuilder()
                .append(message);
    }

    /**
     * Appends the three parts in order, guid as decimal text.
     */
    public static StringBuilder newBuilderStringIntString(String USB_AUDIO_SOURCE_EXCHANGE, int guid, String string) {
        return new StringBuilder()
                .append(USB_AUDIO_SOURCE_EXCHANGE)
                .append(guid)
                .append(string);
    }

    /**
     * Appends five parts in order: string, int, string, int, string.
     */
    public static StringBuilder newBuilderFromParts(String PTT_KEY_MED,
                                                    int keyMed,
                                                    String TAG_CAPABILITY_CONTENT_TYPE,
                                                    int ptt_key_med,
                                                    String TAG_CAPABILITY_FIELD_TYPE) {
        return new StringBuilder()
                .append(PTT_KEY_MED)
                .append(keyMed)
                .append(TAG_CAPABILITY_CONTENT_TYPE)
                .append(ptt_key_med)
                .append(TAG_CAPABILITY_FIELD_TYPE);
    }

    public static StringBuilder newBuilderPair(String PREFIX_UNKNOWN_CALLER, String string) {
        return new StringBuilder()
                .append(PREFIX_UNKNOWN_CALLER)
                .append(string);
    }

    public static StringBuilder newBuilderTriple(String CODEC_HEVC, String H264_PROFILE_BASELINE, String string2) {
        return new StringBuilder()
                .append(CODEC_HEVC)
                .append(H264_PROFILE_BASELINE)
                .append(string2);
    }

    /**
     * b becomes true or false between the two strings.
     */
    public static StringBuilder newBuilder(String string, boolean b, String string2) {
        return new StringBuilder()
                .append(string)
                .append(b)
                .append(string2);
    }

    /**
     * Returns a new packet with aT1 and then aT2 packed through pack8.
     */
    public static Packet createPacket(NetworkTransport networkTransport, int aT1, int aT2)  {
        Packet packet = new Packet();
        packet.pack8(aT1);
        packet.pack8(aT2);
        return packet;
    }

    /**
     * Stores existing under status, boxed to Integer, then starts a new list of capacity
     * newCapacity holding addValue. A negative capacity makes the ArrayList constructor throw
     * IllegalArgumentException.
     */
    public static ArrayList putListAndCreate(int status, HashMap levelMap, ArrayList existing, int newCapacity, String addValue) {
        levelMap.put(status, existing);
        ArrayList list =  new ArrayList(newCapacity);
        list.add(addValue);
        return list;
    }

    /**
     * Adds the value to complete and stores template under status, then returns a new empty list;
     * unlike putListAndCreate, the value goes into the old list.
     */
    public static ArrayList addAndPutList(ArrayList complete, String applyLogIndicatorToSdp, int status, HashMap levelMap, ArrayList template, int newCapacity) {
        complete.add(applyLogIndicatorToSdp);
        levelMap.put(status, template);
        return new ArrayList(newCapacity);
    }

    /**
     * builder, startBuilder, startMessage, newMessage, buildMessage and format with one argument
     * do the same: a new builder holding message, or the text null when message is null.
     */
    public static StringBuilder newBuilder(String message) {
        return new StringBuilder().append(message);
    }

    public static StringBuilder builder(String message) {
        return new StringBuilder().append(message);
    }

    public static StringBuilder startBuilder(String message) {
        return new StringBuilder().append(message);
    }

    public static StringBuilder startMessage(String message) {
        return new StringBuilder().append(message);
    }

    public static StringBuilder newMessage(String message) {
        return new StringBuilder().append(message);
    }

    public static StringBuilder buildMessage(String message) {
        return new StringBuilder().append(message);
    }

    public static StringBuilder format(String message) {
        return new StringBuilder().append(message);
    }

    /**
     * Returns the text of the two parts, not a builder.
     */
    public static String buildMessage(String message, Object value) {
        // A null value adds the text null: buildMessage with id= and null gives id=null.
        return message + value;
    }

    /**
     * newFlagMessage and startFlagMessage below are identical: message, the flag as true or false,
     * then suffix.
     */
    public static StringBuilder builderWithFlag(String message, boolean flag, String suffix) {
        return new StringBuilder().append(message).append(flag).append(suffix);
    }

    public static StringBuilder newFlagMessage(String message, boolean flag, String suffix) {
        return new StringBuilder().append(message).append(flag).append(suffix);
    }

    public static StringBuilder startFlagMessage(String message, boolean flag, String suffix) {
        return new StringBuilder().append(message).append(flag).append(suffix);
    }

    /**
     * value goes in as decimal text between message and suffix.
     */
    public static StringBuilder startMessageWithInt(String message, int value, String suffix) {
        return new StringBuilder().append(message).append(value).append(suffix);
    }

    public static StringBuilder newPairMessage(String message, String suffix) {
        return new StringBuilder().append(message).append(suffix);
    }

    /**
     * Plain String concatenation; a null part becomes the text null.
     */
    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String join(String prefix, int value) {
        return prefix + value;
    }

    /**
     * Example: key, 7 and _on give key7_on.
     */
    public static String formatKey(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static void scheduleGroupCall(CallManager callManager, boolean z, GroupList.Entry entry, EventQueue eventQueue) {
        eventQueue.enqueue(new GroupCallSelect(callManager, z, entry));
    }

    /**
     * formatName and appendGroupName below repeat appendEntryName: the entry's name, then string,
     * with all text of sb returned.
     */
    public static String formatGroupName(GroupList.Entry entry, StringBuilder sb, String string) {
        sb.append(entry.getName());
        sb.append(string);
        return sb.toString();
    }

    public static String formatName(GroupList.Entry entry, StringBuilder sb, String string) {
        sb.append(entry.getName());
        sb.append(string);
        return sb.toString();
    }

    public static String appendGroupName(GroupList.Entry entry, StringBuilder sb, String string) {
        sb.append(entry.getName());
        sb.append(string);
        return sb.toString();
    }

    /**
     * The message is the prefix's text followed by the value; a StringBuilder prefix may already
     * hold earlier parts.
     */

    public static void appendAndLog(CharSequence prefix, Object value, String tag) {
        // Reads prefix through toString without changing it; a null prefix throws
        // NullPointerException. Example: a builder holding rx= with 5 logs rx=5.
        Debugger.i(tag, prefix.toString() + value);
    }

    /**
     * Every three-argument helper from here down to info logs exactly as appendAndLog does.
     */
    public static void appendAndLogInfo(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void appendBooleanAndLog(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void appendCountAndLog(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void appendIntAndLog(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void appendStringAndLog(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void appendValueAndLog(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void log(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logAppendedInt(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logAppendedString(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logBoolean(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logBuilderFlag(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logConcat(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logFlagText(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logFlagged(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logIntValue(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logLong(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logPair(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logState(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logValue(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithBoolean(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithEntryName(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithFlag(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithInt(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithName(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithNumber(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithSuffix(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithTag(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithText(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithType(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void logWithValue(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    public static void info(CharSequence prefix, Object value, String tag) {
        Debugger.i(tag, prefix.toString() + value);
    }

    /**
     * A StringBuilder prefix picks this overload, a String picks the earlier logFlag; both log the
     * prefix followed by true or false.
     */
    public static void logFlag(StringBuilder prefix, boolean b, String tag) {
        Debugger.i(tag, prefix.toString() + b);
    }

    /**
     * Overloads appendAndLog with an int count and a suffix appended after it; logWithCount below
     * is identical.
     */
    public static void appendAndLog(CharSequence prefix, int count, String suffix, String tag) {
        Debugger.i(tag, prefix.toString() + count + suffix);
    }

    public static void logWithCount(CharSequence prefix, int count, String suffix, String tag) {
        Debugger.i(tag, prefix.toString() + count + suffix);
    }

    /**
     * Logs through Log.d, like logDebugInt.
     */
    public static void logDebug(CharSequence prefix, Object value, String tag) {
        // A CharSequence prefix is read through toString and left unchanged.
        Log.d(tag, prefix.toString() + value);
    }

    /**
     * Appends the throwable's string form, not its stack trace.
     */
    public static void logError(String prefix, Throwable e, String tag) {
        // A null e adds the text null instead of failing.
        Debugger.e(tag, prefix + e);
    }
}
