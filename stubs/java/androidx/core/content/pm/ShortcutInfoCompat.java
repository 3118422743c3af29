// Stand-in for androidx.core's ShortcutInfoCompat (not served here), built on ShortcutInfo.
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

public class ShortcutInfoCompat {
    final ShortcutInfo info;

    private ShortcutInfoCompat(ShortcutInfo info) {
        this.info = info;
    }

    public static class Builder {
        private final ShortcutInfo.Builder builder;

        public Builder(Context context, String id) {
            builder = new ShortcutInfo.Builder(context, id);
        }

        public Builder setIntent(Intent intent) { builder.setIntent(intent); return this; }
        public Builder setShortLabel(CharSequence label) { builder.setShortLabel(label); return this; }
        public Builder setIcon(IconCompat icon) { builder.setIcon(icon.toIcon()); return this; }

        /**
         * No label or intent check here; the library's build throws IllegalArgumentException
         * without them.
         */
        public ShortcutInfoCompat build() {
            return new ShortcutInfoCompat(builder.build());
        }
    }
}
