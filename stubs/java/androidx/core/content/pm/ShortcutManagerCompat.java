// Stand-in for androidx.core's ShortcutManagerCompat (not served here), handed on to ShortcutManager.
package androidx.core.content.pm;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutManager;

public class ShortcutManagerCompat {
    public static boolean isRequestPinShortcutSupported(Context context) {
        return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
    }

    public static boolean requestPinShortcut(Context context, ShortcutInfoCompat shortcut, IntentSender callback) {
        return context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut.info, callback);
    }

    public static boolean pushDynamicShortcut(Context context, ShortcutInfoCompat shortcut) {
        // Calls ShortcutManager.pushDynamicShortcut, added in API 30, at every level; the library
        // falls back on older releases.
        context.getSystemService(ShortcutManager.class).pushDynamicShortcut(shortcut.info);
        return true;
    }

    public static void removeAllDynamicShortcuts(Context context) {
        context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
    }
}
