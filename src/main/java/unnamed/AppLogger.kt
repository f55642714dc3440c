/*
 * Writes a message to the app's log file through the running application instance, so callers need
 * no Context of their own.
 */
package unnamed

import com.zentelix.deviceowner.PDCApp
import com.zentelix.deviceowner.utils.Utils

/** The app's log file, for code that has no Context of its own (Utils.writeLogToFile under the running app). */
object AppLogger {
    @JvmStatic
    fun log(message: String) {
        Utils.writeLogToFile(PDCApp.instance, message)
    }
}
