/*
 * Handles taps on search suggestions in the settings screen. A click reads the suggestion's first
 * text column from the adapter cursor, then clears and collapses the search view and toolbar. It
 * then posts a step to the fragment's main handler that collapses every open group. If the text is
 * in the preference index, that step expands the matching group and scrolls to the preference.
 */
package app.settings

import android.app.SearchManager
import android.database.Cursor
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.drawer.dsl.ViewUtils
import com.milalia.eptt.android.settings.SettingsFragment
import com.milalia.eptt.jcommon.Debugger

class SearchSuggestionListener2(private val search: SearchView, private val settingsFragment: SettingsFragment, private val toolbar: Toolbar) : SearchView.OnSuggestionListener {
    override fun onSuggestionSelect(position: Int): Boolean {
        Debugger.i("SF", "suggestion selected $position")
        // Returning false leaves selection handling to the SearchView's default behaviour.
        return false
    }

    override fun onSuggestionClick(position: Int): Boolean {
        ViewUtils.hideKeyboard(search)
        val cursor : Cursor = search.suggestionsAdapter.getItem(position) as Cursor
        val txt = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
        Debugger.i("SF", "suggestion click $txt")
        search.setQuery("", false)
        search.isIconified = true

        // close the searchview
        toolbar.collapseActionView()

        settingsFragment.mainHandler.post {
            // if any group is open collapse it
            settingsFragment.groups.filter { it.open }.forEach {
                Debugger.i("SF", "close group ${it.preference?.title}")
                settingsFragment.setGroupExpanded(it, false)
            }

            // look for the requested preference through the index
            settingsFragment.preferenceIndex[txt]?.apply {
                val group = first
                val preferenceKey = second
                Debugger.i("SF", "selection under ${group.preference?.title}")
                settingsFragment.setGroupExpanded(group, true)
                settingsFragment.scrollToPreference(preferenceKey)
            }
        }
        return true
    }

}
