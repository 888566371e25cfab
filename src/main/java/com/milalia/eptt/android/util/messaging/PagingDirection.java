/*
 * Two paging directions; @Keep stops code shrinking from removing them.
 */
package com.milalia.eptt.android.util.messaging;

import androidx.annotation.Keep;

@Keep
public enum PagingDirection {
    UP, DOWN
}
