/*
 * Turns a drawable into PNG bytes, rasterising it first when it is not already a bitmap, and reads
 * an installed package's version name, which is empty on any failure.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

/**
 * Icon and version helpers for the package table: an app icon becomes the PNG bytes stored in
 * PackageModel.packageIcon, which AppListAdapter decodes with BitmapFactory.decodeByteArray.
 */
object DrawableConverter {

    fun drawableToPngBytes(drawable: Drawable): ByteArray {
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            drawable.bitmap
        } else {
            // Drawables with no intrinsic size report -1, and createBitmap rejects a zero or
            // negative size, so each side is clamped to 1: a ColorDrawable becomes a 1x1 bitmap.
            val b = Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(b)
            // Without bounds the drawable draws into an empty rectangle and the bitmap stays
            // blank.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            b
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** The installed version name of pkg, "" when it is not installed. */
    fun getAppVersion(context: Context, pkg: String): String {
        return try {
            context.packageManager.getPackageInfo(pkg, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
