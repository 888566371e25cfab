/*
 * Classifies a recent call by its kind and direction, and finds the other party's user id.
 */
package app.drawer

import app.base.TimedCallEntry
import app.drawer.dsl.ViewUtils

/**
 * The user id of the other party of a recent call (ViewUtils.getFirstOtherParticipant), or -1.
 */
fun TimedCallEntry.getFirstOtherParticipantUserId(): Int = ViewUtils.getFirstOtherParticipant(this)?.userId ?: -1

/**
 * Kind 2 is a one-to-one call; higher kinds have more parties.
 */
fun TimedCallEntry.isOne2One(): Boolean = kind == 2

/**
 * Kinds below 2 make both this and isOne2One false.
 */
fun TimedCallEntry.isOne2Man(): Boolean = kind > 2

/**
 * True for a call this device received rather than placed.
 */
fun TimedCallEntry.isTerminator(): Boolean = !mobileOriginated
