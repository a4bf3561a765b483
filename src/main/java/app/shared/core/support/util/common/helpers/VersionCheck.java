package app.shared.core.support.util.common.helpers;

import android.os.Build;

public class VersionCheck {
    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
