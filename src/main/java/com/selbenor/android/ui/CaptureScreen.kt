/*
 * Runs the camera capture step of a records session: a row of target badges, a square CameraX
 * viewfinder and shutter, album and next-target controls. Camera permission and the measured
 * preview size gate a binding effect, which binds a Preview and an ImageCapture under a viewport
 * matching the viewfinder. That effect then publishes the capture use case to the shutter.
 * Pressing the shutter writes to a file taken from the view model and reports success or failure
 * back to it. If only the other-facing camera exists, the effect hands the choice to
 * vm.cameraFallback instead of binding.
 */
package com.selbenor.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Rational
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selbenor.android.R
import com.selbenor.android.data.CaptureStep
import com.selbenor.android.domain.CaptureTarget

/**
 * Keys every camera effect on local Compose state, so a change in permission, facing, size or
 * rotation tears down the current binding and builds a new one.
 */
@Composable
fun CaptureScreen(
    state: RecordsState,
    vm: RecordsViewModel,
    pick: (CaptureTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no session nothing is composed, and the state remembered below is dropped until a
    // session appears again.
    val session = state.session ?: return
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    val view = LocalView.current
    // Falls back to 0, the natural orientation, when the view has no display yet, and is re-read
    // on configuration changes such as rotation.
    val rotation = remember(view, configuration) { view.display?.rotation ?: 0 }
    // Read once here and refreshed on every ON_RESUME, so returning from the system settings page
    // picks up a grant made there.
    var permissionGranted by remember { mutableStateOf(context.hasPermission()) }
    var streaming by remember { mutableStateOf(false) }
    var cameraFailed by remember { mutableStateOf(false) }
    var zoomRatio by remember { mutableFloatStateOf(1f) }
    var showReferenceDialog by remember { mutableStateOf(false) }
    // A result from the system dialog writes permissionGranted, a key of the binding effect, so
    // granting starts the camera with no further action.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionGranted = granted
        }
    // COMPATIBLE mode renders through a TextureView, and FILL_CENTER crops the stream to fill the
    // view; the viewport below crops captures the same way.
    val previewView =
        remember(context) {
            PreviewView(context).apply {
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        }
    // Starts at zero so the camera is not bound until the viewfinder has been measured, and resets
    // whenever a new PreviewView is created.
    var previewSize by remember(previewView) { mutableStateOf(IntSize.Zero) }
    // Holds the bound ImageCapture with the facing it was bound for, true meaning front, so the
    // shutter mirrors by the camera actually in use.
    var capture by remember { mutableStateOf<Pair<ImageCapture, Boolean>?>(null) }
    val frontCamera = session.frontCamera

    // Two observers live here independently of camera binding; both are removed on dispose so a
    // new lifecycle owner or PreviewView does not leave stale observers writing state.
    DisposableEffect(lifecycleOwner, previewView) {
        val lifecycleObserver =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) permissionGranted = context.hasPermission()
            }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        val streamObserver =
            Observer<PreviewView.StreamState> { streaming = it == PreviewView.StreamState.STREAMING }
        previewView.previewStreamState.observe(lifecycleOwner, streamObserver)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            previewView.previewStreamState.removeObserver(streamObserver)
        }
    }

    // Any key change disposes the previous run first, unbinding the camera, and then rebinds from
    // scratch.
    DisposableEffect(permissionGranted, frontCamera, lifecycleOwner, previewView, previewSize, rotation) {
        var disposed = false
        var provider: ProcessCameraProvider? = null
        var boundCamera: Camera? = null
        var previewUseCase: Preview? = null
        var captureUseCase: ImageCapture? = null
        val zoomObserver = Observer<ZoomState> { zoomRatio = it.zoomRatio }
        // Clearing these flags keeps the shutter disabled and any error screen hidden until this
        // binding attempt finishes.
        streaming = false
        cameraFailed = false
        zoomRatio = 1f
        // A zero width or height would give a degenerate viewport ratio, so binding waits for a
        // real measurement.
        if (permissionGranted && previewSize.width > 0 && previewSize.height > 0) {
            val executor = ContextCompat.getMainExecutor(context)
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor, so the state writes inside it happen on the
            // UI thread.
            providerFuture.addListener({
                // The effect may already be disposed when the provider becomes ready.
                if (disposed) return@addListener
                try {
                    // get() throws if provider setup failed; that lands in the catch and shows the
                    // unavailable screen.
                    val cameraProvider = providerFuture.get()
                    provider = cameraProvider
                    val preferred =
                        if (frontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                    val availableFallback =
                        if (frontCamera) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
                    // For example, frontCamera true on a device with only a back camera:
                    // hasCamera(front) is false and hasCamera(back) is true, so
                    // vm.cameraFallback(false) runs and nothing is bound here. With neither camera
                    // present the throw below sets cameraFailed.
                    when {
                        cameraProvider.hasCamera(preferred) -> {
                            // Preview and capture share one rotation, so the saved image is
                            // oriented like the preview.
                            val preview = Preview.Builder().setTargetRotation(rotation).build()
                            previewUseCase = preview
                            preview.setSurfaceProvider(previewView.surfaceProvider)
                            val image = ImageCapture.Builder().setTargetRotation(rotation).build()
                            captureUseCase = image
                            // With the square viewfinder measured at, say, 1080 by 1080 px, the
                            // ratio is 1080/1080, so captured images are cropped to the same
                            // square the user sees.
                            val viewPort =
                                ViewPort.Builder(
                                    Rational(previewSize.width, previewSize.height),
                                    rotation
                                )
                                    .setLayoutDirection(previewView.layoutDirection)
                                    .build()
                            val useCaseGroup =
                                UseCaseGroup.Builder()
                                    .setViewPort(viewPort)
                                    .addUseCase(preview)
                                    .addUseCase(image)
                                    .build()
                            // Binding to the lifecycle owner lets CameraX stop and start the
                            // camera with that lifecycle; a binding error here is also caught
                            // below.
                            val camera =
                                cameraProvider.bindToLifecycle(
                                    lifecycleOwner,
                                    preferred,
                                    useCaseGroup
                                )
                            boundCamera = camera
                            // Observed with the same lifecycle owner and removed explicitly on
                            // dispose.
                            camera.cameraInfo.zoomState.observe(lifecycleOwner, zoomObserver)
                            // Installed only after a successful bind and cleared on dispose, so
                            // touches never reach a camera that has been unbound.
                            val previewGestures = CameraPreviewGestures(previewView, camera)
                            previewView.setOnTouchListener(previewGestures)
                            // Published last, so the shutter can only become enabled once every
                            // step above has succeeded.
                            capture = image to frontCamera
                        }

                        cameraProvider.hasCamera(availableFallback) -> {
                            vm.cameraFallback(!frontCamera)
                        }

                        else -> throw IllegalStateException("No camera available")
                    }
                } catch (e: Exception) {
                    // Any failure, whether missing cameras, provider setup or binding, replaces
                    // the viewfinder with the unavailable screen.
                    cameraFailed = true
                }
            }, executor)
        }
        // Setting disposed first makes a provider listener that has not run yet return early.
        // provider stays null if the listener never ran, so unbinding is skipped in that case.
        onDispose {
            disposed = true
            previewView.setOnTouchListener(null)
            boundCamera?.cameraInfo?.zoomState?.removeObserver(zoomObserver)
            provider?.unbindAll()
            previewUseCase?.setSurfaceProvider(null)
            captureUseCase?.setTargetRotation(android.view.Surface.ROTATION_0)
            capture = null
        }
    }

    // All five must hold. For example, a bound capture whose stream has not yet reached STREAMING
    // still leaves the shutter dimmed and disabled.
    val canCapture = capture != null && streaming && permissionGranted && !state.busy && !cameraFailed
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val targets = session.targets.toList()
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Target names serve as item keys, so they must be unique within a session because
            // lazy layouts reject duplicate keys.
            items(targets.size, key = { targets[it].name }) { index ->
                val target = targets[index]
                CaptureBadge(
                    text = buildString {
                        // Marks only the current target. If currentIndex is 2, the third badge
                        // reads "> " followed by its file prefix.
                        if (index == session.currentIndex) append("> ")
                        append(context.getString(target.label()))
                    },
                )
            }
        }

        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // A camera failure wins over the permission state, so the error screen shows even when
            // permission is granted.
            if (cameraFailed) {
                CameraUnavailable(modifier = Modifier.fillMaxSize(), onBack = { vm.changeStep(CaptureStep.SELECT) })
            } else if (permissionGranted) {
                // aspectRatio(1f) keeps the viewfinder square. Both onSize and onSizeChanged write
                // the same previewSize, and a new size rebinds the camera.
                RecordViewfinder(
                    previewView = previewView,
                    frontCamera = frontCamera,
                    size = previewSize,
                    onSize = { previewSize = it },
                    onBack = { vm.changeStep(CaptureStep.SELECT) },
                    onReference = { showReferenceDialog = true },
                    onSwitch = vm::switchCamera,
                    modifier = Modifier
                        .aspectRatio(1f)
                        .onSizeChanged { previewSize = it },
                )
            } else {
                // FLAG_ACTIVITY_NEW_TASK lets the settings page start even when the context is not
                // an Activity.
                CameraPermissionPrompt(
                    onBack = { vm.changeStep(CaptureStep.SELECT) },
                    onRequest = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    onSettings = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picks an image for the current target from the album; it only waits on busy and is
            // not tied to camera state.
            CaptureAction(
                icon = R.drawable.ic_album,
                label = R.string.album,
                enabled = !state.busy,
                onClick = { pick(session.current) },
            )

            // Read as a plain string because the semantics block below is not a composable scope.
            val shutterDescription = context.getString(R.string.shutter)
            // A null capture makes the tap a no-op. The target is read at tap time, so the
            // callback reports the target that was current when the shot was taken, even if the
            // session has moved on.
            Surface(
                onClick = {
                    val imageCapture = capture ?: return@Surface
                    val usedFrontCamera = imageCapture.second
                    val target = session.current
                    val file = vm.editorFiles.newCameraFile()
                    vm.cameraStarted()
                    try {
                        // For front-camera shots CameraX flips the saved image horizontally, so it
                        // matches the mirrored preview, and cameraPhoto is told it is
                        // mirrored.
                        val metadata = ImageCapture.Metadata().apply {
                            isReversedHorizontal = usedFrontCamera
                        }
                        val output =
                            ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build()
                        // The callbacks run on the main executor; either success or error follows
                        // the cameraStarted call above.
                        imageCapture.first.takePicture(
                            output,
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                    vm.cameraPhoto(
                                        file = file,
                                        target = target,
                                        front = usedFrontCamera,
                                    )
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    // The same file is handed back on every failure path, both
                                    // asynchronous errors and exceptions thrown synchronously.
                                    vm.cameraFailed(file)
                                }
                            },
                        )
                    } catch (error: Exception) {
                        vm.cameraFailed(file)
                    }
                },
                modifier = Modifier
                    .size(80.dp)
                    .semantics { contentDescription = shutterDescription },
                enabled = canCapture,
                shape = CircleShape,
                color = Color.Black,
                border = BorderStroke(
                    3.dp,
                    Color.White.copy(alpha = if (canCapture) 1f else 0.35f)
                ),
            ) {
                // The inner disc is inset 7dp from the ring and dims with the same alpha as the
                // border when capture is unavailable.
                Box(
                    modifier = Modifier
                        .padding(7.dp)
                        .background(Color.White.copy(alpha = if (canCapture) 1f else 0.35f), CircleShape),
                )
            }

            // On the last target a Spacer as wide as CaptureAction takes the Next button's place,
            // so SpaceEvenly keeps the shutter centered. With an empty target list, lastOrNull is
            // null and Next still shows.
            if (session.current != session.targets.lastOrNull()) {
                CaptureAction(
                    icon = R.drawable.ic_next_target,
                    label = R.string.next_target,
                    enabled = !state.busy,
                    onClick = vm::nextTarget,
                )
            } else {
                Spacer(Modifier.width(60.dp))
            }
        }
    }
    // Drawn outside the Column, so the dialog overlays the whole screen and shows reference
    // content for the current target.
    if (showReferenceDialog) {
        CaptureReferenceDialog(
            target = session.current,
            close = { showReferenceDialog = false },
        )
    }
}

/**
 * A semi-transparent pill label; CaptureScreen passes each target's file prefix, marking the
 * current one.
 */
@Composable
private fun CaptureBadge(text: String) {
    Surface(
        shape = CircleShape,
        color = Color.Black.copy(alpha = 0.50f),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Fixed at 60dp wide to match the Spacer that replaces the Next button. The icon has no content
 * description because the label text below names the action.
 */
@Composable
private fun CaptureAction(
    @DrawableRes icon: Int,
    @StringRes label: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.width(60.dp),
        enabled = enabled,
        color = Color.Transparent,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.White.copy(alpha = if (enabled) 1f else 0.35f),
            )
            Text(
                text = stringResource(label),
                color = Color.White.copy(alpha = if (enabled) 1f else 0.35f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Checks CAMERA at call time only; the screen calls it on first composition and on every resume.
 */
private fun Context.hasPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
