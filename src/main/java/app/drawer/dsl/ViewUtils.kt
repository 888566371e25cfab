/*
 * Collects stateless helpers for the push-to-talk UI in one object, grouped by task. The view
 * helpers toggle visibility, color, bold or underline text and animate constraint changes. The
 * call and contact helpers derive titles, targets and flags from call and group entries. Other
 * helpers read preferences through one lazily cached SharedPreferences, find a Dagger injector and
 * build image-picker intents. The reactive helpers cover scalar fast paths, serialized emission
 * over a shared work counter and error holder, request accounting and blocking subscription.
 * Helpers that reach the call service act only while ESChatServiceConnection.bound is true and
 * return null or false otherwise.
 */
package app.drawer.dsl

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

import app.audio.routing.BaseStateOperation
import app.audio.routing.CallItem
import app.base.PttMetaData
import app.base.TimedCallEntry
import app.error.text.ContactNameFormatter
import app.error.text.ErrorTextKt
import app.call.events.CallEndedEvent
import app.ptt.android.client.prefs.PrefsHolder
import app.call.ui.CallRingTimeout
import app.ui.status.SnackBarUtil.CallController
import app.ptt.util.LogUtil

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.dialog.DialogFactory
import app.core.CoreEngine
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.ErrorCode
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.Participant
import com.milalia.eptt.jcommon.Debugger

import dagger.android.HasAndroidInjector

import io.reactivex.CompletableObserver
import io.reactivex.CompletableSource
import io.reactivex.MaybeSource
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.SingleSource
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.exceptions.ProtocolViolationException
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.disposables.EmptyDisposable
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.internal.observers.BlockingObserver
import io.reactivex.internal.observers.LambdaObserver
import io.reactivex.internal.operators.maybe.MaybeToObservable
import io.reactivex.internal.operators.observable.ObservableScalarXMap.ScalarDisposable
import io.reactivex.internal.operators.single.SingleToObservable
import io.reactivex.internal.subscribers.BlockingSubscriber
import io.reactivex.internal.subscribers.BoundedSubscriber
import io.reactivex.internal.subscribers.LambdaSubscriber
import io.reactivex.internal.subscriptions.EmptySubscription
import io.reactivex.internal.subscriptions.ScalarSubscription
import io.reactivex.internal.util.AtomicThrowable
import io.reactivex.internal.util.ExceptionHelper
import io.reactivex.internal.util.NotificationLite
import io.reactivex.plugins.RxJavaPlugins

import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

import java.io.File
import java.text.Collator
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

object ViewUtils {

    /**
     * Timer callback registered with the core scheduler elsewhere; removePendingListener cancels
     * it there and clears this field, so a non-null value means a timer may still be pending.
     */
    var pendingListener: CallRingTimeout? = null

    // Returns the last participant that is not the own user.
    fun getFirstOtherParticipant(target: TimedCallEntry): CallHistEntry.Participant? {
        return target.participants?.lastOrNull {
            it?.userId != CallEndedEvent.selfUserId
        }
    }

    /**
     * Yields the chosen participant's userId, or -1 when getTargetParticipant finds no target. For
     * example, an outgoing call with three participants gives -1.
     */
    fun getTargetId(target: TimedCallEntry): Int {
        return getTargetParticipant(target)?.userId ?: -1
    }

    fun getTargetParticipant(target: TimedCallEntry): CallHistEntry.Participant? {
        // An incoming call targets its originator. An outgoing two-party call targets the last
        // participant other than self. Any other outgoing call has no target, which getTargetId
        // turns into -1.
        return when {
            // two participants make a one-to-one call
            target.participantCount == 2
                    && target.mobileOriginated -> getFirstOtherParticipant(target)
            !target.mobileOriginated -> target.originator
            else -> null
        }
    }

    /**
     * Builds one explicit intent per activity that can handle the image action, copying the base
     * intent and pinning both the component and the package. That lets a chooser show each app
     * separately.
     */
    fun findImageIntents(
        manager: PackageManager,
        action: String,
        filter: Boolean
    ): MutableList<Intent> {
        val galleryIntents = ArrayList<Intent>()
        val galleryIntent = if (action == Intent.ACTION_GET_CONTENT) {
            Intent(action)
        } else {
            Intent(action, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
        galleryIntent.type = "image/*"
        for (resolveInfo in manager.queryIntentActivities(galleryIntent, 0)) {
            val intent = Intent(galleryIntent)
            intent.component =
                ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
            intent.setPackage(resolveInfo.activityInfo.packageName)
            galleryIntents.add(intent)
        }

        // When filter is false, the first entry whose activity class is the system
        // DocumentsActivity is dropped from the list; other entries are kept in query order. The
        // `!!` holds because every intent in the list had its component set in the loop above.
        if (!filter) {
            var docsUiIntent: Intent? = null
            for (intent in galleryIntents) {
                if (intent.component!!.className == "com.android.documentsui.DocumentsActivity") {
                    docsUiIntent = intent
                    break
                }
            }
            if (docsUiIntent != null) {
                galleryIntents.remove(docsUiIntent)
            }
        }

        return galleryIntents
    }

    /**
     * Group calls are named after their group entry plus an alias suffix when externalAlias is
     * non-empty, and a missing group entry yields an empty string. Other calls are named after the
     * originating participant through ContactNameFormatter.
     */
    fun getName(call: CallItem): String {
        return if (call.isGroupCall()) {
            call.getGroupEntry().let {
                val alias = if (!it?.externalAlias.isNullOrEmpty())
                    ContactNameFormatter.aliasPrefix + it?.externalAlias
                else ""
                if (it != null) LogUtil.appendEntryName(it, StringBuilder(), alias) else ""
            }
        } else {
            ContactNameFormatter.getParticipantName(call.getOriginatorParticipant())
        }
    }

    /**
     * Rethrows the JVM-level errors that must not be turned into stream signals:
     * VirtualMachineError, ThreadDeath and LinkageError. Every other throwable returns normally so
     * the caller can deliver it through onError.
     */
    fun rethrowFatal(t: Throwable) {
        if (t is VirtualMachineError) {
            throw t
        } else if (t is ThreadDeath) {
            throw t
        } else if (t is LinkageError) {
            throw t
        }
    }

    /**
     * Lazily creates and caches in PrefsHolder.preferences the private SharedPreferences file
     * named after the package. Later calls reuse that instance whatever context they pass, so
     * getPrefInt, putPrefInt, putPrefLong and containsPref all share one file.
     */
    fun getPreferences(ctx: Context): SharedPreferences {
        val appName = ctx.packageName

        if (PrefsHolder.preferences == null)
            PrefsHolder.preferences = ctx.getSharedPreferences(appName, Context.MODE_PRIVATE)

        return PrefsHolder.preferences as SharedPreferences
    }

    /**
     * Copies only the id, username and first and last names into a fresh Participant; all other
     * Participant fields keep their defaults.
     */
    fun toParticipant(contact: ContactList.Entry): Participant {
        val participant = Participant()
        participant.userId = contact.id
        participant.name = contact.username
        participant.firstName = contact.firstName
        participant.lastName = contact.lastName
        return participant
    }

    fun getString(preference: Preference, id: Int): String {
        return preference.context.getString(id)
    }

    /**
     * Fast path for a flat-map onto a Completable when the upstream is a Callable scalar source.
     * It returns false for non-Callable sources, and the caller must then subscribe normally.
     * Otherwise it returns true, having already terminated the observer itself or handed it to the
     * mapped source.
     */
    fun <T : Any> tryScalarCompletable(
        source: Any?,
        mapper: Function<in T, out CompletableSource>,
        observer: CompletableObserver
    ): Boolean {
        if (source !is Callable<*>) {
            return false
        }
        val empty = EmptyDisposable.INSTANCE
        var completable: CompletableSource? = null
        try {
            // The call runs synchronously on the caller's thread. A null value skips the mapper
            // and leaves completable null, which is treated below as an empty upstream.
            val t = source.call()
            if (t != null) {
                completable = Objects.requireNonNull(
                    mapper.apply(t as T),
                    "The mapper returned a null CompletableSource"
                )
            }
        } catch (ex: Throwable) {
            // A failure from call() or from the mapper, including the null-result check, reaches
            // the observer as onSubscribe(EmptyDisposable) followed by onError. onSubscribe must
            // come first because the observer protocol requires it before any terminal signal.
            rethrowFatal(ex)
            observer.onSubscribe(empty)
            observer.onError(ex)
            return true
        }

        // A null scalar means an empty upstream, so the observer completes without the mapper ever
        // running.
        if (completable == null) {
            observer.onSubscribe(empty)
            observer.onComplete()
        } else {
            completable.subscribe(observer)
        }
        return true
    }

    fun gone(view: View): View {
        if (view.visibility != View.GONE) {
            view.visibility = View.GONE
        }
        return view
    }

    /**
     * Same scalar fast path as tryScalarCompletable, but for mapping onto a Maybe. A present
     * mapped Maybe is subscribed through a MaybeToObservable adapter so the Observer receives its
     * value as onNext followed by onComplete.
     */
    fun <T : Any, R> tryScalarMaybe(
        source: Any?,
        mapper: Function<in T, out MaybeSource<out R>>,
        observer: Observer<in R>
    ): Boolean {
        if (source !is Callable<*>) {
            return false
        }

        val empty = EmptyDisposable.INSTANCE

        var maybe: MaybeSource<out R>? = null
        try {
            val t = source.call()
            if (t != null) {
                maybe = Objects.requireNonNull(
                    mapper.apply(t as T),
                    "The mapper returned a null MaybeSource"
                )
            }
        } catch (ex: Throwable) {
            rethrowFatal(ex)
            observer.onSubscribe(empty)
            observer.onError(ex)
            return true
        }

        if (maybe == null) {
            observer.onSubscribe(empty)
            observer.onComplete()
        } else {
            maybe.subscribe(MaybeToObservable.create(observer))
        }
        return true
    }

    fun Fragment.gray(txt: SpannableString): SpannableString {
        return colorFragmentText(
            fragment = this, colorId = R.color.grey, txt = txt
        )
    }

    /**
     * Scalar fast path for mapping onto a Single. The mapped Single is adapted with
     * SingleToObservable so its success becomes onNext plus onComplete on the Observer, and a null
     * scalar completes the observer empty.
     */
    fun <T : Any, R> tryScalarSingle(
        source: Any?,
        mapper: Function<in T, out SingleSource<out R>>,
        observer: Observer<in R>
    ): Boolean {
        if (source !is Callable<*>) {
            return false
        }

        val empty = EmptyDisposable.INSTANCE

        var single: SingleSource<out R>? = null
        try {
            val t = source.call()
            if (t != null) {
                single = Objects.requireNonNull(
                    mapper.apply(t as T),
                    "The mapper returned a null SingleSource"
                )
            }
        } catch (ex: Throwable) {
            rethrowFatal(ex)
            observer.onSubscribe(empty)
            observer.onError(ex)
            return true
        }

        if (single == null) {
            observer.onSubscribe(empty)
            observer.onComplete()
        } else {
            single.subscribe(SingleToObservable.create(observer))
        }
        return true
    }

    /**
     * Returns the result of hideSoftInputFromWindow for the view's window token. It also returns
     * false when fetching the service or hiding throws a RuntimeException.
     */
    fun hideKeyboard(view: View): Boolean {
        return try {
            val inputMethodManager =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: RuntimeException) {
            false
        }
    }

    /**
     * Observable scalar flat-map fast path. The upstream scalar and the mapper are each guarded
     * separately, and when the mapped source is itself a Callable, its value is emitted directly
     * without any subscription.
     */
    fun <T, R> tryScalarObservable(
        source: ObservableSource<T>,
        observer: Observer<in R>,
        mapper: Function<in T, out ObservableSource<out R>>
    ): Boolean {
        if (source !is Callable<*>) {
            return false
        }

        val empty = EmptyDisposable.INSTANCE

        val t: T?
        try {
            t = (source as Callable<T?>).call()
        } catch (ex: Throwable) {
            rethrowFatal(ex)
            observer.onSubscribe(empty)
            observer.onError(ex)
            return true
        }

        // A null upstream value completes the observer at once and never calls the mapper.
        if (t == null) {
            observer.onSubscribe(empty)
            observer.onComplete()
            return true
        }

        val mapped: ObservableSource<out R>
        try {
            mapped = Objects.requireNonNull(mapper.apply(t), "The mapper returned a null ObservableSource")
        } catch (exc: Throwable) {
            rethrowFatal(exc)
            observer.onSubscribe(empty)
            observer.onError(exc)
            return true
        }

        // A mapped source that is also a Callable is read synchronously. A null result completes
        // the observer, and a value is delivered through a ScalarDisposable.
        if (mapped is Callable<*>) {

            val u: Any?

            try {
                u = mapped.call()
            } catch (ex: Throwable) {
                rethrowFatal(ex)
                observer.onSubscribe(empty)
                observer.onError(ex)
                return true
            }

            if (u == null) {
                observer.onSubscribe(empty)
                observer.onComplete()
                return true
            }

            // ScalarDisposable is handed to onSubscribe before run() so the observer can dispose
            // before the single onNext and onComplete are emitted.
            val sd = ScalarDisposable(observer, u as R)
            observer.onSubscribe(sd)
            sd.run()
        } else {
            mapped.subscribe(observer)
        }
        return true
    }

    fun Fragment.highLight(txt: SpannableString): SpannableString {
        return colorFragmentText(
            fragment = this, colorId = R.color.eschat_blue_highlight, txt = txt
        )

    }

    /**
     * Flowable counterpart of tryScalarObservable, using EmptySubscription for early termination.
     * A Callable mapped Publisher is turned into a ScalarSubscription.
     */
    fun <T, R> tryScalarFlowable(
        source: Publisher<T>,
        subscriber: Subscriber<in R>,
        mapper: Function<in T, out Publisher<out R>>
    ): Boolean {
        if (source !is Callable<*>) {
            return false
        }
        val subscription = EmptySubscription.INSTANCE
        val t: T?
        try {
            t = (source as Callable<T?>).call()
        } catch (ex: Throwable) {
            rethrowFatal(ex)
            subscriber.onSubscribe(subscription)
            subscriber.onError(ex)
            return true
        }

        if (t == null) {
            subscriber.onSubscribe(subscription)
            subscriber.onComplete()
            return true
        }

        val mapped: Publisher<out R>
        try {
            mapped = Objects.requireNonNull(
                mapper.apply(t),
                "The mapper returned a null Publisher"
            )
        } catch (exc: Throwable) {
            rethrowFatal(exc)
            subscriber.onSubscribe(subscription)
            subscriber.onError(exc)
            return true
        }

        if (mapped is Callable<*>) {

            val u: Any?
            try {
                u = mapped.call()
            } catch (ex: Throwable) {
                rethrowFatal(ex)
                subscriber.onSubscribe(subscription)
                subscriber.onError(ex)
                return true
            }

            if (u == null) {
                subscriber.onSubscribe(subscription)
                subscriber.onComplete()
                return true
            }
            // ScalarSubscription emits the value and completes only once the subscriber requests
            // at least one item, so backpressure is respected.
            subscriber.onSubscribe(ScalarSubscription(subscriber, u as R))
        } else {
            mapped.subscribe(subscriber)
        }

        return true
    }

    /**
     * Writes the message to both Logcat at info level and the Debugger log; logDebug below differs
     * only in its Logcat level, while both use Debugger.i.
     */
    fun logInfo(tag: String, msg: String) {
        Log.i(tag, msg)
        Debugger.i(tag, msg)
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
        Debugger.i(tag, msg)
    }

    fun Fragment.white(txt: SpannableString): SpannableString {
        return colorFragmentText(
            fragment = this, colorId = R.color.white, txt = txt
        )
    }

    /**
     * Runs block on a fresh transaction and then commits it. commit schedules the transaction
     * asynchronously, so its effects are not visible until the fragment manager executes pending
     * transactions.
     */
    fun inTransaction(fragmentManager: FragmentManager, block: (FragmentTransaction) -> Unit) {
        fragmentManager.beginTransaction().let {
            block(it)
            it.commit()
        }
    }

    /**
     * The application must implement HasAndroidInjector, or a RuntimeException naming both classes
     * is thrown. A null androidInjector() becomes a NullPointerException via requireNonNull;
     * otherwise the activity is injected.
     */
    fun injectActivity(activity: Activity) {
        val app = activity.application
        if (app !is HasAndroidInjector) {
            throw RuntimeException(
                String.format(
                    "%s does not implement %s",
                    app.javaClass.canonicalName,
                    HasAndroidInjector::class.java.canonicalName
                )
            )
        }
        val injector = app as HasAndroidInjector
        requireNonNull(
            injector.androidInjector(),
            "%s.androidInjector() returned null",
            injector.javaClass
        ).inject(activity)
    }

    /**
     * Injects [fragment] using the closest parent fragment that implements [HasAndroidInjector],
     * falling back to its activity and then to the activity's application.
     *
     * @throws IllegalArgumentException if no injector can be found
     */
    fun injectFragment(fragment: Fragment) {
        // Walks up the parent-fragment chain starting with the direct parent, never the fragment
        // itself, and stops at the first ancestor that is a HasAndroidInjector.
        var parent: Fragment? = fragment
        var injector: HasAndroidInjector? = null
        while (true) {
            parent = parent?.parentFragment
            if (parent == null) {
                break
            }
            if (parent is HasAndroidInjector) {
                injector = parent
                break
            }
        }
        if (injector == null) {
            // Falls back to the hosting activity and then its application. The `!!` means the
            // fragment must be attached when this runs, or a NullPointerException is thrown.
            val activity: Activity = fragment.activity!!
            if (activity is HasAndroidInjector) {
                injector = activity
            } else if (activity.application is HasAndroidInjector) {
                injector = activity.application as HasAndroidInjector
            } else {
                throw IllegalArgumentException(
                    String.format(
                        "No injector was found for %s",
                        fragment.javaClass.canonicalName
                    )
                )
            }
        }
        // Logs the chosen injector only when debug logging is enabled for the
        // dagger.android.support tag.
        if (Log.isLoggable("dagger.android.support", Log.DEBUG)) {
            Log.d(
                "dagger.android.support",
                String.format(
                    "An injector for %s was found in %s",
                    fragment.javaClass.canonicalName,
                    injector.javaClass.canonicalName
                )
            )
        }
        val createdInjector = injector.androidInjector()
        requireNonNull(
            createdInjector,
            "%s.androidInjector() returned null",
            injector.javaClass
        ).inject(fragment)
    }

    fun isAdhocCall(call: TimedCallEntry): Boolean = call.callType == 0

    // True when the manifest requests the camera permission but it has not been granted yet.
    fun hasCameraPermission(context: Context): Boolean {
        val packageName = context.packageName
        var declared = false
        try {
            val requestedPermissions = context.packageManager
                .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            if (requestedPermissions != null && requestedPermissions.isNotEmpty()) {
                for (permission in requestedPermissions) {
                    if (permission.equals("android.permission.CAMERA", ignoreCase = true)) {
                        declared = true
                        break
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // A manifest that does not request CAMERA, or a NameNotFoundException from the lookup,
        // leaves declared false, so the result is then false regardless of the granted state.
        return declared &&
                context.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
    }

    fun isGroupCall(call: TimedCallEntry): Boolean = call.callType == 1

    /**
     * True only while the service is bound and at least one active call is a group call on a group
     * entry with this id. Any null along the service chain yields false.
     */
    fun isGroupInCall(groupEntry: GroupList.Entry): Boolean {

        val inCall: Boolean? = if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.callManager?.getCalls()?.any {
                it.isGroupCall() && it.getGroupEntry()?.id == groupEntry.id
            }
        } else null
        return inCall ?: false
    }

    // Orders display names alphabetically, ignoring case.
    @JvmStatic
    fun compareNames(left: String, right: String): Int = left.compareTo(right, ignoreCase = true)

    // A group whose members may not start calls on it.
    @JvmStatic
    fun isNonCallableGroup(group: GroupList.Entry): Boolean = !group.canInitiate

    // Logs a caller that should be on the main thread but is not.
    @JvmStatic
    fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("ViewUtils", "not on the main thread: " + Thread.currentThread().name)
        }
    }

    /**
     * Any networkType other than 0 counts as a radio contact.
     */
    fun isRadioContact(contact: ContactList.Entry): Boolean {
        return contact.networkType != 0
    }

    // True when storage permission is missing and the uri cannot be opened without it.
    fun needsStoragePermission(context: Context, uri: Uri): Boolean {
        // When the permission is granted, false is returned without touching the uri. Otherwise
        // the uri is probed by opening and closing a stream, and any exception means it needs the
        // permission. A null stream counts as a successful open.
        if (context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            var failed = true
            try {
                val stream = context.contentResolver.openInputStream(uri)
                stream?.close()
                failed = false
            } catch (e: Exception) {
            }
            if (failed) {
                return true
            }
        }
        return false
    }

    /**
     * Reports whether the core scheduler holds a timer for the operation. An unbound service or a
     * missing core yields false rather than null.
     */
    fun isRunning(operation: BaseStateOperation): Boolean {
        var running: Boolean? = null
        if (ESChatServiceConnection.bound) {
            val manager = ESChatServiceConnection.service?.service?.core
            if (manager != null) {
                running = manager.scheduler.hasTimer(operation)
            }
        }
        return running == true
    }

    // The transition argument is not used; an AutoTransition without the overlay views is always applied.
    fun modifyConstraints(
        layout: ConstraintLayout,
        transition: Transition?,
        constraints: (ConstraintSet) -> Unit,
        defaults: Int
    ) {
        // The current constraints are cloned, edited by the callback and then applied.
        // beginDelayedTransition must run before applyTo so the transition captures the old layout
        // and animates to the new one.
        val set = ConstraintSet()
        set.clone(layout)
        constraints(set)
        val autoTransition = AutoTransition()
        exclude(autoTransition)
        TransitionManager.beginDelayedTransition(layout, autoTransition)
        set.applyTo(layout)
    }

    // Multiplies two non-negative values, capping at Long.MAX_VALUE on overflow.
    fun multiplyCap(a: Long, b: Long): Long {
        // Fast path: if neither value uses bit 31 or higher, both are below 2^31, so the product
        // fits in a Long and the division check is skipped. For example, 3 and 4 give 12 directly.
        val u = a * b
        if (((a or b) ushr 31) != 0L && u / a != b) {
            return Long.MAX_VALUE
        }
        return u
    }

    /**
     * Sizes the map so that expectedSize entries fit under the default 0.75 load factor without a
     * resize. For example, 10 gives a capacity of 14, 2 gives 3, and values of 2^30 or more give
     * Int.MAX_VALUE.
     */
    fun <K, V> newLinkedHashMapWithExpectedSize(expectedSize: Int): LinkedHashMap<K, V> {
        return LinkedHashMap(
            if (expectedSize < 3) expectedSize + 1
            else if (expectedSize < 1 shl 30) (expectedSize / 0.75f + 1.0f).toInt()
            else Int.MAX_VALUE
        )
    }

    /**
     * Terminal half of the serialized emission scheme shared with emitNextObserver and
     * errorObserver. Only the caller that moves wip from 0 delivers the terminal event itself. A
     * non-zero wip means an onNext is in flight, and that emitter delivers the terminal after it
     * finishes.
     */
    fun completeObserver(actual: Observer<*>, wip: AtomicInteger, error: AtomicThrowable) {
        if (wip.getAndIncrement() == 0) {
            // terminate() swaps in the terminal marker and returns any collected error, so a later
            // errorObserver call fails to add and routes its throwable to RxJavaPlugins.
            val ex = error.terminate()
            if (ex != null) {
                actual.onError(ex)
            } else {
                actual.onComplete()
            }
        }
    }

    /**
     * Subscriber variant of completeObserver with the same wip and error handshake.
     */
    fun completeSubscriber(actual: Subscriber<*>, wip: AtomicInteger, error: AtomicThrowable) {
        if (wip.getAndIncrement() == 0) {
            val ex = error.terminate()
            if (ex != null) {
                actual.onError(ex)
            } else {
                actual.onComplete()
            }
        }
    }

    /**
     * Records the error first. If another error or a completion already terminated the holder,
     * addThrowable fails and the throwable goes to RxJavaPlugins.onError instead of a second
     * onError.
     */
    fun errorObserver(actual: Observer<*>, ex: Throwable, wip: AtomicInteger, error: AtomicThrowable) {
        if (error.addThrowable(ex)) {
            if (wip.getAndIncrement() == 0) {
                actual.onError(error.terminate())
            }
        } else {
            RxJavaPlugins.onError(ex)
        }
    }

    @JvmStatic
    fun isRestricted(): Boolean {
        return Build.PRODUCT == ("google_sdk") || Build.PRODUCT == ("generic")
    }

    /**
     * Subscriber variant of errorObserver, following the same add, increment and terminate order.
     */
    fun errorSubscriber(actual: Subscriber<*>, ex: Throwable, wip: AtomicInteger, error: AtomicThrowable) {
        if (error.addThrowable(ex)) {
            if (wip.getAndIncrement() == 0) {
                actual.onError(error.terminate())
            }
        } else {
            RxJavaPlugins.onError(ex)
        }
    }

    @JvmStatic
    fun isSilenced(context: Context): Boolean {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        val filter = notificationManager?.currentInterruptionFilter ?: -1

        return filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                || filter == NotificationManager.INTERRUPTION_FILTER_NONE
                || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
    }

    /**
     * Emits onNext only if no other emission or terminal event holds wip. It claims wip by moving
     * it from 0 to 1, so a concurrent or reentrant onNext that loses the race is dropped.
     */
    fun <T : Any> emitNextObserver(
        observer: Observer<in T>,
        t: T,
        wip: AtomicInteger,
        error: AtomicThrowable
    ) {
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {

            observer.onNext(t)

            // After onNext, wip normally returns to 0. Any other value means completeObserver or
            // errorObserver incremented it meanwhile, so this thread now delivers that pending
            // terminal event.
            if (wip.decrementAndGet() != 0) {
                val ex = error.terminate()
                if (ex != null) {
                    observer.onError(ex)
                } else {
                    observer.onComplete()
                }
            }
        }
    }

    /**
     * Splits on literal dots and parses each part, so "1.2.3" gives [1, 2, 3]. A null version
     * returns null, and a part that is not a plain integer makes parseInt throw
     * NumberFormatException.
     */
    fun versionParts(version: String?): IntArray? {
        val ps = if (version != null) Pattern.compile("\\.").split(version) else null
        if (ps != null) {
            val vs = IntArray(ps.size)
            for (i in ps.indices) {
                vs[i] = Integer.parseInt(ps[i])
            }
            return vs
        }
        return null
    }

    /**
     * Subscriber variant of emitNextObserver, with the same claim, emit and drain protocol on wip.
     */
    fun <T> emitNextSubscriber(
        subscriber: Subscriber<in T>,
        t: T,
        wip: AtomicInteger,
        error: AtomicThrowable
    ) {
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {

            subscriber.onNext(t)

            if (wip.decrementAndGet() != 0) {
                val ex = error.terminate()
                if (ex != null) {
                    subscriber.onError(ex)
                } else {
                    subscriber.onComplete()
                }
            }
        }
    }

    /**
     * Adds n to the outstanding request count in a compare-and-set loop, capping the sum at
     * Long.MAX_VALUE, and returns the value before the add. For example, 5 plus 3 stores 8 and
     * returns 5. An unbounded count of Long.MAX_VALUE is left unchanged.
     */
    fun addRequested(
        al: AtomicLong,
        n: Long
    ): Long {
        while (true) {
            val c = al.get()
            if (c == Long.MAX_VALUE) {
                return Long.MAX_VALUE
            }
            if (al.compareAndSet(c, saturatedAdd(c, n))) {
                return c
            }
        }
    }

    /**
     * Subtracts n emitted items from the request count and returns what remains; for example, 10
     * minus 4 leaves 6. Going below zero is reported to RxJavaPlugins and clamped to 0, while an
     * unbounded count stays Long.MAX_VALUE.
     */
    fun produced(requested: AtomicLong, n: Long): Long {
        while (true) {
            val current = requested.get()
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE
            }
            var update = current - n
            if (update < 0L) {
                RxJavaPlugins.onError(IllegalStateException("More produced than requested: $update"))
                update = 0L
            }
            if (requested.compareAndSet(current, update)) {
                return update
            }
        }
    }

    /**
     * Like addRequested, but Long.MIN_VALUE is also left untouched and returned, so a count parked
     * at that value never changes. The return value is the count before the add.
     */
    fun addRequestedCapped(requested: AtomicLong, n: Long): Long {
        while (true) {
            val r = requested.get()
            if (r == Long.MIN_VALUE) return Long.MIN_VALUE
            if (r == Long.MAX_VALUE) return Long.MAX_VALUE
            if (requested.compareAndSet(r, saturatedAdd(r, n))) return r
        }
    }

    fun getPrefInt(ctx: Context, key: String, defaultValue: Int): Int {
        return getPreferences(ctx).getInt(key, defaultValue)
    }

    /**
     * Sets the reserved icon space to match whether an icon is present, writing only when it
     * differs so an unchanged preference is not touched.
     */
    fun removeReservedIconSpaceIfNoIconAvailable(preference: Preference) {
        val hasIcon = preference.icon != null
        if (preference.isIconSpaceReserved != hasIcon) {
            preference.isIconSpaceReserved = hasIcon
        }
    }

    /**
     * Adds a divider matching the list orientation only for LinearLayoutManager and its subclasses
     * such as GridLayoutManager. Any other layout manager, or none, gets no decoration.
     */
    fun addDividerItemDecoration(recyclerView: RecyclerView) {
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val context = recyclerView.context
            val orientation = (recyclerView.layoutManager as LinearLayoutManager).orientation
            recyclerView.addItemDecoration(DividerItemDecoration(context, orientation))
        }
    }

    /**
     * The protocol violation is reported to the global RxJavaPlugins error handler, not thrown, so
     * the caller keeps running.
     */
    fun reportDoubleSubscription(cls: Class<*>) {
        RxJavaPlugins.onError(
            ProtocolViolationException(
                "It is not allowed to subscribe with a(n) " + cls.name + " multiple times. " +
                        "Please create a fresh instance of " + cls.name + " and subscribe that to the target source instead."
            )
        )
    }

    /**
     * Blocks until the latch opens, returning at once if it already has. On interruption it
     * disposes the subscription, restores the thread's interrupt flag and throws
     * IllegalStateException with the cause attached.
     */
    fun awaitSubscription(latch: CountDownLatch, b: Disposable) {
        if (latch.count == 0L) return
        try {
            latch.await()
        } catch (e: InterruptedException) {
            b.dispose()
            Thread.currentThread().interrupt()
            throw IllegalStateException(
                "Interrupted while waiting for subscription to complete.",
                e
            )
        }
    }

    // Rounds up to the next power of two.
    fun nextPowerOfTwo(x: Int): Int {
        // Derives the exponent from the leading zeros of x - 1. For example, x = 5 gives 32 - 29 =
        // 3, so 8, and x = 8 also gives 8 because 7 has 29 leading zeros. For x = 1 the shift is 0
        // and the result is 1.
        return 1 shl 32 - Integer.numberOfLeadingZeros(x - 1)
    }

    /**
     * Returns a bold copy spanning the whole text. EXCLUSIVE_EXCLUSIVE keeps the span from growing
     * onto text inserted at either end.
     */
    fun Fragment.bold(txt: SpannableString): SpannableString {
        val string = SpannableString(txt)
        string.setSpan(StyleSpan(Typeface.BOLD), 0, txt.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return string
    }

    /**
     * Same Logcat output as logInfo, but goes to the Debugger status channel through Debugger.s.
     */
    fun logStatus(tag: String, msg: String) {
        Log.i(tag, msg)
        Debugger.s(tag, msg)
    }

    fun cancelNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels only the notification posted under id 2 with no tag; other notifications remain.
        notificationManager.cancel(2)
    }

    /**
     * apply() writes asynchronously and returns at once, while putPrefLong below uses the blocking
     * commit().
     */
    fun putPrefInt(ctx: Context, key: String, value: Int) {
        getPreferences(ctx).edit().putInt(key, value).apply()
    }

    /**
     * The template is checked only when obj is null. It must contain exactly one %s, which is
     * replaced by the argument, a Class being shown by its canonical name, and the result is
     * thrown as NullPointerException. No %s, or more than one, throws IllegalArgumentException
     * instead.
     */
    fun <T : Any> requireNonNull(obj: T?, errorMessageTemplate: String, arg: Any?): T {
        if (obj == null) {
            require(errorMessageTemplate.contains("%s")) { "errorMessageTemplate has no format specifiers" }
            if (errorMessageTemplate.indexOf("%s") == errorMessageTemplate.lastIndexOf("%s")) {
                val argString = if (arg is Class<*>) arg.canonicalName else arg.toString()
                throw NullPointerException(errorMessageTemplate.replace("%s", argString))
            }
            throw IllegalArgumentException("errorMessageTemplate has more than one format specifier")
        }
        return obj
    }

    fun putPrefLong(ctx: Context, key: String, l: Long) {
        getPreferences(ctx).edit().putLong(key, l).commit()
    }

    /**
     * The view's context must be an Activity for the cast, or a ClassCastException is thrown. The
     * color covers the whole copy, and INCLUSIVE_INCLUSIVE lets it extend to text later inserted
     * at either end.
     */
    fun colorViewText(view: TextView, colorId: Int, txt: SpannableString): SpannableString {
        val span = SpannableString(txt)
        val color = getActivityColor(view.context as Activity, colorId)
        span.setSpan(
            ForegroundColorSpan(color), 0, txt.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return span
    }

    /**
     * Each pair maps a string resource for the label to an Int value stored as text. The entry
     * whose value equals selected becomes current; for example, with (a, 10) and (b, 20) and
     * selected 20 the index is 1. No match falls back to index 0.
     */
    fun ListPreference.setListElements(context: Context, selected: Int, vararg elements: Pair<Int, Int>) {
        entries = elements.map { context.getString(it.first) }.toTypedArray()
        entryValues = elements.map { it.second.toString() }.toTypedArray()
        setValueIndex(elements.mapIndexed { i, pair -> i.takeIf { pair.second == selected}}.filterNotNull().firstOrNull() ?: 0)
    }

    // Text as a SpannableString for the styling helpers; null reads as empty.
    fun Fragment.span(txt: CharSequence?): SpannableString = SpannableString(txt ?: "")

    /**
     * requireActivity() throws IllegalStateException when the fragment is not attached. The gray,
     * highLight and white helpers all go through here.
     */
    fun colorFragmentText(
        fragment: Fragment,
        colorId: Int,
        txt: SpannableString
    ): SpannableString {
        val span = SpannableString(txt)
        val color = getActivityColor(fragment.requireActivity(), colorId)
        span.setSpan(
            ForegroundColorSpan(color), 0, txt.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return span
    }

    /**
     * Stores the disposable only if the reference is still empty. Otherwise the new disposable is
     * disposed at once, and a double subscription is reported unless the slot already holds the
     * DISPOSED marker, because a disposed slot means a late arrival after cancellation.
     */
    fun setOnce(
        reference: AtomicReference<Disposable>,
        b: Disposable,
        observer: Class<*>
    ): Boolean {
        Objects.requireNonNull(b, "next is null")
        if (!reference.compareAndSet(null, b)) {
            b.dispose()
            if (reference.get() !== DisposableHelper.DISPOSED) {
                reportDoubleSubscription(observer)
            }
            return false
        }
        return true
    }

    /**
     * Rebuilds the text from view.text.toString(), so any spans already on the view are dropped
     * before the color and underline are applied.
     */
    fun colorTextUnderline(activity: Activity, view: TextView, colorId: Int) {
        val string = SpannableString(view.text.toString())
        string.setSpan(
            ForegroundColorSpan(getActivityColor(activity, colorId)), 0, string.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        string.setSpan(UnderlineSpan(), 0, string.length, 0)
        view.text = string
    }

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        if (visible) {
            show(view)
        } else {
            gone(view)
        }
    }

    /**
     * Lowercases both strings with the default locale and compares them at PRIMARY collator
     * strength, which also ignores accents, so "é" and "E" compare as equal.
     */
    fun compareToWithLocale(value: String, text: String): Int {
        val locale = Locale.getDefault()
        val collator = Collator.getInstance(locale)
        collator.strength = Collator.PRIMARY
        return collator.compare(value.lowercase(locale), text.lowercase(locale))
    }

    /**
     * Writes the visibility only when it changes. Values other than VISIBLE, INVISIBLE and GONE
     * are ignored.
     */
    fun setVisibleState(view: View, visibility: Int) {
        when (visibility) {
            View.VISIBLE -> if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
            View.INVISIBLE -> if (view.visibility != View.INVISIBLE) view.visibility = View.INVISIBLE
            View.GONE -> if (view.visibility != View.GONE) view.visibility = View.GONE
        }
    }

    /**
     * Matches solely on payload.lastSeen, so two entries that both lack a payload or a lastSeen
     * count as a match. An empty list is always false.
     */
    fun containsMessageThread(
        metaData: List<PttMetaData>,
        element: PttMetaData
    ): Boolean {
        if (metaData.isNotEmpty())
            return metaData.any {
                it.payload?.lastSeen == element.payload?.lastSeen
            }
        return false
    }

    fun show(view: View): View {
        if (view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        return view
    }

    fun containsPref(ctx: Context, key: String): Boolean {
        return getPreferences(ctx).contains(key)
    }

    /**
     * Logs the error code by name along with x, then shows a dialog using the error's wrapped
     * title and description. The OK button does nothing, and the support button calls
     * listener.onEmailSupport.
     */
    fun showDialogWithEmailSupport(
        e: Int,
        x: String?,
        dialogFactory: DialogFactory,
        ctx: Context,
        listener: CallController,
        tag: String
    ) {
        Debugger.w("DU", "showDialogWithEmailSupport: e=${ErrorCode.getName(e)}, x=$x")

        dialogFactory
            .showYesNoCancelDialog(
                ErrorTextKt.getErrorWrapper(ctx, e).string,
                ErrorTextKt.getErrorDescription(ctx, e),
                ctx.getString(R.string.ok),
                { },
                ctx.getString(R.string.email_support),
                { listener.onEmailSupport() },
                tag
            )
    }

    /**
     * Each call creates a new disposable whose dispose runs an empty action; nothing is shared
     * between calls.
     */
    fun noopDisposable(): Disposable = Disposables.fromRunnable(Functions.EMPTY_RUNNABLE)

    fun Fragment.span(txt: String): SpannableString {
        return SpannableString(txt)
    }

    /**
     * Each id is excluded together with its descendants, because the second argument to
     * excludeTarget is true, so the overlay, container, snackbar anchor and PTT placeholder are
     * not animated.
     */
    fun exclude(transition: Transition) {
        val ids = arrayOf(
            R.id.surveillance_overlay,
            R.id.minimize_widget_overlay,
            R.id.fragmentContainer,
            R.id.snackbar_anchor_activity,
            R.id.ptt_button_placeholder
        )
        for (id in ids) {
            transition.excludeTarget(id, true)
        }
    }

    /**
     * Collects camera capture intents and gallery intents into one chooser whose result comes back
     * through onActivityResult with request code 200.
     */
    fun startImagePicker(activity: Activity) {
        val ctx = activity

        val chooserTitle = ctx.getString(R.string.pick_image_intent_chooser_title)

        val allIntents = ArrayList<Intent>()
        val packageManager = ctx.packageManager

        // hasCameraPermission is true only when camera is declared but not granted, so capture
        // intents are added when the permission is granted or not declared at all.
        if (!hasCameraPermission(ctx)) {
            val cameraIntents = ArrayList<Intent>()
            val captureUri = getPickImageUri(ctx)
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            for (res in packageManager.queryIntentActivities(captureIntent, 0)) {
                val intent = Intent(captureIntent)
                intent.component =
                    ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                intent.setPackage(res.activityInfo.packageName)
                // With an external cache dir, each capture intent writes its photo to
                // pickImageResult.jpeg there. Without one, EXTRA_OUTPUT is omitted.
                if (captureUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                }
                cameraIntents.add(intent)
            }
            allIntents.addAll(cameraIntents)
        }

        // collect all gallery intents
        var galleryIntents =
            findImageIntents(packageManager, Intent.ACTION_GET_CONTENT, false)
        // ACTION_PICK is tried only when no activity handles ACTION_GET_CONTENT; both queries pass
        // false, so the DocumentsActivity entry is removed.
        if (galleryIntents.size == 0) {
            galleryIntents =
                findImageIntents(packageManager, Intent.ACTION_PICK, false)
        }
        allIntents.addAll(galleryIntents)

        // The last collected intent becomes the chooser's primary target, and the rest go into
        // EXTRA_INITIAL_INTENTS. With nothing collected, an empty Intent is the target.
        val target: Intent = if (allIntents.isEmpty()) {
            Intent()
        } else {
            val tmp = allIntents[allIntents.size - 1]
            allIntents.removeAt(allIntents.size - 1)
            tmp
        }


        // Create a chooser from the main  intent
        val chooserIntent = Intent.createChooser(target, chooserTitle)


        // Add all other intents
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            allIntents.toTypedArray<Parcelable>()
        )

        activity.startActivityForResult(chooserIntent, 200)
    }

    /**
     * From API 24 (N) the flags are passed to Html.fromHtml. Older versions use the
     * single-argument overload, which ignores them.
     */
    fun fromHtmlCompat(message: String, flags: Int): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(message, flags)
        } else {

            Html.fromHtml(message)
        }

    }

    /**
     * Returns Unit whenever the service core is reachable, whether or not a listener was pending,
     * and null when unbound or when the core is missing.
     */
    fun removePendingListener(): Unit? {
        if (ESChatServiceConnection.bound) {
            val manager = ESChatServiceConnection.service?.service?.core
            if (manager != null) {
                val listener = pendingListener
                if (listener != null) {
                    manager.scheduler.cancelTimer(listener)
                    pendingListener = null
                }
                return Unit
            }
        }
        return null
    }

    /**
     * From API 30 the usable size is the window bounds minus navigation-bar and display-cutout
     * insets, taken regardless of visibility. For example, 1080x2400 with 80 top and 120 bottom
     * insets gives 1080x2200. Earlier versions use the default display size.
     */
    fun getAppUsableScreenSize(activity: Activity): Point {
        val point = Point()
        if (Build.VERSION.SDK_INT >= 30) {
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = windowManager.currentWindowMetrics
            val windowInsets = metrics.windowInsets
            val insets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom
            val bounds = metrics.bounds
            point.set(bounds.width() - insetsWidth, bounds.height() - insetsHeight)
        } else {
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getSize(point)
        }
        return point
    }

    /**
     * Asks the core engine for a network change with false, and returns Unit when the core is
     * reachable and null otherwise.
     */
    fun resetSession(): Unit? {
        if (ESChatServiceConnection.bound) {
            val manager = ESChatServiceConnection.service?.service?.core
            if (manager != null) {
                (manager.core as CoreEngine).requestNetworkChange(false)
                return Unit
            }
        }
        return null
    }

    /**
     * Group calls get the group name with alias, as in getName. Any other call reads as private
     * when it has exactly two participants, and ad hoc otherwise, including when the participant
     * list is null.
     */
    fun getCallEndReasonTitle(call: CallItem, ctx: Context): String {
        return when {
            call.isGroupCall() -> {
                call.getGroupEntry().let {
                    val alias = if (!it?.externalAlias.isNullOrEmpty())
                        ContactNameFormatter.aliasPrefix + it?.externalAlias

                    else ""
                    if (it != null) LogUtil.appendEntryName(it, StringBuilder(), alias) else ""
                }
            }
            else -> {
                ctx.getString(
                    if (call.getParticipants()?.size == 2) R.string.private_call
                    else R.string.adhoc_call
                )
            }
        }
    }

    /**
     * Runs the whole stream on the calling thread. BlockingObserver queues each notification, and
     * this loop drains the queue into x until a terminal event, the TERMINATED marker or disposal.
     */
    fun <T> blockingSubscribe(v: ObservableSource<out T>, x: Observer<in T>) {
        val queue = LinkedBlockingQueue<Any>()
        val ls = BlockingObserver<T>(queue)

        x.onSubscribe(ls)
        v.subscribe(ls)

        // poll() is tried first so queued items are handled without blocking. take() waits only on
        // an empty queue, and an interrupt there disposes the upstream and sends the
        // InterruptedException to x.
        while (!ls.isDisposed) {
            var o = queue.poll()
            if (o == null) {
                try {
                    o = queue.take()
                } catch (e: InterruptedException) {
                    ls.dispose()
                    x.onError(e)
                    return
                }

            }

            if (ls.isDisposed || o === BlockingObserver.TERMINATED) {
                break
            }
            // acceptFull delivers the queued notification to x and returns true for onError or
            // onComplete, which ends the loop.
            if (NotificationLite.acceptFull(o, x)) {
                break
            }
        }
    }

    /**
     * The "Adhoc" name check runs first, so such a call is titled private or ad hoc even when it
     * is also a group call. Calls that are neither get the unknown string.
     */
    fun getCallTitle(call: CallItem, ctx: Context): String {
        return when {
            call.getCallName() == "Adhoc" -> {
                ctx.getString(
                    if (call.getParticipants()?.size == 2) R.string.private_call
                    else R.string.adhoc_call
                )
            }
            call.isGroupCall() -> {
                call.getGroupEntry().let {
                    val alias = if (!it?.externalAlias.isNullOrEmpty())
                        ContactNameFormatter.aliasPrefix + it?.externalAlias
                    else ""
                    if (it != null) LogUtil.appendEntryName(it, StringBuilder(), alias) else ""
                }
            }
            else -> ctx.getString(R.string.unknown)
        }
    }

    /**
     * Wraps the three callbacks in a LambdaObserver with an empty onSubscribe and drains the
     * source on the calling thread through blockingSubscribe.
     */
    fun <T> blockingSubscribeCallbacks(v: ObservableSource<out T>, onNext: Consumer<in T>, onError: Consumer<in Throwable>, onComplete: Action) {
        Objects.requireNonNull(onNext, "onNext is null")
        Objects.requireNonNull(onError, "onError is null")
        Objects.requireNonNull(onComplete, "onComplete is null")
        blockingSubscribe(v, LambdaObserver<T>(onNext, onError, onComplete, Functions.emptyConsumer()))
    }

    /**
     * Returns a file uri for the fixed capture target in the external cache dir, or null when no
     * external cache dir is available.
     */
    fun getPickImageUri(context: Context): Uri? {
        val externalCacheDir = context.externalCacheDir
        return if (externalCacheDir != null) {
            Uri.fromFile(File(externalCacheDir.path, "pickImageResult.jpeg"))
        } else {
            null
        }
    }

    /**
     * LambdaSubscriber with REQUEST_MAX requests an unbounded amount on subscribe, so the source
     * emits without backpressure limits while this thread drains it.
     */
    fun <T> blockingSubscribeFlowableCallbacks(source: Publisher<out T>, onNext: Consumer<in T>, onError: Consumer<in Throwable>, onComplete: Action) {
        Objects.requireNonNull(onNext, "onNext is null")
        Objects.requireNonNull(onError, "onError is null")
        Objects.requireNonNull(onComplete, "onComplete is null")
        blockingSubscribeSubscriber(source, LambdaSubscriber<T>(onNext, onError, onComplete, Functions.REQUEST_MAX))
    }

    fun getActivityColor(act: Activity, i: Int): Int {
        return androidx.core.content.ContextCompat.getColor(act, i)
    }

    /**
     * bufferSize must be positive. BoundedSubscriber requests that many items up front and then in
     * batches, so the source never gets ahead of the blocking drain by more than one buffer.
     */
    fun <T> blockingSubscribeBounded(
        source: Publisher<out T>,
        onNext: Consumer<in T>,
        onError: Consumer<in Throwable>,
        onComplete: Action,
        bufferSize: Int
    ) {
        Objects.requireNonNull(onNext, "onNext is null")
        Objects.requireNonNull(onError, "onError is null")
        Objects.requireNonNull(onComplete, "onComplete is null")
        ObjectHelper.verifyPositive(bufferSize, "number > 0 required")
        blockingSubscribeSubscriber(
            source,
            BoundedSubscriber<T>(onNext, onError, onComplete, Functions.boundedConsumer<Subscription>(bufferSize), bufferSize)
        )
    }

    /**
     * Appends the owner in parentheses unless it is empty or equals the configured username, then
     * "::" plus any alias. For example, name Ops, owner u2, user u1 and alias x give "Ops
     * (u2)::x".
     */
    fun getDisplayName(group: GroupList.Entry, configuration: Configuration?): String {
        val alias = if (!group.externalAlias.isNullOrEmpty()) "::" + group.externalAlias else ""
        val owner = if (!group.owner.isNullOrEmpty() && !(configuration?.username).equals(group.owner))
            " (" + group.owner + ")"
        else ""
        return group.name + owner + alias
    }

    /**
     * Drains the publisher's queued notifications into c on the calling thread. Cancellation is
     * checked before each poll and again before blocking, so a cancelled subscriber never waits on
     * take().
     */
    fun <T> blockingSubscribeSubscriber(source: Publisher<out T>, c: Subscriber<in T>) {
        val queue = LinkedBlockingQueue<Any>()

        val iterator = BlockingSubscriber<T>(queue)
        source.subscribe(iterator)

        try {
            while (true) {
                if (iterator.isCancelled) {
                    break
                }
                var o = queue.poll()
                if (o == null) {
                    if (iterator.isCancelled) {
                        break
                    }
                    o = queue.take()
                }
                if (iterator.isCancelled || o === BlockingSubscriber.TERMINATED) {
                    break
                }
                // A terminal notification makes acceptFull return true and ends the loop. An
                // interrupt while waiting cancels the upstream and sends the InterruptedException
                // to c.
                if (NotificationLite.acceptFull(o, c)) {
                    break
                }
            }
        } catch (e: InterruptedException) {
            iterator.cancel()
            c.onError(e)
        }

    }

    /**
     * Meant for non-negative inputs: an overflowing sum wraps negative and is replaced by
     * Long.MAX_VALUE. For example, Long.MAX_VALUE + 1 yields Long.MAX_VALUE.
     */
    fun saturatedAdd(a: Long, b: Long): Long {
        val u = a + b
        return if (u < 0L) java.lang.Long.MAX_VALUE else u
    }

    /** Keeps the view from taking focus, by key or by touch. */
    fun setNotFocusable(view: View) {
        view.isFocusable = false
        view.isFocusableInTouchMode = false
    }

    /**
     * A contact that takes no multi-party ad hoc calls is called alone: adding it to a selection
     * clears the others first.
     */
    fun shouldReset(contact: ContactList.Entry): Boolean = !contact.rxMultiAdhocCalls
    /**
     * True when the contact is the signed-in user; false while the service or its configuration
     * is unavailable.
     */
    fun isOwnContact(contact: ContactList.Entry): Boolean {
        val userId = if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.getConfiguration()?.userId
        else null
        return userId != null && userId == contact.id
    }

    /**
     * Lets the user use a drawer switch, or not, as the configuration allows (DND, duty mode,
     * turning location off); the switch keeps its on/off state.
     */
    @JvmStatic
    fun setState(view: View, allowed: Boolean) {
        // Only the enabled flag changes; checked state and visibility are left as they are.
        view.isEnabled = allowed
    }
}
