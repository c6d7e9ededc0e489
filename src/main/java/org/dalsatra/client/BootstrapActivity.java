/*
 * Runs the full-screen launch screen: a 1.5-second logo intro, then the live distribution download
 * state, then a crossfade hand-off to ClientNativeActivity once a release is ready. Download
 * callbacks (progress, ready, failed) and app-update callbacks (updateProgress, updateFailed,
 * updateInstalling) are each posted to the UI thread, where they write the shared fields state,
 * completed, total, speed, failed and failureKey and invalidate LaunchView. LaunchView reads those
 * fields on every frame to draw the status line, progress bar and single action button, and its
 * touch handler turns a button press into an update, retry or pause toggle. attachRun runs only
 * after the intro, and a ready release launches only while the activity is resumed; otherwise it
 * waits in pendingRelease for onResume. The closed flag, set in onDestroy, turns each of these
 * posted callbacks into a no-op.
 */
package org.dalsatra.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public final class BootstrapActivity extends Activity implements DistributionUpdater.Listener,
        AppInstaller.Listener {
    private LaunchView view;
    private JSONObject strings;
    /**
     * state and failureKey hold keys into the strings table rather than display text;
     * pendingRelease keeps a release that became ready while the activity was not resumed.
     */
    private String state = "BOOTSTRAP_CHECKING", failureKey, pendingRelease;
    /**
     * completed and total drive the percentage, the byte labels and the time estimate;
     * failureBytes is the byte count reported with a failure and is shown only for
     * BOOTSTRAP_SPACE_NEEDED.
     */
    private long completed, total, network, failureBytes;
    private double speed;
    /**
     * started becomes true once attachRun has run, and onResume does nothing before that.
     * launchingGame is set just before the game activity is started. While failed is true,
     * download progress callbacks are dropped.
     */
    private boolean paused, failed, started, launchingGame, resumed, closed;
    private DistributionDownloads downloads;
    /**
     * A non-null value means an app update is on offer; the button label and the click routing
     * both test this through updateOffered.
     */
    private DistributionManifest.AppPackage announced;
    private AppInstaller installer;
    /**
     * updating is true while an AppInstaller is running; awaitingPermission is true between
     * requesting install permission and the next onResume.
     */
    private boolean updating, awaitingPermission;
    /**
     * It is true only between onResume and onPause; volatile so other threads calling visible()
     * see the latest write.
     */
    private static volatile boolean visible;

    static boolean visible() {
        return visible;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // layoutInDisplayCutoutMode exists from API 28; short-edges mode lets the art extend into
        // a display cutout.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // strings must be loaded before LaunchView is built, because its field initializer hands
        // strings to BootstrapLoadingPanel and its constructor calls text().
        strings = BootstrapLoadingPanel.readStrings(this);
        downloads = DistributionDownloads.get(this);
        downloads.attach(this);
        view = new LaunchView();
        setContentView(view);
        // Let the intro animation play before attaching to the download state.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may be destroyed during the 1.5-second delay, so the attach is
                // skipped once closed is set.
                if (!closed) attachRun();
            }
        }, 1500);
        // An installer status intent can also be the one that started the activity, so it is
        // handled here as well as in onNewIntent.
        installStatus(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        installStatus(intent);
    }

    private void installStatus(Intent intent) {
        // Only ACTION_STATUS intents are handled. A non-null key from handleStatus is a failure
        // key, shown through updateFailed with no byte count.
        if (intent != null && AppInstaller.ACTION_STATUS.equals(intent.getAction())) {
            String key = AppInstaller.handleStatus(this, intent);
            if (key != null) updateFailed(key, 0);
        }
    }


    private String text(String key) {
        return BootstrapLoadingPanel.text(strings, key);
    }

    /**
     * The checks run in priority order: a ready release launches; a stored failure is shown only
     * when nothing is running, because a running download supersedes it; a running download is
     * mirrored from its current snapshot; otherwise a fresh run starts.
     */
    private void attachRun() {
        started = true;
        String ready = downloads.readyRelease();
        if (ready != null) ready(ready);
        else if (downloads.failure() != null && !downloads.running()) {
            failed(downloads.failure(), downloads.failureBytes());
        } else if (downloads.running()) {
            paused = downloads.paused();
            progress(downloads.state(), downloads.done(), downloads.total(), downloads.network(),
                    downloads.speed());
        } else begin();
    }

    /**
     * failed is cleared before start() so that the progress callbacks of the new run are not
     * dropped by the failed check in progress().
     */
    private void begin() {
        failed = false;
        paused = false;
        state = "BOOTSTRAP_CHECKING";
        failureKey = null;
        downloads.start();
        view.invalidate();
    }

    @Override
    public void progress(final String name, final long done, final long all,
            final long received, final double rate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure freezes the displayed numbers until begin() clears failed, so a late
                // progress event cannot overwrite the failure text.
                if (closed || failed) return;
                completed = done;
                total = all;
                network = received;
                speed = rate;
                state = stateKey(name);
                view.invalidate();
            }
        });
    }

    /**
     * Any unrecognised name falls back to the checking text. name must be non-null, because a
     * switch on a null String throws NullPointerException.
     */
    private static String stateKey(String name) {
        switch (name) {
            case "download":
                return "BOOTSTRAP_DOWNLOADING";
            case "waiting":
                return "BOOTSTRAP_WAITING";
            case "server":
                return "BOOTSTRAP_SERVER";
            case "verifying":
                return "BOOTSTRAP_VERIFYING";
            default:
                return "BOOTSTRAP_CHECKING";
        }
    }

    @Override
    public void ready(final String release) {
        // Launch only while resumed; otherwise remember the release for onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                // resumed is false between onPause and onResume; onResume later launches the
                // stored release.
                if (!resumed) {
                    pendingRelease = release;
                    return;
                }
                launch(release);
            }
        });
    }

    private void launch(final String release) {
        // Clearing pendingRelease first stops onResume from launching the same release a second
        // time.
        pendingRelease = null;
        downloads.consumeReady();
        DownloadService.clearResult(this);
        // The pending-release write runs off the UI thread. Any exception, including a failed
        // UTF-8 encode or a failed write, ends in BOOTSTRAP_INTEGRITY instead of a launch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When the game is already running for this release, no pending record is
                    // written and the hand-off goes straight ahead.
                    if (!DistributionRuntime.gameRunning(BootstrapActivity.this, release)) {
                        DistributionRuntime.atomic(DistributionRuntime.pending(BootstrapActivity.this),
                                release.getBytes("UTF-8"));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (closed) return;
                            // handoff starts the 320 ms crossfade and runs this Runnable 360 ms
                            // later, so the fade has finished before the game activity appears.
                            view.handoff(new Runnable() {
                                @Override
                                public void run() {
                                    if (closed) return;
                                    // Set before startActivity so that onStop finishes this
                                    // activity, and so that a later onResume reads it as a launch
                                    // that did not take.
                                    launchingGame = true;
                                    Intent i = new Intent(BootstrapActivity.this,
                                            ClientNativeActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(i);
                                    // Suppress the activity transition animation.
                                    overridePendingTransition(0, 0);
                                }
                            });
                        }
                    });
                } catch (Exception denied) {
                    failed("BOOTSTRAP_INTEGRITY", 0);
                }
            }
        }, "bootstrap-launch").start();
    }

    @Override
    public void failed(final String key, final long requested) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                failed = true;
                failureKey = key;
                failureBytes = requested;
                // Offer the app update only when the failure asks for one.
                announced = "BOOTSTRAP_APP_UPDATE".equals(key) ? downloads.announced() : null;
                state = key;
                // Resetting handoffStarted to 0 stops the crossfade and re-enables touch, which
                // onTouchEvent ignores while a hand-off is running.
                view.handoffStarted = 0;
                view.invalidate();
            }
        });
    }

    private boolean updateOffered() {
        return announced != null;
    }

    private void beginUpdate() {
        // Repeated presses while an install is already running are ignored.
        if (updating) return;
        // Without permission, the screen shows the permission text and onResume re-checks once the
        // system screen returns.
        if (!AppInstaller.permitted(this)) {
            awaitingPermission = true;
            state = "BOOTSTRAP_UPDATE_PERMISSION";
            view.invalidate();
            AppInstaller.requestPermission(this);
            return;
        }
        awaitingPermission = false;
        updating = true;
        failed = false;
        state = "BOOTSTRAP_UPDATE_DOWNLOADING";
        completed = 0;
        // Seeding total from the package size gives the bar a denominator before the first
        // updateProgress call arrives.
        total = announced.size;
        speed = 0;
        view.invalidate();
        installer = new AppInstaller(this, announced, this);
        installer.start();
    }

    @Override
    public void updateProgress(final long done, final long all, final double rate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is ignored unless an update is running, so a late event after
                // updateFailed or updateInstalling cannot move the bar.
                if (closed || !updating) return;
                completed = done;
                total = all;
                speed = rate;
                view.invalidate();
            }
        });
    }

    @Override
    public void updateFailed(final String key, final long requested) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                updating = false;
                installer = null;
                failed = true;
                failureKey = key;
                failureBytes = requested;
                // Keeping or fetching announced keeps the Update button on offer, even when the
                // failure came from an installer status intent with no earlier failed() call.
                if (announced == null) announced = downloads.announced();
                state = key;
                view.invalidate();
            }
        });
    }


    @Override
    public void updateInstalling() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closed) return;
                // The screen goes back to the app-update failure state with announced left
                // unchanged, so if the activity is still showing, the button offers the update
                // again.
                updating = false;
                installer = null;
                failed = true;
                failureKey = "BOOTSTRAP_APP_UPDATE";
                state = failureKey;
                view.invalidate();
            }
        });
    }

    /**
     * Precedence: a running update, then pause, then the space message, then the plain state text.
     */
    private String status() {
        if (updating) return text("BOOTSTRAP_UPDATE_DOWNLOADING");
        if (paused) return text("BOOTSTRAP_PAUSED");
        // This text is a format pattern that receives failureBytes formatted as a byte size.
        if ("BOOTSTRAP_SPACE_NEEDED".equals(state)) {
            return String.format(Locale.getDefault(), text(state),
                    BootstrapLoadingPanel.formatBytes(strings, failureBytes));
        }
        return text(state);
    }

    @Override
    protected void onDestroy() {
        // closed is set first so that callbacks already queued on the UI thread return without
        // touching the view.
        closed = true;
        downloads.detach(this);
        if (installer != null) installer.stop();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the game has been started, this activity is no longer needed.
        if (launchingGame) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        visible = true;
        DownloadService.clearResult(this);
        if (launchingGame) {
            // Returning here after the game launch means the launch did not hold.
            launchingGame = false;
            failed("BOOTSTRAP_INTEGRITY", 0);
            return;
        }
        // Before attachRun has run there is no download state to act on; the delayed attach covers
        // that case.
        if (!started) return;
        if (pendingRelease != null) {
            launch(pendingRelease);
            return;
        }
        // After the permission screen, the update either starts or the screen returns to the
        // earlier failure text.
        if (awaitingPermission && updateOffered()) {
            if (AppInstaller.permitted(this)) beginUpdate();
            else {
                awaitingPermission = false;
                state = failureKey;
                view.invalidate();
            }
            return;
        }
        // Retry space and network failures when no download is running.
        if (failed && !downloads.running() && ("BOOTSTRAP_SPACE_NEEDED".equals(failureKey)
                || "BOOTSTRAP_NETWORK".equals(failureKey))) begin();
    }

    @Override
    protected void onPause() {
        // Clearing resumed makes ready() store the release instead of launching it while the
        // activity is hidden.
        resumed = false;
        visible = false;
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // Move to the background instead of finishing.
        moveTaskToBack(true);
    }

    /**
     * Draws everything in a 1920×840 design space that is scaled to fit and centred; ox, oy and
     * scale are kept from the last frame so touches can be mapped back into that space.
     */
    private final class LaunchView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF button = new RectF();
        final Bitmap background, logo;
        final BootstrapLoadingPanel loading = new BootstrapLoadingPanel(strings);
        /**
         * All intro and reveal timing is measured from this moment.
         */
        final long born = SystemClock.elapsedRealtime();
        /**
         * Zero means no hand-off is running; any other value is the time the crossfade began.
         */
        long handoffStarted;
        float ox, oy, scale;
        boolean pressed;

        /**
         * Missing art throws and so aborts activity creation. The hardware layer supports the
         * saveLayerAlpha passes in onDraw.
         */
        LaunchView() {
            super(BootstrapActivity.this);
            Bitmap loadedBackground, loadedLogo;
            try (InputStream bg = getAssets().open("bootstrap/background.jpg");
                    InputStream lg = getAssets().open("bootstrap/logo.png")) {
                loadedBackground = BitmapFactory.decodeStream(bg);
                loadedLogo = BitmapFactory.decodeStream(lg);
            } catch (IOException missing) {
                throw new IllegalStateException("Bootstrap art missing", missing);
            }
            background = loadedBackground;
            logo = loadedLogo;
            setContentDescription(text("BOOTSTRAP_TITLE"));
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        void handoff(Runnable finished) {
            handoffStarted = SystemClock.elapsedRealtime();
            setContentDescription(text("BOOTSTRAP_LOADING_TITLE"));
            // Keep animating the crossfade until the game is started.
            postInvalidateOnAnimation();
            postDelayed(finished, 360);
        }

        void label(Canvas c, String value, float x, float y, float size, int color,
                Paint.Align alignment, boolean bold) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTextAlign(alignment);
            paint.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                    Typeface.NORMAL));
            c.drawText(value, x, y, paint);
        }

        /**
         * The logo is centred horizontally at 960, the middle of the design width. For example, a
         * 1000×400 bitmap drawn at width 1250 gets height 500.
         */
        void drawLogo(Canvas c, float width, float centre, int alpha) {
            // Keep the bitmap's aspect ratio.
            float height = width * logo.getHeight() / logo.getWidth();
            paint.setColor(0xffffffff);
            paint.setAlpha(alpha);
            paint.setShader(null);
            c.drawBitmap(logo, null, new RectF(960 - width / 2, centre - height / 2,
                    960 + width / 2, centre + height / 2), paint);
            paint.setAlpha(255);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            // Taking the larger ratio covers the whole view and crops the overflow. For example, a
            // 2400×1080 view over a 1920×1080 image gives max(1.25, 1.0) = 1.25, so the image is
            // 2400×1350 and 135 px is cut at top and bottom.
            float cover = Math.max(getWidth() / (float) background.getWidth(),
                    getHeight() / (float) background.getHeight());
            float w = background.getWidth() * cover, h = background.getHeight() * cover;
            paint.setColor(0xffffffff);
            paint.setShader(null);
            paint.setAlpha(255);
            c.drawBitmap(background, null, new RectF((getWidth() - w) / 2, (getHeight() - h) / 2,
                    (getWidth() + w) / 2, (getHeight() + h) / 2), paint);
            // Dim the background slightly.
            c.drawColor(0x22000000);

            // Taking the smaller ratio fits the design space inside the view. For example,
            // 2400×1080 gives min(1.25, 1.286) = 1.25, so ox = 0 and oy = (1080 − 1050) / 2 = 15.
            scale = Math.min(getWidth() / 1920f, getHeight() / 840f);
            ox = (getWidth() - scale * 1920) / 2;
            oy = (getHeight() - scale * 840) / 2;
            c.save();
            c.translate(ox, oy);
            c.scale(scale, scale);

            float elapsed = SystemClock.elapsedRealtime() - born;
            float intro = elapsed / 1500f;
            if (intro < 1f) {
                // Intro: the logo grows and fades in at the centre.
                float t = Math.max(0f, Math.min(1f, intro));
                // Cubic ease-out from 0.75 to 1.0 of the 1250 width. At t = 0.5, snap = 0.75 +
                // 0.25 × 0.875 = 0.969, about 1211 wide. Alpha reaches full at t = 1/3, which is
                // 500 ms.
                float snap = 0.75f + 0.25f * (1f - (float) Math.pow(1f - t, 3.0));
                drawLogo(c, 1250 * snap, 410, (int) (255 * Math.min(1f, t * 3f)));
                postInvalidateOnAnimation();
                c.restore();
                return;
            }

            // After the intro, the panel reveal runs over 450 ms and is eased with the same cubic
            // curve.
            float reveal = Math.max(0f, Math.min(1f,
                    (SystemClock.elapsedRealtime() - born - 1500L) / 450f));
            float easedReveal = 1f - (float) Math.pow(1f - reveal, 3.0);
            float progressElapsed = handoffStarted == 0 ? 0
                    : ((SystemClock.elapsedRealtime() - handoffStarted) / 320f);
            float progress = Math.min(1f, progressElapsed);
            // Smoothstep 3p² − 2p³ over 320 ms; at p = 0.5 the hand-off value is also 0.5.
            float handoff = progress * progress * (3 - 2 * progress);
            // The logo shrinks and moves up while the panel fades in.
            float slide = 1250 - 380 * easedReveal, logoY = 410 - 185 * easedReveal;
            drawLogo(c, slide, logoY, 255);
            // Save stack here: the design-space save, this layer, and the text layer below. The
            // three restores at the end pop them in reverse, and the handoff layer between them
            // is a balanced pair. Adding a save without a matching restore shifts every later
            // transform.
            c.saveLayerAlpha(null, (int) (255 * easedReveal));
            // The frame argument moves from 677 to 565 as the hand-off completes.
            BootstrapLoadingPanel.frame(c, paint, 677 - 112 * handoff);
            // The status layer fades out as the hand-off advances, while the loading contents
            // below fade in.
            c.saveLayerAlpha(null, (int) (255 * (1 - handoff)));

            label(c, text("BOOTSTRAP_TITLE"), 960, 433, 34, 0xfff3e3c7, Paint.Align.CENTER, true);
            label(c, status(), 960, 474, 22, failed ? 0xfff2b5a5 : 0xffc9b79b, Paint.Align.CENTER, false);

            // The fraction is clamped to 0..1, and a zero total shows an empty bar with no labels.
            // For example, 250 of 1000 gives 25% and a fill 952 × 0.25 = 238 wide.
            float pct = total == 0 ? 0 : Math.max(0, Math.min(1, completed / (float) total));
            RectF rail = new RectF(453, 508, 1405, 520);
            paint.setColor(0xff100c09);
            c.drawRoundRect(rail, 6, 6, paint);
            if (pct > 0) {
                paint.setShader(new LinearGradient(rail.left, rail.top, rail.left, rail.bottom,
                        new int[] { 0xffe9bd79, 0xffb17b36 }, null, Shader.TileMode.CLAMP));
                c.drawRoundRect(new RectF(rail.left, rail.top, rail.left + rail.width() * pct,
                        rail.bottom), 6, 6, paint);
                paint.setShader(null);
            }

            label(c, total == 0 ? "" : Math.round(pct * 100) + "%", 1466, 524, 24, 0xffeac996,
                    Paint.Align.RIGHT, true);
            label(c, total == 0 ? "" : formatBytes(completed) + " / " + formatBytes(total),
                    453, 560, 22, 0xffc9b79b, Paint.Align.LEFT, false);
            // Shown only while downloading or updating, above 1 KiB/s, and not paused or failed.
            // Minutes are rounded up and at least 1; for example, 90,000,000 bytes left at
            // 1,000,000 B/s is 90 s, which becomes 1.5 and then 2.
            String rateText = ("BOOTSTRAP_DOWNLOADING".equals(state) || updating) && speed > 1024
                    && !paused && !failed
                            ? formatBytes((long) speed) + text("BOOTSTRAP_PER_SECOND") + " · "
                                    + String.format(Locale.getDefault(),
                                            text("BOOTSTRAP_MINUTES"),
                                            Math.max(1, (int) Math.ceil(
                                                    (total - completed) / speed / 60.0)))
                            : "";
            label(c, rateText, 1466, 560, 22, 0xffc9b79b, Paint.Align.RIGHT, false);

            button.set(850, 593, 1070, 651);
            paint.setColor(pressed ? 0xff70502f : 0xff35251a);
            c.drawRoundRect(button, 14, 14, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(0xffa88353);
            c.drawRoundRect(button, 14, 14, paint);
            paint.setStyle(Paint.Style.FILL);
            // Update wins over Retry whenever an update is running, awaiting permission, or
            // offered after a failure; the background hint is hidden in those cases.
            boolean action = updating || awaitingPermission || (failed && updateOffered());
            label(c, text(action ? "BOOTSTRAP_UPDATE"
                    : failed ? "BOOTSTRAP_RETRY" : paused ? "BOOTSTRAP_RESUME" : "BOOTSTRAP_PAUSE"),
                    960, 630, 24, 0xfff1dfbf, Paint.Align.CENTER, true);
            if (!action) label(c, text("BOOTSTRAP_BACKGROUND"), 960, 721, 20, 0xffc0ae91,
                    Paint.Align.CENTER, false);
            // Pops the status layer; the hand-off layer below is drawn inside the reveal layer
            // only.
            c.restore();
            if (handoffStarted != 0) {
                c.saveLayerAlpha(null, (int) (255 * handoff));
                loading.contents(c);
                c.restore();
            }
            c.restore();
            // Frames keep being requested until the reveal ends, and for as long as a hand-off is
            // running.
            if (reveal < 1 || handoffStarted != 0) postInvalidateOnAnimation();
            c.restore();
        }

        String formatBytes(long count) {
            return BootstrapLoadingPanel.formatBytes(strings, count);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // During the hand-off, every touch is consumed and does nothing.
            if (handoffStarted != 0) return true;
            // Maps the touch into design space; the 0.01 floor avoids dividing by zero, because
            // scale stays 0 until the first full frame.
            float x = (event.getX() - ox) / Math.max(0.01f, scale);
            float y = (event.getY() - oy) / Math.max(0.01f, scale);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = button.contains(x, y);
                invalidate();
                // Returning false for a press outside the button means the view receives no
                // further events for that gesture.
                return pressed;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The action fires only when the finger is lifted inside the button it pressed.
                boolean activate = pressed && button.contains(x, y);
                pressed = false;
                if (activate) {
                    performClick();
                    // While an update is running, a press only redraws the button.
                    if (!updating) {
                        // The button updates, retries or toggles pause depending on state.
                        if (updateOffered() && (failed || awaitingPermission)) beginUpdate();
                        else if (failed) begin();
                        else {
                            paused = !paused;
                            downloads.pause(paused);
                        }
                    }
                }
                invalidate();
                return true;
            }
            // Other actions, such as moves, are claimed only while the button is held.
            return pressed;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
