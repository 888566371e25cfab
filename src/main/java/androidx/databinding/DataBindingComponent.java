package androidx.databinding;

/**
 * The app's data binding component. A normal build generates it per app, with a getter for each
 * binding adapter class that needs an instance; this app's bindings need none, so it is empty.
 */
public interface DataBindingComponent {
}
