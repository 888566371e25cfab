/*
 * Converts numeric result and error codes into user-facing text by mapping each code to an Android
 * string resource and reading it through a Context. getErrorWrapper is the shared table for
 * general error codes. getMsgResultStringResId and getResultMessage consult it for a few specific
 * codes, and getErrorDescription uses its text as the first block of a longer message that adds a
 * remedy. getCerReasonText and getListManagementResultStringResid keep their own tables, and the
 * latter also feeds getResultMessage. Every method is static and the class has no fields, so calls
 * need no particular order, and unmatched codes fall back to a generic resource instead of
 * failing.
 */
package app.error.text;

import android.content.Context;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.core.common.ErrorCode;

public final class ErrorTextKt {
    /**
     * Builds the text for a reason code. Each case picks a short text, and the result is then
     * wrapped by cer_ui_msg with that text and the raw reason as its two format arguments. isMulti
     * only matters for reasons 3, 4, 5, 6 and 17 and for the default branch, where it selects the
     * members_ wording. isGroup is read only in the default branch. For example, reason 6 with
     * isMulti true gives members_busy, while reason 8 gives group_full whatever the flags are.
     */
    public static final String getCerReasonText(Context context, boolean isGroup, boolean isMulti, int reason) {
        String str;
        // Reasons with no case here, for example 2, 18, 21, 24, 25, negative values or anything
        // above 26, all reach the default branch.
        switch (reason) {
            case 1:
                str = context.getString(R.string.no_resources);
                break;
            case 3:
                // When isMulti is true the members_ resource is used, and the same two-way choice
                // repeats for reasons 4, 5, 6 and 17.
                str = isMulti ?
                        context.getString(R.string.members_unavailable) :
                        context.getString(R.string.unavailable);
                break;
            case 4:
                str = isMulti ?
                        context.getString(R.string.members_signed_out) :
                        context.getString(R.string.signed_out);
                break;
            case 5:
                str = isMulti ?
                        context.getString(R.string.members_not_responding) :
                        context.getString(R.string.not_responding);
                break;
            case 6:
                str = isMulti ?
                        context.getString(R.string.members_busy) :
                        context.getString(R.string.busy);
                break;
            case 7:
                str = context.getString(R.string.list_not_synced);
                break;
            case 8:
                str = context.getString(R.string.group_full);
                break;
            case 9:
                str = context.getString(R.string.no_privs);
                break;
            // Reasons 10 and 14 share the dnd_silent text and ignore both flags.
            case 10:
            case 14:
                str = context.getString(R.string.dnd_silent);
                break;
            case 11:
                str = context.getString(R.string.circuit_call);
                break;
            case 12:
                str = context.getString(R.string.call_dropped);
                break;
            case 13:
                str = context.getString(R.string.crypto_error);
                break;
            case 15:
                str = context.getString(R.string.user_reject);
                break;
            case 16:
                str = context.getString(R.string.no_answer);
                break;
            case 17:
                str = isMulti ?
                        context.getString(R.string.members_override) :
                        context.getString(R.string.override);
                break;
            case 19:
                str = context.getString(R.string.removed_from_group);
                break;
            case 20:
                str = context.getString(R.string.callNotSupported);
                break;
            case 22:
                str = context.getString(R.string.externalNetworkUnavailable);
                break;
            case 23:
                // Two resources are joined with a line break, so for reason 23 the str passed to
                // cer_ui_msg already spans two lines.
                str = context.getString(R.string.cerListenOnlyTitle) +
                        "\n" +
                        context.getString(R.string.cerListenOnly);
                break;
            case 26:
                str = context.getString(R.string.cerTargetNotFound);
                break;
            default:
                // An unmatched reason with isGroup true still gets an availability text, either
                // members_unavailable or contacts_unavailable depending on isMulti, while with
                // isGroup false it gets unknown. So reason 2 with isGroup true and isMulti false
                // yields contacts_unavailable.
                if (isGroup) {
                    str = isMulti ?
                            context.getString(R.string.members_unavailable) :
                            context.getString(R.string.contacts_unavailable);
                } else {
                    str = context.getString(R.string.unknown);
                }
        }
        // The reason number is passed as a format argument next to the chosen text, so the
        // formatted message can carry the numeric code even when str is one of the fallback texts.
        // context must be non-null, since getString is called on it on every path.
        return context.getString(R.string.cer_ui_msg, str, reason);
    }

    /**
     * Turns a list management result into text. Result 34 is routed through getErrorWrapper and
     * yields the errorLocationManagementFailure text, because the list table has no case for 34
     * and would otherwise give fail_unknown. Any other result, such as 7, reads its resource from
     * getListManagementResultStringResid, which for 7 is fail_contact_list_full.
     */
    public static final String getResultMessage(int result, Context ctx) {
        String str;
        if (result != 34) {
            // getString is called directly on ctx, so this branch needs a non-null Context,
            // although the resource id itself is looked up without one.
            str = ctx.getString(getListManagementResultStringResid(result));
        } else {
            // Passing ctx fills in the wrapper's string. With a null ctx this branch would return
            // an empty string, because getErrorWrapper replaces missing text with an empty one.
            str = getErrorWrapper(ctx, result).string;
        }
        return str;
    }

    /**
     * Gets the string resource id that corresponds to the specified message result code
     */
    public static final int getMsgResultStringResId(int result) {
        // Codes 1 to 5 fail this test and go straight to the ternary below. Of the remaining
        // codes, 33 and 49 take their id from the general error table, 100 and 101 also continue
        // to the ternary, and any other value returns messaging_error.
        if (result != 1 && result != 2 && result != 3 && result != 4 && result != 5) {
            if (result == 33 || result == 49) {
                // Passing null is enough because only resId is read; code 33 resolves to
                // errorOperationNotAllowed and 49 to errorFeatureNotSupported.
                return getErrorWrapper(null, result).resId;
            }
            if (result != 100 && result != 101) {
                return R.string.messaging_error;
            }
        }
        // Compares the code against each value in turn. 1 gives msg_result_auth_fail, 2
        // msg_result_cmd_fail, 3 msg_result_invalid_params, 4 msg_result_invalid_mid, 5
        // msg_result_not_allowed and 100 msg_result_bad_response. Code 101 matches none of the
        // comparisons and ends on msg_result_unknown_fail.
        return result != 0 ? result != 1 ? result != 2 ? result != 3 ? result != 4 ? result != 5 ? result != 100 ? R.string.msg_result_unknown_fail : R.string.msg_result_bad_response : R.string.msg_result_not_allowed : R.string.msg_result_invalid_mid : R.string.msg_result_invalid_params : R.string.msg_result_cmd_fail : R.string.msg_result_auth_fail : R.string.msg_result_success;
    }

    /**
     * Returns an ErrorWrapper object representing the error.
     * If [ctx] is null, ErrorWrapper.string will be empty
     */
    public static final ErrorWrapper getErrorWrapper(Context ctx, int errorCode) {
        int errorResId;
        switch (errorCode) {
            case 11:
                errorResId = R.string.errorStartupFailure;
                break;
            case 12:
                errorResId = R.string.errorUpdateServiceStateFailure;
                break;
            case 13:
                errorResId = R.string.errorUpdatePresenceFailure;
                break;
            case 14:
                errorResId = R.string.errorGetGroupMemberPresenceFailure;
                break;
            case 15:
                errorResId = R.string.errorOriginateAdhocCallFailure;
                break;
            case 16:
                errorResId = R.string.errorOriginateGroupCallFailure;
                break;
            // Each default hands the code on to the next nested switch. Because no code appears in
            // two switches, the nesting order does not change the result, and a new code can be
            // added at any level as long as it is not already listed at another level.
            default:
                switch (errorCode) {
                    case 0:
                        errorResId = R.string.errorAuthFailure;
                        break;
                    case 1:
                        errorResId = R.string.errorServerBusy;
                        break;
                    case 2:
                        errorResId = R.string.errorSoftwareInvalid;
                        break;
                    case 3:
                        errorResId = R.string.errorNetworkTimeout;
                        break;
                    case 4:
                        errorResId = R.string.errorNetworkFailure;
                        break;
                    case 5:
                        errorResId = R.string.errorFilesystemFull;
                        break;
                    default:
                        switch (errorCode) {
                            case 8:
                                errorResId = R.string.errorConfigUpdateFailureBusy;
                                break;
                            case 9:
                                errorResId = R.string.errorConfigUpdateFailureTimeout;
                                break;
                            case 10:
                                errorResId = R.string.errorConfigUpdateFailureNoData;
                                break;
                            default:
                                switch (errorCode) {
                                    case 18:
                                        errorResId = R.string.errorFatal;
                                        break;
                                    case 19:
                                        errorResId = R.string.errorNetworkOffline;
                                        break;
                                    case 20:
                                        errorResId = R.string.errorUntrusted;
                                        break;
                                    case 21:
                                        errorResId = R.string.errorKeyAgreeFailed;
                                        break;
                                    case 22:
                                        errorResId = R.string.errorVpRequired;
                                        break;
                                    case 23:
                                        errorResId = R.string.errorSecurity;
                                        break;
                                    default:
                                        switch (errorCode) {
                                            case 26:
                                                errorResId = R.string.errorServerAuthFailure;
                                                break;
                                            case 28:
                                                errorResId = R.string.errorAnswerCallFailure;
                                                break;
                                            case 29:
                                                errorResId = R.string.errorSetEntryDndFailue;
                                                break;
                                            default:
                                                switch (errorCode) {
                                                    case 31:
                                                        errorResId = R.string.errorServerUntrusted;
                                                        break;
                                                    case 33:
                                                        errorResId = R.string.errorOperationNotAllowed;
                                                        break;
                                                    case 34:
                                                        errorResId = R.string.errorLocationManagementFailure;
                                                        break;
                                                    case 35:
                                                        errorResId = R.string.errorMaxCallLimit;
                                                        break;
                                                    case 36:
                                                        errorResId = R.string.errorCallInvalid;
                                                        break;
                                                    case 37:
                                                        errorResId = R.string.errorListSyncFailure;
                                                        break;
                                                    case 38:
                                                        errorResId = R.string.errorConfigUpdateFailureInternal;
                                                        break;
                                                    default:
                                                        switch (errorCode) {
                                                            case 39:
                                                                errorResId = R.string.errorConfigUpdateFailureDeviceNotFound;
                                                                break;
                                                            case 40:
                                                                errorResId = R.string.errorConfigUpdateFailureDeviceNotTrusted;
                                                                break;
                                                            case 41:
                                                                errorResId = R.string.errorConfigUpdateFailurePublicKeyRequired;
                                                                break;
                                                            case 42:
                                                                errorResId = R.string.errorConfigUpdateFailurePublicKeyMismatch;
                                                                break;
                                                            case 43:
                                                                errorResId = R.string.errorConfigUpdateFailureAccessTokenRequired;
                                                                break;
                                                            case 44:
                                                                errorResId = R.string.errorConfigUpdateFailureAccessTokenInvalid;
                                                                break;
                                                            case 45:
                                                                errorResId = R.string.errorConfigUpdateFailureUserNotFound;
                                                                break;
                                                            case 46:
                                                                errorResId = R.string.errorConfigUpdateFailureUniqueNameMissing;
                                                                break;
                                                            case 47:
                                                                errorResId = R.string.errorProcessingDelayExceeded;
                                                                break;
                                                            case 48:
                                                                errorResId = R.string.errorServerTooOld;
                                                                break;
                                                            case 49:
                                                                errorResId = R.string.errorFeatureNotSupported;
                                                                break;
                                                            case 50:
                                                                errorResId = R.string.errorConfigUpdateFailureSecurity;
                                                                break;
                                                            case 51:
                                                                errorResId = R.string.errorConfigUpdateFailureSslHandshake;
                                                                break;
                                                            case 52:
                                                                errorResId = R.string.errorConfigUpdateFailureGeneral;
                                                                break;
                                                            case 53:
                                                                errorResId = R.string.errorServerCertificateNameMismatch;
                                                                break;
                                                            case 54:
                                                                errorResId = R.string.errorServerCertificateExpired;
                                                                break;
                                                            case 55:
                                                                errorResId = R.string.errorServerCertificateBad;
                                                                break;
                                                            case 56:
                                                                errorResId = R.string.errorVpInternalError;
                                                                break;
                                                            case 57:
                                                                errorResId = R.string.errorActivationCodeExpired;
                                                                break;
                                                            case 58:
                                                                errorResId = R.string.errorEmailSupportFailure;
                                                                break;
                                                            default:
                                                                // This is the one fallback for every code that no
                                                                // level matched, for example 17 or 100.
                                                                errorResId = R.string.error;
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
        String string;
        // A null ctx, or a null from getString, leaves the text as an empty string rather than
        // null, so callers can concatenate string without checking it. getString is skipped
        // entirely when ctx is null.
        if (ctx == null || (string = ctx.getString(errorResId)) == null) {
            string = "";
        }
        // resId is returned even when string is empty, so the id stays usable without a Context.
        return new ErrorWrapper(string, errorResId);
    }

    /**
     * Returns the error text, its remedy, the error name and the error code as one text
     */
    public static final String getErrorDescription(Context context, int errorCode) {
        if (context == null) {
            return "";
        }
        String string;
        // Laid out like getErrorWrapper's switches but grouped by remedy, so many codes share one
        // generic remedy resource and the case sets differ from that table.
        switch (errorCode) {
            case 0:
                string = context.getString(R.string.errorAuthFailureRemedy);
                break;
            case 1:
                string = context.getString(R.string.errorServerBusyRemedy);
                break;
            case 2:
                string = context.getString(R.string.errorSoftwareInvalidRemedy);
                break;
            case 3:
            case 4:
            case 19:
                string = context.getString(R.string.remedyCheckNetworkTryAgainContactSupport);
                break;
            case 5:
                string = context.getString(R.string.errorFilesystemFullRemedy);
                break;
            default:
                switch (errorCode) {
                    case 8:
                    case 9:
                    case 12:
                    case 29:
                    case 37:
                        string = context.getString(R.string.remedyResolveItselfOrContactSupport);
                        break;
                    case 10:
                        string = context.getString(R.string.errorConfigUpdateFailureNoDataRemedy);
                        break;
                    case 11:
                        string = context.getString(R.string.errorStartupFailureRemedy);
                        break;
                    default:
                        switch (errorCode) {
                            case 13:
                            case 14:
                            case 21:
                            case 23:
                            case 26:
                            case 28:
                            case 34:
                            case 36:
                            case 38:
                            case 52:
                            case 56:
                            case 58:
                                string = context.getString(R.string.remedyTryAgainOrContactSupport);
                                break;
                            case 15:
                                string = context.getString(R.string.errorOriginateAdhocCallFailureRemedy);
                                break;
                            case 16:
                                string = context.getString(R.string.errorOriginateGroupCallFailureRemedy);
                                break;
                            case 18:
                                string = context.getString(R.string.errorFatalRemedy);
                                break;
                            case 20:
                                string = context.getString(R.string.errorUntrustedRemedy);
                                break;
                            case 22:
                                string = context.getString(R.string.errorVpRequiredRemedy);
                                break;
                            case 31:
                                string = context.getString(R.string.errorServerUntrustedRemedy);
                                break;
                            case 35:
                                string = context.getString(R.string.errorMaxCallLimitRemedy);
                                break;
                            case 39:
                                string = context.getString(R.string.errorConfigUpdateFailureDeviceNotFoundRemedy);
                                break;
                            case 40:
                                string = context.getString(R.string.errorConfigUpdateFailureDeviceNotTrustedRemedy);
                                break;
                            case 41:
                                string = context.getString(R.string.errorConfigUpdateFailurePublicKeyRequiredRemedy);
                                break;
                            case 42:
                                string = context.getString(R.string.errorConfigUpdateFailurePublicKeyMismatchRemedy);
                                break;
                            case 43:
                                string = context.getString(R.string.errorConfigUpdateFailureAccessTokenRequiredRemedy);
                                break;
                            case 44:
                                string = context.getString(R.string.errorConfigUpdateFailureAccessTokenInvalidRemedy);
                                break;
                            case 45:
                                string = context.getString(R.string.errorConfigUpdateFailureUserNotFoundRemedy);
                                break;
                            case 46:
                                string = context.getString(R.string.errorConfigUpdateFailureUniqueNameMissingRemedy);
                                break;
                            case 47:
                                string = context.getString(R.string.errorProcessingDelayExceededRemedy);
                                break;
                            case 48:
                                string = context.getString(R.string.errorServerTooOldRemedy);
                                break;
                            case 49:
                                string = context.getString(R.string.errorFeatureNotSupportedRemedy);
                                break;
                            case 50:
                                string = context.getString(R.string.errorConfigUpdateFailureSecurityRemedy);
                                break;
                            case 51:
                                string = context.getString(R.string.errorConfigUpdateFailureSslHandshakeRemedy);
                                break;
                            case 53:
                                string = context.getString(R.string.errorServerCertificateNameMismatchRemedy);
                                break;
                            case 54:
                                string = context.getString(R.string.errorServerCertificateExpiredRemedy);
                                break;
                            case 55:
                                string = context.getString(R.string.errorConfigUpdateFailureSslHandshakeRemedy);
                                break;
                            case 57:
                                string = context.getString(R.string.errorActivationCodeExpiredRemedy);
                                break;
                            default:
                                // null marks a code without a remedy case, and it is replaced
                                // right after the switch.
                                string = null;
                                break;
                        }
                }
        }
        // Codes with no remedy case, such as 6, 7, 17, 33 or anything above 58, get the generic
        // try-again remedy here.
        if (string == null) {
            string = context.getString(R.string.remedyTryAgainOrContactSupport);
        }
        // Joins the error text, a blank line, the remedy and another blank line. Then come the
        // name returned by ErrorCode.getName and, on its own line, code_prefix, a space, the
        // number and code_suffix with no space before it. For code 3 this gives the
        // errorNetworkTimeout text, then remedyCheckNetworkTryAgainContactSupport, then the name
        // and the number 3 between the prefix and suffix.
        return getErrorWrapper(context, errorCode).string + "\n\n" + string + "\n\n" + ErrorCode.getName(errorCode) + "\n" + context.getString(R.string.code_prefix) + " " + errorCode + context.getString(R.string.code_suffix);
    }

    /**
     * @param result list management result
     */
    public static final int getListManagementResultStringResid(int result) {
        int resId;
        switch (result) {
            case 0:
            case 1:
                resId = R.string.no_error;
                break;
            case 2:
                resId = R.string.fail_user_authentication;
                break;
            case 3:
            case 12:
                resId = R.string.fail_not_allowed;
                break;
            default:
                // Reached only by results other than 0 to 3 and 12.
                switch (result) {
                    case 7:
                        resId = R.string.fail_contact_list_full;
                        break;
                    case 8:
                        resId = R.string.fail_group_list_full;
                        break;
                    case 9:
                        resId = R.string.fail_group_member_list_full;
                        break;
                    case 10:
                        resId = R.string.fail_global_list_full;
                        break;
                    case 11:
                        resId = R.string.fail_invalid_group_name;
                        break;
                    case 13:
                        resId = R.string.fail_no_results;
                        break;
                    case 15:
                        resId = R.string.fail_username_taken;
                        break;
                    case 16:
                        resId = R.string.fail_none_found;
                        break;
                    case 17:
                        resId = R.string.fail_duplicate_name;
                        break;
                    default:
                        resId = R.string.fail_unknown;
                        break;
                }
        }
        return resId;
    }
}
