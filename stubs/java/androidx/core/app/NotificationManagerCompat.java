// Stand-in for androidx.core's NotificationManagerCompat (not served here): the app only
// declares fields of this type.
package androidx.core.app;

public final class NotificationManagerCompat {
    private NotificationManagerCompat() {
    }
}
