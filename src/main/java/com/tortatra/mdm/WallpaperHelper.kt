/*
 * Downloads an image over HTTP, shrinks it while decoding, rotates it by its EXIF orientation tag
 * and sets it as both home-screen and lock-screen wallpaper. applyFromUrl runs the private stages
 * in order, each returning a Result, and stops at the first failure by returning that failure. The
 * decoded bitmap is recycled once applying ends, whether it succeeded or not.
 */
package com.tortatra.mdm

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.net.HttpURLConnection
import java.net.URL

object WallpaperHelper {

    private const val TAG = "WallpaperHelper"
    /**
     * Target for the longer side when choosing a sample size, e.g. a 4000-pixel side decodes to
     * 2000.
     */
    private const val MAX_DIMENSION = 1920
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    fun applyFromUrl(context: Context, url: String): Result<Unit> {
        val bytes = downloadImage(url).getOrElse { err ->
            return Result.failure(err)
        }
        val bitmap = decodeBitmap(bytes).getOrElse { err ->
            return Result.failure(err)
        }
        return try {
            // Apply failures are logged here and still returned, while download and decode
            // failures are returned without a log line.
            applyBitmap(context, bitmap).also {
                if (it.isFailure) Log.w(TAG, "wallpaper apply failed: ${it.exceptionOrNull()?.message}")
            }
        } finally {
            // Runs after applyBitmap returns or throws, so the pixel memory is released at once
            // and the bitmap must not be touched afterwards.
            bitmap.recycle()
        }
    }

    private fun downloadImage(url: String): Result<ByteArray> {
        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            // Reading responseCode sends the request, and any connection error is caught below and
            // reported as a Download failed message.
            val status = connection.responseCode
            if (status !in 200..299) {
                connection.disconnect()
                return Result.failure(Exception("Download failed: HTTP $status"))
            }
            val contentType = connection.contentType.orEmpty()
            // A missing or blank Content-Type is let through; only a stated type outside image/ is
            // refused.
            if (contentType.isNotBlank() && !contentType.startsWith("image/")) {
                connection.disconnect()
                return Result.failure(Exception("Download failed: not an image ($contentType)"))
            }
            // The whole body is held in memory because decodeBitmap and applyExifOrientation each
            // read the same bytes again.
            val data = connection.inputStream.use { it.readBytes() }
            if (data.isEmpty()) {
                Result.failure(Exception("Download failed: empty response"))
            } else {
                Result.success(data)
            }
        } catch (e: Exception) {
            Result.failure(Exception("Download failed: ${e.message ?: "network error"}"))
        }
    }

    private fun decodeBitmap(bytes: ByteArray): Result<Bitmap> {
        // This first pass reads only the dimensions without allocating pixels; a non-positive
        // width or height means no image header was recognised.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return Result.failure(Exception("Decode failed: invalid image data"))
        }
        val sampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, MAX_DIMENSION)
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The second pass decodes at 1/sampleSize of each side, e.g. a 4000x3000 image with sample
        // size 2 becomes 2000x1500.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: return Result.failure(Exception("Decode failed: unsupported image format"))
        return Result.success(applyExifOrientation(bitmap, bytes))
    }

    private fun applyExifOrientation(bitmap: Bitmap, bytes: ByteArray): Bitmap {
        return try {
            // EXIF is read from the same byte array, and any parse error falls back to the
            // unrotated bitmap.
            val exif = ExifInterface(bytes.inputStream())
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            // Only the three plain rotations are handled; normal, missing, mirrored or transposed
            // orientations return the bitmap unchanged.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> return bitmap
            }
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap may return the source itself, so the source is recycled only when a new
            // bitmap was made; otherwise the returned bitmap would already be recycled.
            if (rotated !== bitmap) bitmap.recycle()
            rotated
        } catch (_: Exception) {
            bitmap
        }
    }

    private fun applyBitmap(context: Context, bitmap: Bitmap): Result<Unit> {
        return try {
            val wallpaperManager = WallpaperManager.getInstance(context)
            // A null crop hint uses the whole bitmap, true allows backup, and the combined flags
            // set home and lock screen in one call.
            wallpaperManager.setBitmap(
                bitmap,
                null,
                true,
                WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK,
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Apply failed: ${e.message ?: "wallpaper manager error"}"))
        }
    }

    // Largest power-of-two sample size that keeps the longer side at or above maxDimension.
    internal fun calculateInSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        // For 4000x3000 with 1920: half is 2000, 2000/1 is at least 1920 so the sample becomes 2,
        // then 2000/2 is 1000 and the loop stops at 2. A 3000-pixel side gives half 1500 and stays
        // at 1.
        val largest = maxOf(width, height)
        if (largest <= maxDimension) return 1
        var sampleSize = 1
        val half = largest / 2
        while (half / sampleSize >= maxDimension) {
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }
}
