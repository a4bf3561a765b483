package app.shared.core.support.util.common.helpers;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
