package com.renvelia.koolkamera

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Durata della permanenza dell'immagine dopo lo scatto.
// Dopo questo tempo l'immagine scompare e torna visibile la preview della fotocamera.
private const val CAPTURED_PHOTO_PREVIEW_DURATION_MS = 1_000L

// Durata minima del lampo nero simulato quando si preme il tasto scatto.
// L'overlay nero ha le stesse dimensioni/bordi neri della preview.
private const val SHUTTER_BLACK_DURATION_MS = 70L
/**
 * Flat saved form, per curve in the order light, red, green, blue: the point count as a Float,
 * then each point's x and y. A curve with 3 points takes 7 entries, so four such curves take 28.
 * Restore reads in this same order, so the two sides must change together.
 */
private val toneCurvesSaver: Saver<ToneCurves, Any> = listSaver<ToneCurves, Any>(
    save = { curves ->
        buildList {
            listOf(curves.light, curves.red, curves.green, curves.blue).forEach { curve ->
                add(curve.points.size.toFloat())
                curve.points.forEach { point ->
                    add(point.x)
                    add(point.y)
                }
            }
        }
    },
    restore = { values ->
        var index = 0

        // Legge il numero di punti seguito dalle coppie x/y di una curva.
        fun restoreCurve(): ToneCurve {
            // The count is stored as a Float so the list holds one numeric type. It goes back
            // through Number, and counts up to 2^24 survive the Float round trip exactly.
            val pointCount = (values[index++] as Number).toFloat().toInt()
            val points = List(pointCount) {
                // Each read advances the shared index, so x must be read before y, and curves must
                // be read in the order they were saved.
                val x = (values[index++] as Number).toFloat()
                val y = (values[index++] as Number).toFloat()
                CurvePoint(x = x, y = y)
            }
            return ToneCurve(points)
        }

        ToneCurves(
            light = restoreCurve(),
            red = restoreCurve(),
            green = restoreCurve(),
            blue = restoreCurve(),
        )
    },
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so the splash theme hands over to Theme.KoolKamera.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent(content = `ComposableSingletons$MainActivityKt`.`lambda$-115485136`)
    }
}

@Composable
fun KoolKameraApp() {
    val context = LocalContext.current

    // Built once. On Android 9 and below it also asks for storage write access.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.CAMERA)

            // Su Android 9 e precedenti serve anche il permesso WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }.toTypedArray()
    }

    // Starts from the current grant state, so a user who already granted access skips the request
    // screen.
    var hasPermission by remember {
        mutableStateOf(
            requiredPermissions.all { permission ->
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Re-checks every permission instead of reading the result map, so any denial keeps the
        // permission screen shown.
        hasPermission = requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    if (hasPermission) {
        CameraScreen()
    } else {
        CameraPermissionScreen(
            onRequestPermission = {
                permissionLauncher.launch(requiredPermissions)
            }
        )
    }
}

@Composable
fun CameraPermissionScreen(onRequestPermission: () -> Unit) {
    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Permesso fotocamera necessario",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )

            Text(
                text = "KoolKamera ha bisogno del permesso per mostrare l'anteprima e scattare fotografie.",
                modifier = Modifier.padding(top = 16.dp, bottom = 24.dp),
            )

            Button(
                onClick = onRequestPermission,
                content = `ComposableSingletons$MainActivityKt`.`lambda$-180611203`,
            )
        }
    }
}

@Composable
fun CameraScreen() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Lampo nero simulato dell'otturatore. Viene attivato premendo il tasto scatto
    // e resta visibile solo finche' non sara' pronta la nuova anteprima bloccata.
    var shutterBlackVisible by remember { mutableStateOf(false) }
    // Momento in cui e' stato avviato l'effetto dell'otturatore, usato per
    // garantire una durata minima dell'oscuramento anche nelle catture piu' veloci.
    var shutterBlackStartedAtMs by remember { mutableStateOf(0L) }

    // Immagine Bitmap mostrata come anteprima dopo lo scatto.
    var capturedPhotoPreview by remember { mutableStateOf<Bitmap?>(null) }
    // Contatore delle richieste di anteprima inviate a CameraPreview.
    var capturePreviewRequestId by remember { mutableStateOf(0) }

    // Quando arriva una nuova anteprima catturata, mostra il Bitmap per un secondo.
    // Se il lampo nero e' ancora visibile, conserva il Bitmap.
    LaunchedEffect(capturedPhotoPreview, shutterBlackVisible) {
        // This effect restarts whenever the bitmap or the black flag changes. While the black
        // overlay is up it returns early, so the one-second countdown starts only once the black
        // is cleared.
        val previewBitmap = capturedPhotoPreview ?: return@LaunchedEffect
        if (shutterBlackVisible) return@LaunchedEffect

        delay(CAPTURED_PHOTO_PREVIEW_DURATION_MS)
        // The identity check stops a late timer from clearing a newer bitmap that replaced this
        // one during the delay.
        if (capturedPhotoPreview === previewBitmap) {
            capturedPhotoPreview = null
        }
    }

    // Visibilita' della schermata Curve.
    // rememberSaveable: sopravvive a rotazioni/configuration recreate.
    var curvesVisible by rememberSaveable { mutableStateOf(false) }

    // Curve separate per luminosita' e singoli canali RGB.
    var toneCurves by rememberSaveable(stateSaver = toneCurvesSaver) {
        // Restored through toneCurvesSaver, so edited curves survive recreation.
        mutableStateOf(ToneCurves.identity())
    }

    // 1 = fotocamera posteriore, CameraSelector.DEFAULT_BACK_CAMERA
    // 0 = fotocamera frontale,   CameraSelector.DEFAULT_FRONT_CAMERA
    //
    // rememberSaveable salva questo valore semplice tramite saved instance state.
    var selectedCamera by rememberSaveable { mutableStateOf(1) }

    // Stato UI eseguito sul main thread. Serve solo a disabilitare temporaneamente
    // il pulsante scatto mentre una cattura e' in corso.
    var isCapturing by remember { mutableStateOf(false) }

    // Only 1 selects the back camera. Any other saved value falls to the front camera.
    val cameraSelector = if (selectedCamera == 1) {
        CameraSelector.DEFAULT_BACK_CAMERA
    } else {
        CameraSelector.DEFAULT_FRONT_CAMERA
    }

    val configuration = LocalConfiguration.current
    val view = LocalView.current

    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val displayRotation = view.display.rotation

    // Modalita' verticale: tasti in basso e preview 3:4.
    // Modalita' orizzontale: tasti laterali e preview 4:3.
    //
    // Controllo usato per i tasti:
    // - non usa WindowManager.getDefaultDisplay();
    // - usa View.getDisplay().
    val controlsAlignment = when {
        // Portrait always puts the controls at the bottom. In landscape, ROTATION_90 puts them at
        // the end side, and any other rotation puts them at the start side.
        !isLandscape -> Alignment.BottomCenter
        displayRotation == Surface.ROTATION_90 -> Alignment.CenterEnd
        else -> Alignment.CenterStart
    }

    // Nel landscape con rotazione di 90 gradi l'ordine dei tasti viene invertito.
    val reverseLandscapeControlsOrder =
        isLandscape && displayRotation == Surface.ROTATION_90
    // Built once and kept across recompositions, so switching camera or changing curves reuses the
    // same ImageCapture.
    val imageCapture = remember {
        ImageCapture.Builder()
            // Scatta una fotografia in formato 4:3.
            .setResolutionSelector(createFourThreeResolutionSelector())
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
    }

    Scaffold(
        containerColor = Color.Black,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.Black)
        ) {

            Text(
                text = "Sfondo",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White
            )

            // Nel landscape la preview occupa l'altezza e centra la propria larghezza.
            // Nel portrait la preview occupa la larghezza e centra la propria altezza.
            val cameraPreviewModifier = if (isLandscape) {
                // Height is matched first so the 4:3 width follows the available height instead of
                // overflowing the width.
                Modifier
                    .fillMaxHeight()
                    .aspectRatio(4f / 3f, matchHeightConstraintsFirst = true)
                    .align(Alignment.Center)
            } else {
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .align(Alignment.Center)
            }

            // If the chosen camera cannot be used, this resets the selection to the back camera.
            CameraPreview(
                imageCapture = imageCapture,
                toneCurves = toneCurves,
                cameraSelector = cameraSelector,
                onCameraUnavailable = {
                    selectedCamera = 1
                },
                capturePreviewRequestId = capturePreviewRequestId,
                onPreviewCaptured = { capturedBitmap ->
                    // Mostra il Bitmap appena preparato.
                    // Il lampo nero termina solo quando l'immagine prelevata dal camera
                    // output viene presentata sopra l'anteprima continua della camera.
                    capturedPhotoPreview = capturedBitmap

                    coroutineScope.launch {
                        // Se una cattura arriva quasi istantaneamente,
                        // mantiene comunque il lampo nero per la durata minima.
                        val elapsedSinceShutter =
                            SystemClock.elapsedRealtime() - shutterBlackStartedAtMs
                        // With the 70 ms minimum, a bitmap ready 30 ms after the shutter keeps the
                        // black for 40 ms more. One ready after 100 ms gets 0 and clears at once.
                        val remainingBlackDuration =
                            (SHUTTER_BLACK_DURATION_MS - elapsedSinceShutter).coerceAtLeast(0L)
                        if (remainingBlackDuration > 0L) {
                            delay(remainingBlackDuration)
                        }
                        shutterBlackVisible = false
                    }
                },
                modifier = cameraPreviewModifier
            )

            // Drawing order matters here. The captured bitmap is drawn over the live preview, and
            // the black box after it covers both until it is cleared.
            capturedPhotoPreview?.let { previewBitmap ->
                Image(
                    bitmap = previewBitmap.asImageBitmap(),
                    contentDescription = "Anteprima della fotografia scattata",
                    modifier = cameraPreviewModifier.background(Color.Black),
                    // FillBounds riempie esattamente la stessa area della preview.
                    // L'immagine salvata sul disco non viene modificata da questa scelta.
                    contentScale = ContentScale.FillBounds
                )
            }

            // The black box uses the same modifier as the preview, so it covers exactly the
            // preview area and not the controls.
            if (shutterBlackVisible) {
                Box(
                    modifier = cameraPreviewModifier
                        .background(Color.Black)
                )
            }

            // L'overlay è sopra la preview, ma sotto il pannello comandi.
            // I controlli della camera restano quindi usabili.
            if (curvesVisible) {
                // Drawn after the preview layers and before CameraControls, so the controls stay
                // on top and still receive touches.
                CurvesOverlay(
                    curves = toneCurves,
                    onCurvesChange = { toneCurves = it },
                    isLandscape = isLandscape,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // Durante la schermata Curve il titolo scompare.
            if (!curvesVisible) {
                Text(
                    text = "KoolKamera",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 24.dp),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
            }

            // Placed last in the Box so the buttons draw above every overlay.
            CameraControls(
                photoButtonEnabled = !isCapturing,
                onTakePhoto = {
                    if (!isCapturing) {
                        // Rimuove l'anteprima precedente, poi disabilita il tasto durante
                        // il blackout e l'attesa della nuova anteprima.
                        // isCapturing vale solo per gli aspetti UI:
                        // il pulsante viene riabilitato al termine della cattura.
                        capturedPhotoPreview = null
                        // Set before takePhoto and cleared only in onComplete, so repeated taps
                        // cannot start a second capture while one is pending.
                        isCapturing = true

                        takePhoto(
                            context = context,
                            imageCapture = imageCapture,
                            curves = toneCurves,
                            onShutter = {
                                shutterBlackStartedAtMs = SystemClock.elapsedRealtime()
                                shutterBlackVisible = true

                                // Dopo il prossimo fotogramma chiede a CameraPreview
                                // una nuova anteprima.
                                coroutineScope.launch {
                                    // Waiting one frame lets the black overlay be drawn before the
                                    // new preview is requested, so the request is not taken from a
                                    // frame shown before the black.
                                    withFrameNanos {}
                                    capturePreviewRequestId += 1
                                }
                            },
                            onFinished = {
                                isCapturing = false
                            },
                        )
                    }
                },
                onToggleCurves = {
                    curvesVisible = !curvesVisible
                },
                onSwitchCamera = {
                    selectedCamera = if (selectedCamera == 1) {
                        0
                    } else {
                        1
                    }
                },
                isLandscape = isLandscape,
                reverseLandscapeOrder = reverseLandscapeControlsOrder,
                modifier = Modifier
                    .align(controlsAlignment)
                    .padding(24.dp)
            )
        }
    }
}

@Composable
fun CameraControls(
    photoButtonEnabled: Boolean,
    onTakePhoto: () -> Unit,
    onToggleCurves: () -> Unit,
    onSwitchCamera: () -> Unit,
    isLandscape: Boolean,
    reverseLandscapeOrder: Boolean,
    modifier: Modifier = Modifier,
) {
    val toggleCurvesButton: @Composable () -> Unit = {
        OutlinedButton(
            onClick = onToggleCurves,
            content = `ComposableSingletons$MainActivityKt`.`lambda$1715073281`,
        )
    }

    val takePhotoButton: @Composable () -> Unit = {
        Button(
            onClick = onTakePhoto,
            modifier = Modifier.size(78.dp),
            enabled = photoButtonEnabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color.Black,
                disabledContainerColor = Color.White.copy(alpha = 0.55f),
                disabledContentColor = Color.Black.copy(alpha = 0.55f),
            ),
            contentPadding = PaddingValues(0.dp),
            content = `ComposableSingletons$MainActivityKt`.`lambda$713184061`,
        )
    }

    // Also disabled during a capture, so the camera cannot be switched while a photo is pending.
    val switchCameraButton: @Composable () -> Unit = {
        OutlinedButton(
            onClick = onSwitchCamera,
            enabled = photoButtonEnabled,
            content = `ComposableSingletons$MainActivityKt`.`lambda$1937107289`,
        )
    }

    if (isLandscape) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In landscape the reversed order applies only for ROTATION_90, matching the side
            // chosen for the controls.
            if (reverseLandscapeOrder) {
                switchCameraButton()
                takePhotoButton()
                toggleCurvesButton()
            } else {
                toggleCurvesButton()
                takePhotoButton()
                switchCameraButton()
            }
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ordine in modalita' portrait: Curve, Foto, R. Camera.
            toggleCurvesButton()
            takePhotoButton()
            switchCameraButton()
        }
    }
}
