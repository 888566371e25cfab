/*
 * Holds the code 0, which marks a granted permission result.
 */
package b.a.a.a.thales;

public class PermissionResult {

    public static final int granted = 0;
}
