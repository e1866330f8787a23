/*
 * Stand-in for the marshmallow permission helper's callback, which no registry here serves.
 */
package permission.auron.com.marshmallowpermissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
