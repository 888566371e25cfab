/*
 * Factory with no dependencies that returns a new SharedFragmentViewModel on each get call; Holder
 * exposes one shared factory instance.
 */
package app.viewmodel;

import javax.inject.Provider;

public final class SharedFragmentViewModelFactory implements Provider
{
  @Override
  public Object get()
  {
    return new SharedFragmentViewModel();
  }

  static public final class Holder {
    public static final SharedFragmentViewModelFactory INSTANCE = new SharedFragmentViewModelFactory();
    }

}
