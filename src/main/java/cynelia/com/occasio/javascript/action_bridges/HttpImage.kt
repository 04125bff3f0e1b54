/*
 * Turns an HTTP response body into a content URI string when its content type is one of a fixed
 * list of image types. checkForImage filters on the type and passes the body stream to
 * generateImageFile, which saves the bytes in an images folder under app storage and exposes the
 * file through FileProvider.
 */
package cynelia.com.occasio.javascript.action_bridges

import android.net.Uri
import androidx.core.content.FileProvider
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.utils.AppStorage
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody

object HttpImage {
    private val imageTypes =
        arrayListOf(
            "image/png",
            "image/jpeg",
            "image/gif",
            "image/tiff",
            "image/heic",
            "image/heif"
        )

    /**
     * Returns an empty string when the content type is missing, not in the list, or the file could
     * not be written. The type is compared as a whole string, so a value with parameters does not
     * match.
     */
    fun checkForImage(response: ResponseBody) =
        response.contentType()?.let {
            if (imageTypes.contains(it.toString())) {
                generateImageFile(response.byteStream())?.toString()
            } else null
        } ?: ""

    private fun generateImageFile(stream: InputStream): Uri? {
        val httpImagesFolder =
            File(AppStorage.storageDirectory(), "images").apply {
                if (!this.exists()) {
                    this.mkdirs()
                }
            }
        val imageTimestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

        return try {
            // createTempFile adds a unique part to the name, so two images saved in the same
            // second get separate files.
            File.createTempFile("httpimage_$imageTimestamp", ".jpg", httpImagesFolder).apply {
                this.writeBytes(stream.readBytes())
            }.run {
                FileProvider.getUriForFile(
                    BaseOccasioApplication.context,
                    BaseOccasioApplication.context.packageName + ".file",
                    this
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
