/*
 * Stand-in for android.support.v4.content.a, a shrunk support-library name that no published
 * package serves: its checkSelfPermission hands on to ContextCompat's.
 */
package android.support.v4.content;

import android.content.Context;

public class a {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
