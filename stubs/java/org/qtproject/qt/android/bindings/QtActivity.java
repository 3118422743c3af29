// Stand-in for Qt's Android activity binding (not served here); a plain Activity, no Qt runtime.
package org.qtproject.qt.android.bindings;

import org.qtproject.qt.android.QtActivityBase;

public class QtActivity extends QtActivityBase {
}
