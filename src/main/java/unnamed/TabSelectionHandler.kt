package unnamed

import com.milalia.eptt.android.fragment.TabFragment

/**
 * Switches the tab fragment to the page that belongs to the given tab.
 */
class TabSelectionHandler(
    val caseIndex: Int,
    val fragment: Any
) : kotlin.Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        // Both indices behave the same; any other index throws NullPointerException.
        when (caseIndex) {
            0, 1 -> {
                // p1 is the tab position, which the view model turns into a fragment index before
                // the page is shown.
                val viewModel = (fragment as TabFragment).getViewModel()
                // default-arguments bridge: mask 2 leaves the flag at its default value
                TabFragment.showTab(fragment, viewModel.getFragmentIndex(p1), false, 2)
            }
            else -> throw NullPointerException()
        }
    }
}
