/*
 * Registers fake packages with Robolectric's package manager and clears the DataPortal singleton
 * by reflection. Tests call install before getInstance to check the first build of the lists, or
 * after it to check the broadcast path.
 */
package com.huawei.android.karaokeeffect;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test helpers: installed packages and a fresh DataPortal for each test. */
final class AppTestSupport {

    static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    private AppTestSupport() {
    }

    /**
     * Permissions are stored exactly as passed, and the flags become either FLAG_SYSTEM alone or
     * zero. Whether a package counts as a recording app or a system app therefore rests only on
     * these two arguments.
     */
    static void install(String packageName, String label, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The next DataPortal.getInstance builds a new portal, as at a new process start. */
    static void resetDataPortal() throws Exception {
        // The holder field is private, so it is reached by reflection. Passing null as the owner
        // works only because the field is static.
        Field field = DataPortal.class.getDeclaredField("sDataPortal");
        field.setAccessible(true);
        field.set(null, null);
    }
}
