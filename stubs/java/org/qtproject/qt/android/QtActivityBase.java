// Stand-in for the Qt host's activity base (not served here); a plain Activity, no Qt runtime.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtActivityBase extends Activity {
}
