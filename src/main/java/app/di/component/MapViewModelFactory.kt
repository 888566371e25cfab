/*
 * Creates ViewModels from an injected map of class to Provider. An exact key match is tried first;
 * otherwise the first key in map iteration order that is a subtype of the requested class is used.
 * A class with no match throws IllegalArgumentException.
 */
package app.di.component

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

class MapViewModelFactory @Inject constructor(
        private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator = creators[modelClass]
        if (creator == null) {
            for ((key, value) in creators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }

        if (creator == null)
            throw IllegalArgumentException("unknown model class $modelClass")

        // The cast to T is unchecked because of erasure, so a provider mapped to the wrong type
        // fails only where the caller uses the result.
        return try {
            @Suppress("UNCHECKED_CAST")
            creator.get() as T
        } catch (e: RuntimeException) {
            throw e
        }
    }
}
