/*
 * Shows the legal notices screen from a data-bound layout. Its toolbar becomes the hosting
 * activity's action bar, with an up arrow whose taps go to a back-click listener built with this
 * fragment. Any options menu shown with it is emptied.
 */
package com.milalia.eptt.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import app.ui.listeners.LegalNoticesBackClickListener
import app.ui.binding.AppBarBinding
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.viewState.ViewState

class LegalNoticesFragment : BaseFragment(ViewState.LegalViewState.INSTANCE) {
    lateinit var binding: AppBarBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflate call does not attach the view (false), because the fragment manager adds the
        // returned root to the container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.legal_notices, container, false)

        (activity as AppCompatActivity).apply {
            setSupportActionBar(binding.toolbar)
        }
        binding.toolbar.title = getString(R.string.about_legalNotices)
        (activity as AppCompatActivity).supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        binding.toolbar.setNavigationOnClickListener(LegalNoticesBackClickListener(this@LegalNoticesFragment))

        return binding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // When this callback runs, it removes items added by the activity or other fragments, so
        // the legal screen shows no menu.
        menu.clear()
    }
}
