package b.a.a.a.permission;

/**
 * Holds a set of run-time permissions to request.
 */
public class PermissionRequest {

    // fields
    public String[] permissions;
    public int requestCode;
    public boolean required;

    /**
     * Create a new PermissionRequest
     *
     * @param permissions Array of permission.
     * @param requestCode id of request
     * @param required whether this request is required
     */
    public PermissionRequest(String[] permissions, int requestCode, boolean required) {
        // Copies the array so later changes by the caller don't affect the request; a null array
        // leaves permissions null.
        if (permissions != null) {
            this.permissions = new String[permissions.length];
            System.arraycopy(permissions, 0, this.permissions, 0, permissions.length);
        }
        this.requestCode = requestCode;
        this.required = required;

    }
}
