/*
 * Groups one-line static wrappers around platform constructors, a cast and property accesses, so
 * callers reach these APIs through one object. The methods share no state and need no call order;
 * each passes its arguments through unchanged and returns the platform result.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object NewerApiCalls {
    /**
     * JvmStatic lets Java callers invoke each wrapper as a static method without going through
     * INSTANCE.
     */
    @JvmStatic
    fun asOnBackInvokedCallback(obj: Any?): OnBackInvokedCallback? {
        // A null argument stays null; a non-null object that is not an OnBackInvokedCallback
        // throws ClassCastException instead of yielding null.
        return obj as OnBackInvokedCallback?
    }

    @JvmStatic
    fun newJobWorkItem(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun newMultiResolutionStreamInfo(width: Int, height: Int, physicalCameraId: String): MultiResolutionStreamInfo {
        return MultiResolutionStreamInfo(width, height, physicalCameraId)
    }

    @JvmStatic
    fun <T> newOutputConfiguration(surfaceSize: Size, klass: Class<T>): OutputConfiguration {
        return OutputConfiguration(surfaceSize, klass)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun onBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun otherNoOp() {
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Changes the caller's Configuration in place and returns nothing.
        configuration.colorMode = colorMode
    }
}
