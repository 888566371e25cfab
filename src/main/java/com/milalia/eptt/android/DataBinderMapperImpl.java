/*
 * Answers data binding lookups for a module that maps no layouts of its own. Both getDataBinder
 * overloads always return null, getLayoutId always returns 0 and convertBrIdToString always
 * returns null. collectDependencies hands the data binding runtime two other mappers to consult.
 */
package com.milalia.eptt.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Created with capacity 0 and filled nowhere in this class; SparseIntArray.get returns 0 for an
   * absent key, so the tag check below needs a layout id mapped to a positive value.
   */
  public static final SparseIntArray emptyIds = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    if (emptyIds.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      } else {
        return null;
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId) {
    // Guards the view[0] access below, so a null or empty array yields null instead of an
    // exception.
    if (view == null || view.length == 0) {
      return null;
    }
    if (emptyIds.get(layoutId) > 0) {
      if (view[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      } else {
        return null;
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 fits the two mappers added next.
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.milalia.eptt.android.lib.DataBinderMapperImpl());
    return result;
  }

  @Override
  public int getLayoutId(String tag) {
    // 0 is returned for every tag, null included.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
