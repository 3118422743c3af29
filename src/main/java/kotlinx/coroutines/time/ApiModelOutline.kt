/*
 * Wraps Android, Java and Qt constructors, property reads and writes, and library calls in
 * top-level functions. All but noOp pass their arguments unchanged to a single platform or library
 * member and return its result directly. The functions share no state and need no call order.
 */
package kotlinx.coroutines.time

import android.app.Notification
import android.content.Context
import android.graphics.SurfaceTexture
import android.location.altitude.AltitudeConverter
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Arrays
import java.util.StringJoiner
import java.util.stream.IntStream
import org.qtproject.qt.android.QtActivityBase

fun createNotificationBuilder(context: Context, channelId: String): Notification.Builder {
    return Notification.Builder(context, channelId)
}

fun createSurfaceTexture(singleBufferMode: Boolean): SurfaceTexture {
    return SurfaceTexture(singleBufferMode)
}

fun createAltitudeConverter(): AltitudeConverter {
    return AltitudeConverter()
}

fun createCollectionInfo(rowCount: Int, columnCount: Int, hierarchical: Boolean): AccessibilityNodeInfo.CollectionInfo {
    return AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, hierarchical)
}

// The constructor cache is an anonymous ClassValue subclass, so it is taken by its ClassValue type.
fun getFromCtorCache(cache: ClassValue<*>, type: Class<*>): Any? {
    // ClassValue.get computes the value for a class on first use and returns that same cached
    // value on later calls for it.
    return cache.get(type)
}

fun createStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
    // An empty joiner still prints prefix and suffix, so "[" and "]" give "[]".
    return StringJoiner(delimiter, prefix, suffix)
}

fun intStreamOf(values: IntArray): IntStream {
    // The stream is sequential and spans the whole array.
    return Arrays.stream(values)
}

fun noOp() { /* no-op */ }

fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
    params.layoutInDisplayCutoutMode = mode
}

fun isActivityInMultiWindowMode(base: QtActivityBase): Boolean {
    return base.isInMultiWindowMode
}
