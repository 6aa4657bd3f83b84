/*
 * Takes a photo with CameraX and saves it as a JPEG under Pictures/KoolKamera. When the tone
 * curves are neutral, CameraX writes the file itself. Otherwise the frame arrives in memory on a
 * single background thread, where it is cropped, turned upright, passed through
 * CurveImageProcessor and compressed by hand. On Android Q and later both paths store the file
 * through MediaStore; older versions write into the public Pictures folder and ask the media
 * scanner to index it. Callers get onShutter when the capture starts and onFinished once saving
 * has ended or failed, both on the main thread, after a toast with the result.
 */
package com.renvelia.koolkamera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

private const val PHOTO_LOG_TAG = "KoolKameraPhoto"

/**
 * JPEG quality, from 0 to 100, used only for curve-processed photos; neutral photos keep whatever
 * quality the ImageCapture use case is set to.
 */
private const val FILTERED_JPEG_QUALITY = 95

/**
 * A single worker thread, so filtered captures are decoded, processed and saved one at a time and
 * in order, away from the main thread.
 */
private val photoProcessingExecutor = Executors.newSingleThreadExecutor()

fun takePhoto(
    context: Context,
    imageCapture: ImageCapture,
    curves: ToneCurves,
    onShutter: () -> Unit,
    onFinished: () -> Unit
) {
    // Neutral curves need no processing, so CameraX writes the file itself.
    if (curves.isNeutral) {
        saveNeutralPhotoDirectly(
            context = context,
            imageCapture = imageCapture,
            onShutter = onShutter,
            onFinished = onFinished
        )
        return
    }

    // In-memory capture: every callback below runs on photoProcessingExecutor, so anything that
    // touches the UI is posted back to the main executor.
    imageCapture.takePicture(
        photoProcessingExecutor,
        object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureStarted() {
                // Hops to the main thread so onShutter can update the UI, just as it does in the
                // neutral path.
                ContextCompat.getMainExecutor(context).execute {
                    onShutter()
                }
            }

            override fun onCaptureSuccess(image: ImageProxy) {
                // Nullable vars let the finally block release whichever bitmaps were already
                // allocated when a later step throws.
                var upright: Bitmap? = null
                var filtered: Bitmap? = null

                try {
                    upright = createUprightBitmap(image)
                    filtered = CurveImageProcessor.applyToBitmap(upright, curves)

                    // applyToBitmap may hand back the same bitmap or a new one; when it is new,
                    // the source is recycled at once to lower peak memory and nulled so finally
                    // skips it.
                    if (filtered !== upright) {
                        upright.recycle()
                        upright = null
                    }

                    // Timestamp at one-second resolution, so two shots in the same second get the
                    // same display name; Locale.ITALY fixes the digits whatever the device locale.
                    val fileName = "KoolKamera_" +
                        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY)
                            .format(System.currentTimeMillis()) +
                        ".jpg"

                    saveFilteredBitmap(
                        context = context,
                        bitmap = filtered,
                        fileName = fileName
                    )

                    Log.d(PHOTO_LOG_TAG, "Foto con curve salvata: $fileName")
                    finishOnMainThread(
                        context = context,
                        message = "Foto con curve salvata in Pictures/KoolKamera",
                        onFinished = onFinished
                    )
                } catch (exception: Exception) {
                    Log.e(PHOTO_LOG_TAG, "Errore durante l'elaborazione della foto", exception)
                    finishOnMainThread(
                        context = context,
                        message = "Errore durante il salvataggio della foto",
                        onFinished = onFinished
                    )
                } finally {
                    // Closing the ImageProxy hands its buffer back to CameraX; it runs on success
                    // and on failure alike.
                    image.close()

                    filtered?.let { bitmap ->
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }

                    // Guards against recycling the same object twice when the processor worked in
                    // place and upright was never nulled.
                    upright?.let { bitmap ->
                        if (!bitmap.isRecycled && bitmap !== filtered) {
                            bitmap.recycle()
                        }
                    }
                }
            }

            // Also runs on the processing thread, so the toast and onFinished go through
            // finishOnMainThread.
            override fun onError(exception: ImageCaptureException) {
                Log.e(PHOTO_LOG_TAG, "Errore durante lo scatto", exception)
                finishOnMainThread(
                    context = context,
                    message = "Errore durante lo scatto",
                    onFinished = onFinished
                )
            }
        }
    )
}

/**
 * Turns the ImageProxy into a display-ready Bitmap: crop to cropRect only when it differs from the
 * full frame, then rotate by rotationDegrees. For example, a full-frame 4000x3000 image with
 * rotation 90 becomes a 3000x4000 bitmap. Each intermediate bitmap is recycled once it is
 * replaced, so only the returned one stays alive.
 */
private fun createUprightBitmap(image: ImageProxy): Bitmap {
    val source = image.toBitmap()

    val cropped = if (
        image.cropRect.left != 0 ||
        image.cropRect.top != 0 ||
        image.cropRect.width() != source.width ||
        image.cropRect.height() != source.height
    ) {
        Bitmap.createBitmap(
            source,
            image.cropRect.left,
            image.cropRect.top,
            image.cropRect.width(),
            image.cropRect.height()
        ).also {
            source.recycle()
        }
    } else {
        source
    }

    val rotationDegrees = image.imageInfo.rotationDegrees
    if (rotationDegrees == 0) {
        return cropped
    }

    val matrix = Matrix().apply {
        postRotate(rotationDegrees.toFloat())
    }

    // The last argument turns on bilinear filtering, which smooths rotations that are not
    // multiples of 90.
    val upright = Bitmap.createBitmap(
        cropped,
        0,
        0,
        cropped.width,
        cropped.height,
        matrix,
        true
    )

    // createBitmap may return its input unchanged, so the input is recycled only when a new bitmap
    // was made.
    if (upright !== cropped) {
        cropped.recycle()
    }

    return upright
}

/**
 * Picks the storage route by API level; any IOException goes up to the catch in onCaptureSuccess,
 * which shows the error toast.
 */
@Throws(IOException::class)
private fun saveFilteredBitmap(
    context: Context,
    bitmap: Bitmap,
    fileName: String
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveFilteredBitmapWithMediaStore(
            context = context,
            bitmap = bitmap,
            fileName = fileName
        )
    } else {
        saveFilteredBitmapLegacy(
            context = context,
            bitmap = bitmap,
            fileName = fileName
        )
    }
}

@Throws(IOException::class)
private fun saveFilteredBitmapWithMediaStore(
    context: Context,
    bitmap: Bitmap,
    fileName: String
) {
    val resolver = context.contentResolver

    // The entry stays pending until the JPEG is fully written.
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/KoolKamera"
        )
        // DATE_TAKEN is in milliseconds since the epoch, the same unit as
        // System.currentTimeMillis.
        put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    // insert returns null when no row can be created, which is turned into an IOException.
    val uri = resolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values
    ) ?: throw IOException("Impossibile creare la voce MediaStore")

    try {
        // A null stream also becomes an IOException; use closes the stream before the pending flag
        // is cleared.
        resolver.openOutputStream(uri, "w")?.use { output ->
            if (
                !bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    FILTERED_JPEG_QUALITY,
                    output
                )
            ) {
                throw IOException("Compressione JPEG non riuscita")
            }
        } ?: throw IOException("Impossibile aprire il file di destinazione")

        val completedValues = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }

        // Clearing IS_PENDING is what lets gallery apps and other apps see the finished file.
        resolver.update(uri, completedValues, null, null)
    } catch (exception: Exception) {
        // Removes the half-written pending row so no empty entry is left, then rethrows so the
        // caller still reports the error.
        resolver.delete(uri, null, null)
        throw exception
    }
}

@Throws(IOException::class)
private fun saveFilteredBitmapLegacy(
    context: Context,
    bitmap: Bitmap,
    fileName: String
) {
    val picturesDirectory = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES
    )

    val koolKameraDirectory = File(picturesDirectory, "KoolKamera")

    // Throws only when the folder is missing and cannot be created; an existing folder is reused.
    if (!koolKameraDirectory.exists() && !koolKameraDirectory.mkdirs()) {
        throw IOException("Impossibile creare Pictures/KoolKamera")
    }

    val outputFile = File(koolKameraDirectory, fileName)

    FileOutputStream(outputFile).use { output ->
        if (
            !bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                FILTERED_JPEG_QUALITY,
                output
            )
        ) {
            throw IOException("Compressione JPEG non riuscita")
        }
    }

    // Asks the media scanner to index the new file so it shows up in galleries; with a null
    // callback, completion is not awaited.
    MediaScannerConnection.scanFile(
        context,
        arrayOf(outputFile.absolutePath),
        arrayOf("image/jpeg"),
        null
    )
}

private fun saveNeutralPhotoDirectly(
    context: Context,
    imageCapture: ImageCapture,
    onShutter: () -> Unit,
    onFinished: () -> Unit
) {
    val fileName = "KoolKamera_" +
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY)
            .format(System.currentTimeMillis()) +
        ".jpg"

    val outputFileOptions: ImageCapture.OutputFileOptions
    // Set only before Android Q, so onImageSaved knows a media scan is needed; on the MediaStore
    // route CameraX creates the entry itself.
    var legacyOutputFile: File? = null

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // No IS_PENDING handling here, because CameraX inserts the row and writes the JPEG through
        // the resolver.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/KoolKamera"
            )
        }

        outputFileOptions = ImageCapture.OutputFileOptions.Builder(
            context.contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        ).build()
    } else {
        val picturesDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )

        val koolKameraDirectory = File(picturesDirectory, "KoolKamera")
        if (!koolKameraDirectory.exists()) {
            koolKameraDirectory.mkdirs()
        }

        legacyOutputFile = File(koolKameraDirectory, fileName)

        outputFileOptions = ImageCapture.OutputFileOptions.Builder(
            legacyOutputFile
        ).build()
    }

    // Callbacks run on the main executor, so onShutter, toasts and onFinished are called directly,
    // with no extra posting.
    imageCapture.takePicture(
        outputFileOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onCaptureStarted() {
                onShutter()
            }

            override fun onImageSaved(
                outputFileResults: ImageCapture.OutputFileResults
            ) {
                legacyOutputFile?.let { file ->
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(file.absolutePath),
                        arrayOf("image/jpeg"),
                        null
                    )
                }

                Toast.makeText(
                    context,
                    "Foto salvata in Pictures/KoolKamera",
                    Toast.LENGTH_SHORT
                ).show()

                Log.d(PHOTO_LOG_TAG, "Foto neutra salvata: $fileName")
                onFinished()
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e(PHOTO_LOG_TAG, "Errore durante lo scatto", exception)
                Toast.makeText(
                    context,
                    "Errore durante lo scatto",
                    Toast.LENGTH_SHORT
                ).show()
                onFinished()
            }
        }
    )
}

/**
 * Posts the toast and onFinished to the main thread, since Toast needs a Looper thread and the
 * callers run on the processing executor; the toast appears before onFinished runs.
 */
private fun finishOnMainThread(
    context: Context,
    message: String,
    onFinished: () -> Unit
) {
    ContextCompat.getMainExecutor(context).execute {
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_SHORT
        ).show()
        onFinished()
    }
}
