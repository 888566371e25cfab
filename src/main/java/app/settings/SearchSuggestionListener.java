/*
 * Feeds settings search suggestions to a search view. Each change in the query rebuilds a cursor
 * of matching preference-index keys and swaps it into the suggestion adapter. Submitting only
 * hides the keyboard.
 */
package app.settings;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.drawer.dsl.ViewUtils;

import com.milalia.eptt.android.settings.SettingsFragment;

import java.util.AbstractMap;

public final class SearchSuggestionListener implements SearchView.OnQueryTextListener {
    public final SearchView searchView;
    public final androidx.cursoradapter.widget.SimpleCursorAdapter suggestionAdapter;
    public final SettingsFragment settingsFragment;

    public SearchSuggestionListener(SearchView searchView,
                                    androidx.cursoradapter.widget.SimpleCursorAdapter suggestionAdapter,
                                    SettingsFragment settingsFragment,
                                    Toolbar toolbar) {
        this.searchView = searchView;
        this.suggestionAdapter = suggestionAdapter;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ViewUtils.INSTANCE.hideKeyboard(this.searchView);
        // Returning false leaves the search view's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The _id column holds each key's position in the index, and the text column holds the key
        // shown as a suggestion.
        MatrixCursor cursor = new MatrixCursor(new String[]{ "_id", SearchManager.SUGGEST_COLUMN_TEXT_1 });

        CharSequence localQuery = searchView.getQuery();
        if (localQuery != null) {
            // Matching uses the view's current query rather than newText. A null query leaves the
            // cursor empty, which clears the suggestions.
            Iterable<?> suggestions = ((AbstractMap<?, ?>) settingsFragment.preferenceIndex).keySet();

            int index = 0;
            for (Object suggestion : suggestions) {
                CharSequence charSequence = (CharSequence) suggestion;
                // If the suggestion matches the query, add it to the cursor
                if (kotlin.text.StringsKt.contains(charSequence, searchView.getQuery(), true)) {
                    Object[] objArr = new Object[2];
                    objArr[0] = index;
                    objArr[1] = charSequence;
                    cursor.addRow(objArr);
                }
                // The counter advances for every key, matching or not. So with keys A, B, C and
                // only B and C matching, the rows get _id 1 and 2.
                index++;
            }
        }

        // swapCursor hands back the previous cursor, which is closed here; the new one stays open
        // while the adapter uses it.
        Cursor cursor2 = suggestionAdapter.swapCursor(cursor);
        if (cursor2 != null) {
            cursor2.close();
        }
        return true;
    }
}
