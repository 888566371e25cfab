package app.viewmodel;

import w0.a.a_2;

/**
 * Stateless provider returning a new SharedFragmentViewModel per get().
 */
public final class SharedFragmentViewModelFactory implements a_2
{
  @Override
  public Object get()
  {
    return new SharedFragmentViewModel();
  }

  /**
   * Lazy holder: INSTANCE is created on first access to Holder.
   */
  static public final class Holder {
    public static final SharedFragmentViewModelFactory INSTANCE = new SharedFragmentViewModelFactory();
    }

}
