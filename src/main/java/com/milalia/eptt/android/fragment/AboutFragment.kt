/*
 * Builds an About screen that fills three cards (account, device and legal) with text from the
 * stored configuration, Build constants and app version data. Each missing value falls back on a
 * localized unknown string. onAttach must run before onCreateView, because it sets the lateinit
 * fields that view creation reads. The legal links get underlined text and index-numbered click
 * listeners, and the version line gets its own listener. On 12-key keypad or low-density devices,
 * value and link views become focusable and get focus listeners that call back into colorText or
 * underlineColorText to recolor them.
 */
package com.milalia.eptt.android.fragment

import android.content.Context
import android.content.Intent
import android.content.res.Configuration as DeviceConfiguration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil

import app.config.ConfigurationManager
import app.ui.listeners.AboutBackClickListener
import app.ui.listeners.AutoCallTesterClickListener
import app.ui.binding.SettingsBinding
import app.drawer.dsl.ViewUtils
import app.ptt.util.LogUtil

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.PttApp
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.core.common.Configuration

import javax.inject.Inject

import unnamed.AboutClickListener

class AboutFragment : BaseFragment(ViewState.AboutViewState.INSTANCE) {

    companion object {
        /**
         * Span flag value passed with each UnderlineSpan in this file.
         */
        private const val NO_FLAGS = 0
        @JvmStatic
        fun goToUrl(fragment: AboutFragment, url: String) {
            try {
                val myWebLink = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
                fragment.startActivity(myWebLink)
            } catch (e: java.lang.Exception) {
                LogUtil.logError("Fail goToUrl: ", e, "ABF")
            }
        }
    }

    private lateinit var binding: SettingsBinding
    /**
     * Localized fallback text loaded in onAttach and used for every null configuration, device or
     * version value.
     */
    private lateinit var unknown: String
    private lateinit var pInfo: AppVersionInfo
    /**
     * Built with the fragment, so the Build values are read once at construction, as is
     * hardwareInfo below.
     */
    private var osInfo: OsInfo = OsInfo()
    private var hardwareInfo: HardwareInfo = HardwareInfo()
    @Inject
    lateinit var configurationManager: ConfigurationManager
    /**
     * Wrapper over the current configuration, built in onAttach so onCreateView can read its
     * nullable fields directly.
     */
    private lateinit var config: UserConfig

    /**
     * Enabled from the start, so while registered it takes every back press and pops this fragment
     * instead of letting the default handling run.
     */
    private val backPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().popFragmentAndNavBack()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        unknown = context.getString(R.string.unknown)
        // Read after super.onAttach and before onCreateView, which dereferences these lateinit
        // fields and would throw if they were unset.
        config = UserConfig(configurationManager.getConfiguration())
        pInfo = AppVersionInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering with this fragment as lifecycle owner ties the callback to its lifecycle, so
        // androidx removes it once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item already in the menu, so the toolbar set up below shows no options on
        // this screen.
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = DataBindingUtil.inflate(inflater, R.layout.about_frag, container, false)
        // Lets bound expressions follow the view lifecycle rather than the fragment's, which
        // outlives its views.
        binding.lifecycleOwner = viewLifecycleOwner

        // The toolbar becomes the action bar only for an AppCompatActivity; otherwise this code
        // sets no title or navigation listener on it.
        if (requireActivity() is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(binding.toolbar)
            binding.toolbar.title = getString(R.string.about_app, getString(com.britetia.csmlib.R.string.app_name))
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            binding.toolbar.setNavigationOnClickListener(AboutBackClickListener(this))
        }

        // conditional department visibility
        val deptLabel = binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<View>(R.id.about_departmentLabel)
        val deptVal = binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<View>(R.id.about_departmentVal)

        // account info card
        val username = config.username ?: unknown
        // Each part falls back on its own: with firstName null and lastName Ray, the text is the
        // unknown string, a space, then Ray.
        val fullName = "${config.firstName ?: unknown} ${config.lastName ?: unknown}"
        val customer = config.customer ?: unknown
        val department = config.department ?: unknown
        val server = config.serverName ?: unknown
        // Compares the raw values, so the department row is hidden when both match and also when
        // both are null. If only one is null, the row stays and shows the unknown string.
        if (config.customer == config.department) {
            deptLabel.visibility = View.GONE
            deptVal.visibility = View.GONE
        }
        binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_usernameVal).text = username
        binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_fullNameVal).text = fullName
        binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_customerVal).text = customer
        binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_departmentVal).text = department
        binding.configCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.serverVal).text = server

        // hardware info card
        val hardware =
            "${hardwareInfo.manufacturer ?: unknown} ${hardwareInfo.model ?: unknown}"
        // Gives the release text followed by the SDK level in parentheses, for example 14 (34).
        val android = "${osInfo.release ?: unknown} (${osInfo.sdkInt})"
        binding.deviceCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_hardwareVal).text = hardware
        binding.deviceCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_androidVal).text = android

        // legal card
        val copyRight =
            binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
                .findViewById<TextView>(R.id.about_copyRight)
        val copyRightSpannable = SpannableString(getString(R.string.copyright_date))
        copyRightSpannable.setSpan(
            ForegroundColorSpan(
                ViewUtils.getActivityColor(
                    requireActivity(),
                    R.color.eschat_silver
                )
            ), 0, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        copyRight.text = copyRightSpannable
        val version =
            "Version ${pInfo.versionName} (Build ${pInfo.buildNumber})"
        val releaseVersion =
            binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
                .findViewById<TextView>(R.id.about_versionVal)
        releaseVersion.text = version
        // Passes the same version text shown on screen, together with the application object cast
        // to PttApp and this fragment.
        releaseVersion.setOnClickListener(AutoCallTesterClickListener(activity?.application as PttApp, this, version))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_webSite).text =
            underlineSpannable(getString(R.string.aboutLinkText))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_licenseInfo).text =
            underlineSpannable(getString(R.string.about_lincenseInfo))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_privacyPolicy).text =
            underlineSpannable(getString(R.string.about_privacyPolicy))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_legalNotice).text =
            underlineSpannable(getString(R.string.about_legalNotices))

        // Each legal link gets an AboutClickListener with its own index, 0 to 3, in the order
        // website, license, privacy policy, legal notice. Changing an index changes which entry
        // that listener receives.
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_webSite)
            .setOnClickListener(AboutClickListener(0, this))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_licenseInfo)
            .setOnClickListener(AboutClickListener(1, this))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_privacyPolicy)
            .setOnClickListener(AboutClickListener(2, this))
        binding.legalCard.findViewById<ConstraintLayout>(R.id.body)
            .findViewById<TextView>(R.id.about_legalNotice)
            .setOnClickListener(AboutClickListener(3, this))

        // Focus highlighting on devices with a 12-key keypad or a low-density screen
        val showFocus =
            resources.configuration.keyboard == DeviceConfiguration.KEYBOARD_12KEY || resources.displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW


        // Only in this case are the views made focusable and given focus listeners; elsewhere they
        // keep their layout focus settings.
        if (showFocus) {
            binding.configCard.findViewById<ConstraintLayout>(R.id.body)?.let {
                attachFocusColor(it, R.id.about_usernameVal)
                attachFocusColor(it, R.id.about_fullNameVal)
                attachFocusColor(it, R.id.about_customerVal)
                attachFocusColor(it, R.id.serverVal)
            }
            binding.deviceCard.findViewById<ConstraintLayout>(R.id.body)?.let {
                attachFocusColor(it, R.id.about_hardwareVal)
                attachFocusColor(it, R.id.about_androidVal)
            }

            binding.legalCard.findViewById<ConstraintLayout>(R.id.body)?.let {
                attachFocusUnderline(it, R.id.about_webSite)
                attachFocusUnderline(it, R.id.about_licenseInfo)
                attachFocusUnderline(it, R.id.about_privacyPolicy)
                attachFocusUnderline(it, R.id.about_legalNotice)
            }
        }

        return binding.root
    }

    /**
     * Rebuilds the text from its plain string, which drops any existing spans, then colors the
     * whole length. The color id is resolved through requireActivity, so this must be called while
     * the fragment is attached.
     */
    fun colorText(view: TextView, color: Int) {
        val text = view.text.toString()
        val spannable = SpannableString(text)
        spannable.setSpan(
            ForegroundColorSpan(ViewUtils.getActivityColor(requireActivity(), color)),
            0,
            spannable.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        view.text = spannable
    }

    /**
     * Same rebuild as colorText, so the underline set by underlineSpannable is lost and is added
     * again here. This keeps links underlined whichever color focus gives them.
     */
    fun underlineColorText(view: TextView, color: Int) {
        val text = view.text.toString()
        val spannable = SpannableString(text)
        spannable.setSpan(
            ForegroundColorSpan(ViewUtils.getActivityColor(requireActivity(), color)),
            0,
            spannable.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, NO_FLAGS)
        view.text = spannable
    }

    /**
     * Skips ids that are missing or are not TextViews, because the as? cast then yields null and
     * let does not run.
     */
    private fun attachFocusColor(layout: ConstraintLayout, id: Int) {
        (layout.findViewById<View>(id) as? TextView)?.let {
            it.onFocusChangeListener = FocusTextColorListener(it, this)
            it.isFocusable = true
        }
    }

    /**
     * Same as attachFocusColor but with FocusUnderlineListener, for the link views that must keep
     * their underline.
     */
    private fun attachFocusUnderline(layout: ConstraintLayout, id: Int) {
        (layout.findViewById<View>(id) as? TextView)?.let {
            it.onFocusChangeListener = FocusUnderlineListener(it, this)
            it.isFocusable = true
        }
    }

    /**
     * Underlines the whole string; an empty string gives a zero-length span.
     */
    private fun underlineSpannable(text: String): SpannableString {
        val spannable = SpannableString(text)
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, NO_FLAGS)
        return spannable
    }

    /*
     * Info classes
     */
    class UserConfig(
        config: Configuration?,
        val customer: String? = config?.customer,
        val username: String? = config?.username,
        val firstName: String? = config?.firstname,
        val lastName: String? = config?.lastname,
        val department: String? = config?.department,
        val serverName: String? = config?.serverName
    )

    // App and device info:
    inner class AppVersionInfo {
        /**
         * Inner class so these initializers can call the enclosing fragment's getAppPackageInfo
         * and getAppVersionCode. A null package info leaves versionName null.
         */
        val versionName: String? = getAppPackageInfo()?.versionName
        val buildNumber: Int = getAppVersionCode()
    }

    class HardwareInfo {
        val manufacturer: String? = Build.MANUFACTURER
        val model: String? = Build.MODEL
    }

    class OsInfo {
        val release: String? = Build.VERSION.RELEASE
        val sdkInt: Int = Build.VERSION.SDK_INT
    }
}
