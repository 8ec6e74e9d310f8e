/*
 * Looks up a screen's display label by its position in the activity_000_classes array, and falls
 * back to the app's own label when the index is out of range or the manifest has no such activity.
 */
package com.privinor.hiphoprapmusic;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The manifest label of the activity whose class is at index of activity_000_classes, or the
     * app's label for -1 or an activity the manifest does not hold.
     */
    static String labelFor(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Entries are class names relative to the package, so an entry Foo names the component
        // com.privinor.hiphoprapmusic.Foo.
        if ((index >= 0) && (index < classes.length)) {
            try {
                ComponentName component = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
