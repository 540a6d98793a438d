/*
 * Checks that Util's image makers return JPEG bytes that decode to 400x640, or to 640x400 when the
 * flag is true, for both the numbered and the empty image.
 */
package com.belrevia.bto.toozotaupdater.util

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    /**
     * Asserts the JPEG start bytes FF D8, decodes the image and returns its size as width x
     * height, such as 400x640.
     */
    private fun size(jpg: ByteArray?): String {
        assertEquals(0xFF.toByte(), jpg!![0])
        assertEquals(0xD8.toByte(), jpg[1])
        val bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
        return "${bitmap.width}x${bitmap.height}"
    }

    @Test
    fun imagesAreJpegsInPortraitOrTurned() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("400x640", size(Util.createNumericJPGImage(context, 7, false)))
        assertEquals("640x400", size(Util.createNumericJPGImage(context, 123, true)))
        assertEquals("400x640", size(Util.createEmptyJPGImage(false)))
        assertEquals("640x400", size(Util.createEmptyJPGImage(true)))
    }
}
