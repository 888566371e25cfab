/*
 * Registers one delegate mapper in the constructor, so the merged base mapper answers every layout
 * lookup through the app's own mapper.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name. A normal build generates it per app; it hands
 * every layout on to the app's mapper, which brings in the base adapters mapper as its dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.milalia.eptt.android.lib.DataBinderMapperImpl());
    }
}
