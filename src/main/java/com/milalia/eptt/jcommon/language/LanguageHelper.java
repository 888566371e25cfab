/*
 * Reports length limits for group names and text messages: each group limit is read from Helpers,
 * while the text message limit is a fixed constant.
 */
package com.milalia.eptt.jcommon.language;

import com.milalia.eptt.core.common.Helpers;

public class LanguageHelper {
  public static final int TEXT_MESSAGE_LEN_MAX = 16384;

  public static int getGroupDisplayByteMaxLimit() {
    return Helpers.getGroupNameByteDisplayLenMax();
  }

  public static int getGroupDisplayMaxLimit() {
    return Helpers.getGroupNameDisplayLenMax();
  }

  public static int getGroupLenMax() {
    return Helpers.getGroupNameLenMax();
  }

  public static int getGroupNameByteMaxLimit() {
    return Helpers.getGroupNameBytesMax();
  }

  /**
   * Reads the same Helpers value as getGroupLenMax.
   */
  public static int getGroupNameGraphemeMaxLimit() {
    return Helpers.getGroupNameLenMax();
  }

  public static int getMessageTextByteMaxLimit(String sms) {
    return TEXT_MESSAGE_LEN_MAX;
  }
}
