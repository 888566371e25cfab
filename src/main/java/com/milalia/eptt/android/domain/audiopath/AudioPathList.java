/*
 * Value holder for a group of audio devices: a Type, a string resource id used as the name, and a
 * list of AudioDeviceItem. equals, hashCode and toString all use these three fields, so two lists
 * with the same type, name and items compare equal.
 */
package com.milalia.eptt.android.domain.audiopath;

import androidx.annotation.Keep;

import app.audio.path.AudioDeviceItem;

import com.bluebirdcorp.eptt.android.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPathList {
  public final AudioPathList.Type type;
  public final int name;
  /**
   * Not final, unlike the other two fields, so the list can be swapped after construction.
   */
  public ArrayList<AudioDeviceItem> paths;

  /**
   * Each set bit in {@code defaults} replaces the matching argument with its default value.
   */
  public AudioPathList(AudioPathList.Type type, int name, ArrayList paths, int defaults) {
    // Bit 1 defaults type, bit 2 defaults name and bit 4 defaults paths.
    if ((defaults & 1) != 0) {
      type = AudioPathList.Type.UNINITIALIZED;
    }

    if ((defaults & 2) != 0) {
      name = R.string.na;
    }

    if ((defaults & 4) != 0) {
      paths = new ArrayList<AudioDeviceItem>();
    }
    // The null checks run after the defaults, so a null type or paths passes only when its default
    // bit is set.
    Intrinsics.checkParameterIsNotNull(type, "type");
    Intrinsics.checkParameterIsNotNull(paths, "paths");
    this.type = type;
    this.name = name;
    this.paths = paths;
  }

  public AudioPathList() {
    // 7 sets all three bits, giving UNINITIALIZED, R.string.na and a new empty list.
    this(null, 0, null, 7);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof AudioPathList) {
        AudioPathList list = (AudioPathList)other;
        if (Intrinsics.areEqual(this.type, list.type) && this.name == list.name && Intrinsics.areEqual(this.paths, list.paths)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    AudioPathList.Type type = this.type;
    // For example, type hash h, name n and list hash p give (h*31 + n)*31 + p.
    int result = (type != null ? type.hashCode() : 0) * 31 + this.name;
    ArrayList<AudioDeviceItem> paths = this.paths;
    return result * 31 + (paths != null ? paths.hashCode() : 0);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("AudioPathList(type=");
    return builder.append(this.type).append(", name=").append(this.name).append(", paths=").append(this.paths).append(")").toString();
  }

  @Keep
  public static enum Type {
    ACTIVE,
    AVAILABLE,
    UNINITIALIZED
  }
}
