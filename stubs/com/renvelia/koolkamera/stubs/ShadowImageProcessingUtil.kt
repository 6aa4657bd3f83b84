// Stand-in for the camera device's native part (not the app's code): the Robolectric shadow of
// CameraX's one native call that RGBA frames need (ImageProxy.toBitmap()), copying the pixels.
package com.renvelia.koolkamera.stubs

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.ImageProcessingUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.ByteBuffer

@Implements(value = ImageProcessingUtil::class, isInAndroidSdk = false)
class ShadowImageProcessingUtil {
    companion object {
        /** Copies RGBA bytes (rows of [bufferToBitmap] ? sourceStride : destinationStride bytes) to or from [bitmap]. */
        @JvmStatic
        @Implementation
        fun nativeCopyBetweenByteBufferAndBitmap(
            bitmap: Bitmap, buffer: ByteBuffer, sourceStride: Int, destinationStride: Int,
            width: Int, height: Int, bufferToBitmap: Boolean
        ): Int {
            val bufferStride = if (bufferToBitmap) sourceStride else destinationStride
            val row = IntArray(width)
            for (y in 0 until height) {
                if (!bufferToBitmap) bitmap.getPixels(row, 0, width, 0, y, width, 1)
                for (x in 0 until width) {
                    val at = y * bufferStride + 4 * x
                    if (bufferToBitmap) {
                        fun byte(offset: Int) = buffer.get(at + offset).toInt() and 0xFF
                        row[x] = Color.argb(byte(3), byte(0), byte(1), byte(2))
                    } else {
                        buffer.put(at, Color.red(row[x]).toByte()).put(at + 1, Color.green(row[x]).toByte())
                            .put(at + 2, Color.blue(row[x]).toByte()).put(at + 3, Color.alpha(row[x]).toByte())
                    }
                }
                if (bufferToBitmap) bitmap.setPixels(row, 0, width, 0, y, width, 1)
            }
            return 0
        }
    }
}
