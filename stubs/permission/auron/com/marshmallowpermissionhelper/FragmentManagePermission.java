/*
 * Stand-in for the marshmallow permission helper's fragment, which no registry here serves: it asks
 * through Android's runtime permission request. A refusal is "denied" while the app may still ask,
 * and "forever denied" once it may not.
 */
package permission.auron.com.marshmallowpermissionhelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class FragmentManagePermission extends Fragment {

    private static final int REQUEST_CODE = 7;
    private PermissionResult permissionResult;

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askCompactPermission(String permission, PermissionResult permissionResult) {
        this.permissionResult = permissionResult;
        requestPermissions(new String[]{permission}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || permissionResult == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionResult.permissionGranted();
        } else if (shouldShowRequestPermissionRationale(permissions[0])) {
            permissionResult.permissionDenied();
        } else {
            permissionResult.permissionForeverDenied();
        }
    }
}
