/*
 * Renders 400x640 JPEG frames: createNumericJPGImage paints a resource background with a centered
 * white number, and createEmptyJPGImage paints solid black. Both optionally rotate via
 * rotateBitmap, then encode through getJPGImageDataFromBitmap, which returns null if encoding
 * throws. currentDateTime formats the present moment with ISO8601_FORMAT.
 */
package com.belrevia.bto.toozotaupdater.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import com.belrevia.toozotaupdater.R
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

const val DISPLAY_WIDTH = 400
const val DISPLAY_HEIGHT = 640
const val ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

object Util {

    /**
     * One shared instance uses the default locale and time zone, and Z writes the offset, e.g.
     * +0100.
     */
    private val dateFormat: DateFormat = SimpleDateFormat(ISO8601_FORMAT)
    val currentDateTime: String
        get() = dateFormat.format(Date())

    fun createNumericJPGImage(context: Context, number: Int, rotate: Boolean): ByteArray? {
        val image = Bitmap.createBitmap(DISPLAY_WIDTH, DISPLAY_HEIGHT, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(image)
        val paint = Paint()

        paint.color = ResourcesCompat.getColor(context.resources, R.color.imageBackground, null)
        paint.style = Paint.Style.FILL
        canvas.drawPaint(paint)

        paint.color = Color.WHITE
        paint.isAntiAlias = true
        // Size follows digit count: 7 gets 384, 42 gets 256 and 123 gets 192. A negative number
        // such as -5 also takes the first branch.
        when {
            number < 10 -> paint.textSize = 384.0f
            number < 100 -> paint.textSize = 256.0f
            else -> paint.textSize = 192.0f
        }
        paint.textAlign = Paint.Align.CENTER
        // Center the text vertically using descent and ascent
        val yPos = DISPLAY_HEIGHT / 2 - (paint.descent() + paint.ascent()) / 2
        // The x value is the horizontal center because textAlign is CENTER, and yPos is the
        // baseline.
        canvas.drawText(number.toString(), DISPLAY_WIDTH / 2.0f, yPos, paint)

        val rotatedImage = rotateBitmap(image, rotate)
        return getJPGImageDataFromBitmap(rotatedImage)
    }

    fun createEmptyJPGImage(rotate: Boolean): ByteArray? {
        val image = Bitmap.createBitmap(DISPLAY_WIDTH, DISPLAY_HEIGHT, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(image)
        val paint = Paint()

        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawPaint(paint)
        val rotatedImage = rotateBitmap(image, rotate)
        return getJPGImageDataFromBitmap(rotatedImage)
    }

    private fun rotateBitmap(image: Bitmap, rotate: Boolean): Bitmap {
        return if (rotate) {
            val matrix = Matrix()
            matrix.postRotate(90f)
            // A 90-degree turn swaps the dimensions, so 400x640 becomes 640x400. Filtering smooths
            // the resampled pixels.
            Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, true)
        } else image
    }

    private fun getJPGImageDataFromBitmap(image: Bitmap): ByteArray? {
        val byteArrayOutputStream = ByteArrayOutputStream()

        try {
            // Quality 100 is the highest JPEG setting, and JPEG keeps no alpha channel.
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            // toByteArray still returns the written bytes after close.
            byteArrayOutputStream.close()
        } catch (e: IOException) {
            Timber.e(e, "Image conversion to jpg failed!")
            return null
        }

        return byteArrayOutputStream.toByteArray()
    }
}
