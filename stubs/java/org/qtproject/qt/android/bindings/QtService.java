// Stand-in for Qt's Android service binding (not served here); a plain Service, no Qt runtime.
package org.qtproject.qt.android.bindings;

import android.app.Service;

public abstract class QtService extends Service {
}
