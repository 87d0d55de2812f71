/*
 * Builds a full-screen camera overlay that scans for a QR code, validates it with PairInvite and
 * reports the parsed invite through Result. The constructor builds the preview, reticle and
 * control bars. openCamera waits until the preview has a size and viewport, then bind attaches a
 * preview and an analysis use case. analyze runs on the worker thread: it copies the first plane
 * of the crop, decodes it and posts corner points to the main thread, where detected maps them
 * onto the view and, on the first valid hit, stops analysis and calls Result.found. The volatile
 * epoch and active fields let main-thread code discard work from frames queued before a rotation
 * change or release, and dock later shrinks the view into a caller-given rectangle.
 */
package com.belvalor.pcmonitor;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.transform.CoordinateTransform;
import androidx.camera.view.transform.ImageProxyTransformFactory;
import androidx.camera.view.transform.OutputTransform;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.ReaderException;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Owns a single-thread executor and a camera binding; release must be called to unbind the use
 * cases and shut the executor down.
 */
final class PairCameraView extends FrameLayout {
    private static final String GUIDE = "Наведите камеру на QR-код компьютера";

    /**
     * found runs on the main thread with the parsed invite plus a "remember" flag; cancel comes
     * from the close button; manual comes from the manual-code button with the checkbox state.
     */
    interface Result {
        void found(JSObject invite);

        void cancel();

        void manual(boolean trustDevice);
    }

    private final AppCompatActivity activity;
    private final Result result;
    /**
     * analyze runs only on this thread, so pixels and lastAnalysis are never touched by the main
     * thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results from the worker are posted here; release clears every pending callback so no queued
     * detection runs after disposal.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageProxyTransformFactory transforms = new ImageProxyTransformFactory();
    private final LinearLayout top;
    private final LinearLayout bottom;
    private PreviewView view;
    private PairReticle reticle;
    private TextView message;
    private final CheckBox remember;
    /**
     * Last rectangle given to dock; the shrink animation reads it on every frame, so a dock call
     * made during the animation changes its end point.
     */
    private Rect targetBounds;
    private ValueAnimator shrink;
    private ProcessCameraProvider provider;
    private Preview preview;
    private ImageAnalysis analysis;
    private Camera camera;
    private byte[] pixels;
    private long lastAnalysis;
    /**
     * Bumped on rotation change and release; each frame records it on entry, and its posted work
     * is dropped if the value has changed since.
     */
    private volatile int epoch;
    /**
     * Volatile because the worker thread reads it while the main thread clears it.
     */
    private volatile boolean active;
    /**
     * Set once a provider request starts and never cleared, so at most one bind is attempted.
     */
    private boolean opening;
    private boolean disposed;
    private boolean docked;
    /**
     * Text of the accepted code; stays null until the first successful detection, and dock does
     * nothing while it is null.
     */
    private String seen;

    PairCameraView(AppCompatActivity activity, Result result, boolean trust) {
        super(activity);
        this.activity = activity;
        this.result = result;
        active = true;
        setKeepScreenOn(true);
        setBackgroundColor(0xFF091512);

        view = new PreviewView(activity);
        // COMPATIBLE mode makes PreviewView draw through a TextureView, so the preview is clipped
        // and resized like an ordinary view.
        view.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // FILL_CENTER crops the preview to fill the view; the viewport taken from this view in
        // bind gives the analysis frames a matching crop rect.
        view.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        addView(view, new LayoutParams(-1, -1));
        reticle = new PairReticle(activity);
        addView(reticle, new LayoutParams(-1, -1));
        // Consumes every event so ACTION_UP always arrives; on lift it requests focus and metering
        // at the touch point, cancelled after 3 s, and does nothing before a camera is bound.
        view.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP && camera != null) {
                MeteringPoint p = view.getMeteringPointFactory().createPoint(e.getX(), e.getY());
                camera.getCameraControl().startFocusAndMetering(
                    new FocusMeteringAction.Builder(p)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS)
                        .build()
                );
                v.performClick();
            }
            return true;
        });

        top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xB60A1416, 0 }
        ));
        // These base paddings are repeated in the insets listener below and must stay in step with
        // it.
        top.setPadding(dp(16), dp(14), dp(16), dp(25));
        Button close = button("×", "Закрыть сканер");
        close.setTextSize(27);
        close.setOnClickListener(v -> result.cancel());
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = label("Сканировать QR-код", 18);
        title.setPadding(dp(13), 0, 0, 0);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(title);
        addView(top, new LayoutParams(-1, -2, Gravity.TOP));

        bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(20), dp(32), dp(20), dp(28));
        bottom.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] { 0xDA081215, 0 }
        ));
        message = label(GUIDE, 17);
        message.setGravity(Gravity.CENTER);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        bottom.addView(message);
        remember = new CheckBox(activity);
        remember.setText("Запомнить устройство");
        remember.setTextColor(0xFFFFFFFF);
        remember.setChecked(trust);
        remember.setButtonTintList(ColorStateList.valueOf(0xFF91EBC3));
        remember.setContentDescription(
            "Запомнить устройство. Без отметки доступ на один час"
        );
        bottom.addView(remember);
        Button manual = button("Ввести код", "Ввести шестизначный код");
        manual.setOnClickListener(v -> result.manual(remember.isChecked()));
        LinearLayout.LayoutParams manualLayout = new LinearLayout.LayoutParams(
            -2,
            dp(46)
        );
        manualLayout.topMargin = dp(16);
        bottom.addView(manual, manualLayout);
        addView(bottom, new LayoutParams(-1, -2, Gravity.BOTTOM));

        // Adds display-cutout safe insets (API 28+) to the base paddings: the top bar gets left,
        // right and top, the bottom bar left, right and bottom. The locals shadow the fields,
        // hence this.top and this.bottom.
        setOnApplyWindowInsetsListener((v, insets) -> {
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                left = insets.getDisplayCutout().getSafeInsetLeft();
                right = insets.getDisplayCutout().getSafeInsetRight();
                top = insets.getDisplayCutout().getSafeInsetTop();
                bottom = insets.getDisplayCutout().getSafeInsetBottom();
            }
            this.top.setPadding(
                dp(16) + left,
                dp(14) + top,
                dp(16) + right,
                dp(25)
            );
            this.bottom.setPadding(
                dp(20) + left,
                dp(32),
                dp(20) + right,
                dp(28) + bottom
            );
            return insets;
        });
    }

    /**
     * Only changes the text; the camera is not opened and the manual-code button stays usable.
     */
    void noPermission() {
        message.setText(
            "Для сканирования разрешите доступ к камере. " +
                "Можно ввести шестизначный код."
        );
    }

    /**
     * An empty target hides the view with INVISIBLE, so it keeps its layout; an unchanged target
     * is a no-op. On the first call the bars are hidden, the reticle fades out and the view
     * animates from its current bounds to the target. Later calls place it directly, unless the
     * animation is still running and will pick up the new targetBounds itself.
     */
    void dock(Rect target) {
        if (disposed || seen == null) return;
        if (target.isEmpty()) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        if (target.equals(targetBounds)) return;
        targetBounds = new Rect(target);
        boolean first = !docked;
        docked = true;
        if (!first) {
            if (shrink == null || !shrink.isRunning()) place(target);
            return;
        }

        top.setVisibility(GONE);
        bottom.setVisibility(GONE);
        reticle.animate().alpha(0).setDuration(240).start();
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xFF0C1516);
        frame.setCornerRadius(dp(10));
        setBackground(frame);
        setClipToOutline(true);
        // Captured before any layout change. Example: start (0,0,1080,2340) and target
        // (40,200,440,600) at fraction 0.5 give (20,100,760,1470).
        Rect start = new Rect(getLeft(), getTop(), getRight(), getBottom());
        shrink = ValueAnimator.ofFloat(0, 1);
        shrink.setDuration(360);
        shrink.setInterpolator(new DecelerateInterpolator());
        shrink.addUpdateListener(a -> {
            float fraction = (float) a.getAnimatedValue();
            place(
                new Rect(
                    Math.round(start.left + (targetBounds.left - start.left) * fraction),
                    Math.round(start.top + (targetBounds.top - start.top) * fraction),
                    Math.round(start.right + (targetBounds.right - start.right) * fraction),
                    Math.round(start.bottom + (targetBounds.bottom - start.bottom) * fraction)
                )
            );
        });
        shrink.start();
    }

    /**
     * Positions the view by top-left margins; width and height are clamped to at least 1 because 0
     * or negative values would collapse it, or be read as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
     */
    private void place(Rect bounds) {
        LayoutParams layout = new LayoutParams(
            Math.max(1, bounds.width()),
            Math.max(1, bounds.height()),
            Gravity.TOP | Gravity.LEFT
        );
        layout.leftMargin = bounds.left;
        layout.topMargin = bounds.top;
        setLayoutParams(layout);
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(16) is 44 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(size);
        label.setShadowLayer(dp(3), 0, 1, 0x99000000);
        return label;
    }

    private Button button(String text, String description) {
        Button button = new Button(activity);
        GradientDrawable paint = new GradientDrawable();
        paint.setColor(0xDA182B2B);
        paint.setCornerRadius(dp(26));
        paint.setStroke(dp(1), 0x6684AB9E);
        button.setBackground(paint);
        button.setText(text);
        button.setContentDescription(description);
        button.setTextColor(0xFFE4FFF5);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Single-character labels such as the close glyph get no side padding, so they centre in
        // their 48 dp square.
        button.setPadding(dp(text.length() == 1 ? 0 : 22), 0, dp(text.length() == 1 ? 0 : 22), 0);
        return button;
    }

    /**
     * Re-posts itself every 60 ms until the preview is measured and has a viewport, because bind
     * needs both. If binding fails, only the message changes; opening stays true, so there is no
     * retry.
     */
    void openCamera() {
        if (opening || disposed) return;
        if (view.getWidth() == 0 || view.getHeight() == 0 || view.getViewPort() == null) {
            view.postDelayed(this::openCamera, 60);
            return;
        }
        opening = true;
        ListenableFuture<ProcessCameraProvider> providerFuture =
            ProcessCameraProvider.getInstance(activity);
        providerFuture.addListener(() -> {
            // release may run before the provider future completes.
            if (disposed) return;
            try {
                bind(providerFuture.get());
            } catch (ExecutionException | InterruptedException | RuntimeException error) {
                message.setText(
                    "Не удалось открыть камеру. Закройте сканер и попробуйте снова " +
                        "или введите код."
                );
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    private void bind(ProcessCameraProvider bound) {
        provider = bound;
        // Long side over short side: 1080×2340 gives 2.17 and picks 16:9; 1536×2048 gives 1.33 and
        // picks 4:3. The 1.55 cut lies between 4:3 (1.33) and 16:9 (1.78).
        double aspect =
            (double) Math.max(view.getWidth(), view.getHeight()) /
            Math.min(view.getWidth(), view.getHeight());
        // Tall surfaces get a 16:9 source, the rest 4:3.
        boolean tallSurface = aspect > 1.55;
        AspectRatioStrategy ratio = new AspectRatioStrategy(
            tallSurface ?
                AspectRatio.RATIO_16_9 :
                AspectRatio.RATIO_4_3,
            AspectRatioStrategy.FALLBACK_RULE_AUTO
        );
        ResolutionSelector previewResolution = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(ratio)
            .build();
        // Analysis asks for 1920×1080 or 1440×1080, both with a 1080 short side in the chosen
        // ratio, falling back to the closest lower size and then the closest higher one.
        ResolutionSelector sensorResolution = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(ratio)
            .setResolutionStrategy(
                new ResolutionStrategy(
                    new Size(tallSurface ? 1920 : 1440, 1080),
                    ResolutionStrategy
                        .FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                )
            )
            .build();
        // Initial rotation; onSizeChanged keeps both use cases updated afterwards.
        int rotation = view.getDisplay().getRotation();
        preview = new Preview.Builder()
            .setResolutionSelector(previewResolution)
            .setTargetRotation(rotation)
            .build();
        analysis = new ImageAnalysis.Builder()
            .setResolutionSelector(sensorResolution)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        analysis.setAnalyzer(worker, this::analyze);
        preview.setSurfaceProvider(view.getSurfaceProvider());
        ViewPort viewport = view.getViewPort();
        // This throw, like any other RuntimeException here, is caught in openCamera's listener and
        // turned into the error message.
        if (viewport == null) throw new IllegalStateException("Preview not ready");
        // Binding both use cases with one viewport gives them the same visible crop, so analysis
        // looks at what the user sees.
        camera = bound.bindToLifecycle(
            activity,
            CameraSelector.DEFAULT_BACK_CAMERA,
            new UseCaseGroup.Builder()
                .setViewPort(viewport)
                .addUseCase(preview)
                .addUseCase(analysis)
                .build()
        );
    }

    private void analyze(ImageProxy image) {
        // Recorded before any work so results can be matched against later rotation changes or
        // release.
        int frameEpoch = epoch;
        try {
            long now = SystemClock.uptimeMillis();
            // Decode at most one frame every 85 ms.
            if (!active || now - lastAnalysis < 85) return;
            lastAnalysis = now;
            Rect crop = image.getCropRect();
            int width = crop.width();
            int height = crop.height();
            // The buffer only grows; a 1080×1440 crop needs 1,555,200 bytes, and a smaller later
            // crop reuses it.
            if (pixels == null || pixels.length < width * height) {
                pixels = new byte[width * height];
            }
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            // A duplicate gives an independent position, and reads are offset from its starting
            // position. Example: row stride 1536, pixel stride 1 and a crop at (0,240) start at
            // byte 368640.
            ByteBuffer source = plane.getBuffer().duplicate();
            int pixelStride = plane.getPixelStride();
            int rowStart =
                source.position() +
                crop.top * plane.getRowStride() +
                crop.left * pixelStride;
            for (int y = 0; y < height; ++y) {
                int row = rowStart + y * plane.getRowStride();
                // A pixel stride of 1 allows a bulk row copy; otherwise each sample is gathered
                // one by one.
                if (pixelStride == 1) {
                    source.position(row);
                    source.get(pixels, y * width, width);
                } else {
                    for (int x = 0; x < width; ++x) {
                        pixels[y * width + x] = source.get(
                            row + x * pixelStride
                        );
                    }
                }
            }
            QrFrame frame;
            // The second decode, with true, runs only when the first throws ReaderException; if it
            // fails too, the outer catch skips the frame.
            try {
                frame = QrFrame.decode(pixels, width, height, false);
            } catch (ReaderException notFound) {
                frame = QrFrame.decode(pixels, width, height, true);
            }
            String invite = frame.text;
            // Missing or overlong text (over 4096 characters) is ignored without feedback.
            if (invite == null || invite.length() > 4096) return;
            try {
                // A rejected invite shows the parser's message, but only while still active, with
                // an unchanged epoch and before any code has been accepted.
                PairInvite.parse(Uri.parse(invite));
            } catch (IllegalArgumentException invalid) {
                String reason = invalid.getMessage();
                main.post(() -> {
                    if (
                        active &&
                        frameEpoch == epoch &&
                        seen == null
                    ) {
                        message.setText(reason);
                    }
                });
                return;
            }
            // Shifts the four x,y corner pairs by the crop origin, so they are relative to the
            // whole image rather than to the copied crop.
            for (int index = 0; index < 8; index += 2) {
                frame.corners[index] += crop.left;
                frame.corners[index + 1] += crop.top;
            }
            // Taken on the worker thread while the image is still open; detected applies it later
            // on the main thread.
            OutputTransform sensor = transforms.getOutputTransform(image);
            QrFrame found = frame;
            main.post(() -> detected(found, sensor, frameEpoch));
        } catch (ReaderException ignored) {
            // No QR code in this frame.
        } finally {
            image.close();
        }
    }

    private void detected(
        QrFrame frame,
        OutputTransform sensor,
        int frameEpoch
    ) {
        // Drops frames that arrive after release, after a rotation change or while scanning is
        // inactive.
        if (!active || disposed || frameEpoch != epoch) return;
        // Once a code is accepted, only frames with the same text keep moving the reticle.
        if (seen != null && !seen.equals(frame.text)) return;
        OutputTransform displayTransform = view.getOutputTransform();
        if (displayTransform == null) return;
        try {
            // Maps the corners in place from image coordinates to view coordinates; a closed image
            // makes the transform throw, and the frame is skipped.
            new CoordinateTransform(sensor, displayTransform).mapPoints(
                frame.corners
            );
        } catch (IllegalStateException imageClosed) {
            return;
        }
        reticle.track(frame.corners);
        // The first valid hit locks in the text, gives haptic feedback, freezes the checkbox and
        // detaches the analyzer before calling found. If parsing fails here, all of that is undone
        // and the analyzer is reattached.
        if (seen != null) return;
        seen = frame.text;
        reticle.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        message.setText("QR-код распознан · подключаемся");
        remember.setEnabled(false);
        if (analysis != null) analysis.clearAnalyzer();
        try {
            JSObject invite = PairInvite.parse(Uri.parse(frame.text));
            result.found(invite.put("remember", remember.isChecked()));
        } catch (IllegalArgumentException invalid) {
            seen = null;
            reticle.clear();
            message.setText(invalid.getMessage());
            remember.setEnabled(true);
            if (analysis != null) analysis.setAnalyzer(worker, this::analyze);
        }
    }

    /**
     * Runs at most once. The flags and epoch change first so that worker frames and any late posts
     * are ignored; after that, queued callbacks and animations are cancelled, the use cases are
     * unbound and the worker is shut down without waiting.
     */
    void release() {
        if (disposed) return;
        disposed = true;
        active = false;
        ++epoch;
        main.removeCallbacksAndMessages(null);
        if (shrink != null) shrink.cancel();
        reticle.animate().cancel();
        if (analysis != null) analysis.clearAnalyzer();
        if (provider != null && preview != null && analysis != null) {
            provider.unbind(preview, analysis);
        }
        worker.shutdown();
    }

    @Override
    protected void onSizeChanged(
        int width,
        int height,
        int oldWidth,
        int oldHeight
    ) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Acts only once the camera is bound. A rotation change bumps epoch so frames computed for
        // the old orientation are not drawn, updates both use cases and clears the reticle.
        if (preview == null || analysis == null || getDisplay() == null) return;
        int rotation = getDisplay().getRotation();
        if (preview.getTargetRotation() != rotation) {
            ++epoch;
            preview.setTargetRotation(rotation);
            analysis.setTargetRotation(rotation);
            reticle.clear();
        }
    }
}
