/*
 * Holds a context together with its Resources, fetched once at construction.
 */
package app.notify;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHolder {
  public Context context;
  public Resources resources;

  public ResourceHolder(Context context) {
    this.context = context;
    this.resources = context.getResources();
  }
}
