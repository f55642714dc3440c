/*
 * Builds Android Handlers whose messages are asynchronous, so a Looper sync barrier does not hold
 * them back, and exposes one such dispatcher for the main looper. createHandler uses
 * Handler.createAsync on API 28 and later and the hidden three-argument constructor before that.
 * It returns a plain Handler when that constructor is absent.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object AsyncHandlers {

    @JvmField
    val mainDispatcher: MainDispatcher? = runCatching {
        val mainLooper = Looper.getMainLooper()
        HandlerDispatcher(createHandler(mainLooper, requireAsync = true))
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper, requireAsync: Boolean): Handler {
        if (!requireAsync) {
            return Handler(looper)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val createAsync = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            return createAsync.invoke(null, looper) as Handler
        }

        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            return Handler(looper)
        }

        return constructor.newInstance(looper, null, true)
    }

}
