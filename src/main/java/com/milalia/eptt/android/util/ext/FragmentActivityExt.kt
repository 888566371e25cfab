package com.milalia.eptt.android.util.ext

import android.content.Context
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import androidx.fragment.app.commit

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.fragment.CreateGroupFragment
import com.milalia.eptt.android.fragment.EmailSupportFragment
import com.milalia.eptt.android.fragment.MessageComposeFragment
import com.milalia.eptt.android.fragment.OauthFragment
import com.milalia.eptt.jcommon.Debugger

const val _tag = "FRGACTEXT"

fun FragmentActivity.add(f: Fragment, tag: String) {
  supportFragmentManager.commit {
    add(R.id.fragmentContainer, f, tag)
  }
}

fun FragmentActivity.addAndAddToBackstack(f: Fragment, tag: String) {
  supportFragmentManager.commit {
    // A fragment already registered under this tag turns the whole transaction into a no-op, so
    // repeated taps never stack a second copy.
    if (supportFragmentManager.findFragmentByTag(tag) != null) return@commit
    add(R.id.fragmentContainer, f, tag)
    setCustomAnimations(
      android.R.animator.fade_in,
      android.R.animator.fade_out
    ) // keep animations in sync with replace
    // The back stack entry is named with the tag, which is the name isFragmentAtTopOfStack
    // compares against.
    addToBackStack(tag)
  }
}

fun FragmentActivity.isFragmentAtTopOfStack(tag: String): Boolean {
  // An empty back stack always gives false, even when a fragment added without the back stack is
  // showing.
  return if (supportFragmentManager.backStackEntryCount > 0) {
    val entry =
      supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
    // Only entries pushed with a name can match; entries pushed with a null name never equal a
    // tag.
    entry.name == tag
  } else {
    false
  }
}

fun FragmentActivity.navigateToComposeFragment() {
  // Reuses the fragment already in the container when it has the right type, keeping its state
  // instead of creating a new instance.
  val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
  // get compose frag if already instantiated
  val composeFrag = if (frag is MessageComposeFragment) {
    frag
  } else {
    MessageComposeFragment()
  }

  supportFragmentManager.commit {
    // Skips the commit if any fragment is tagged "compose", so an existing one is never replaced
    // or pushed twice.
    if (supportFragmentManager.findFragmentByTag("compose") != null) {
      Debugger.i(_tag, "replaceAndAddToBackstack found frag tag=compose")
      return@commit
    }
    replace(R.id.fragmentContainer, composeFrag, "compose")
    if (false) { // animations are not used for compose
      setCustomAnimations(
        android.R.animator.fade_in,
        android.R.animator.fade_out
      ) // keep animations in sync with add
    }
    addToBackStack("compose")
  }
}

fun FragmentActivity.navigateToCreateGroupFragment() {
  val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
  // get create group frag if already instantiated
  val createGroupFrag = if (frag is CreateGroupFragment) {
    frag
  } else {
    CreateGroupFragment()
  }
  addAndAddToBackstack(createGroupFrag, "create group")
}

fun FragmentActivity.navigateToEmailSupportFragment() {
  val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
  // get email support frag if already instantiated
  val contactFrag = if (frag is EmailSupportFragment) {
    frag
  } else {
    EmailSupportFragment()
  }
  addAndAddToBackstack(contactFrag, "email_support")
}

/**
 *  Navigate to [OauthFragment], reusing the one in the container if present.
 *
 *  @param coldBoot add the fragment instead of replacing the current one.
 */
fun FragmentActivity.navigateToOAuthFragment(url: String, method: String, coldBoot: Boolean = false) {
  val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
  // get oauth frag if already instantiated
  val authFrag = if (frag is OauthFragment) {
    frag
  } else {
    OauthFragment(url, method)
  }
  // add keeps the current fragment underneath, while replace removes it first. Neither path pushes
  // a back stack entry.
  if (coldBoot) {
    add(authFrag, "oauth")
  } else {
    replace(authFrag, "oauth")
  }
}

fun FragmentActivity.popAllFragmentsInBackStack() {
  // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, down to an empty back stack.
  supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

fun FragmentActivity.popFragmentAndNavBack(isSupportsProximityMessaging: Boolean = false) {
  (this as PttActivity).onBackPressRegistered(isSupportsProximityMessaging.not())
  supportFragmentManager.popBackStack()
}

fun FragmentActivity.regBackPressListener(frag: Fragment, backPress: OnBackPressedCallback) {
  onBackPressedDispatcher.addCallback(frag, backPress)
}

fun FragmentActivity.replace(f: Fragment, tag: String) {
  supportFragmentManager.commit {
    replace(R.id.fragmentContainer, f, tag)
  }
}

fun makeToast(context: Context, message: String, length: Int = Toast.LENGTH_SHORT) {
  Toast.makeText(context, message, length).show()
}

fun FragmentActivity.showToast(message: String, length: Int) {
  makeToast(this, message, length)
}

/**
 * Pops the nested screen on top of the back stack (a nested setting), at once when [immediate]
 * so that the navigation that follows sees the stack without it.
 */
fun FragmentActivity.popNestedFragment(immediate: Boolean) {
  if (immediate) supportFragmentManager.popBackStackImmediate() else supportFragmentManager.popBackStack()
}
