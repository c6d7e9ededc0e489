/*
 * Shows a full-screen start-up view: a background image scaled to cover the view, a light dark
 * tint, then a logo and a loading panel drawn in a fixed 1920×840 design space fitted inside the
 * view. The constructor loads both images and the panel text once. Each draw schedules the next
 * frame, so the view keeps redrawing for as long as it is shown.
 */
package org.dalsatra.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class NativeStartupCover extends View {
    private final Bitmap background;
    private final Bitmap logo;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BootstrapLoadingPanel loading;

    NativeStartupCover(final Context context) {
        super(context);

        // Both assets are opened in one try-with-resources, so both streams are closed, and a
        // failure to open either one stops construction with an unchecked exception.
        try (
            final InputStream backgroundInput = context.getAssets().open("bootstrap/background.jpg");
            final InputStream logoInput = context.getAssets().open("bootstrap/logo.png")
        ) {
            background = BitmapFactory.decodeStream(backgroundInput);
            logo = BitmapFactory.decodeStream(logoInput);
        } catch (final IOException error) {
            throw new IllegalStateException("Bootstrap artwork incomplete", error);
        }

        // One strings object feeds both the panel and the accessibility description, so the two
        // use the same text source.
        final JSONObject strings = BootstrapLoadingPanel.readStrings(context);
        loading = new BootstrapLoadingPanel(strings);
        setContentDescription(BootstrapLoadingPanel.text(strings, "BOOTSTRAP_LOADING_TITLE"));
        // Being clickable, the view takes touches itself rather than letting them reach views
        // behind it.
        setClickable(true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final float designWidth = 1920.0f;
        final float designHeight = 840.0f;
        // The design space is fitted inside the view without distortion. For a 2400×1080 view,
        // scale = min(1.25, 1.2857) = 1.25, so the design fills the full width and is 1050 px
        // tall.
        final float scale = Math.min(getWidth() / designWidth, getHeight() / designHeight);
        // Unlike the design scale, this uses max so the background covers the whole view and is
        // cropped. A 1920×1080 image in a 2400×1080 view becomes 2400×1350 and is centred 135 px
        // above the top edge.
        final float cropScale = Math.max(getWidth() / (float)background.getWidth(), getHeight() / (float)background.getHeight());
        final float cropWidth = background.getWidth() * cropScale;
        final float cropHeight = background.getHeight() * cropScale;
        final RectF cropTarget = new RectF(
            (getWidth() - cropWidth) / 2.0f,
            (getHeight() - cropHeight) / 2.0f,
            (getWidth() + cropWidth) / 2.0f,
            (getHeight() + cropHeight) / 2.0f
        );
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        canvas.drawBitmap(background, null, cropTarget, paint);
        canvas.drawColor(0x22000000);

        // With the 2400×1080 example, left = 0 and top = 15, which centres the leftover 30 px of
        // height.
        final float designLeft = (getWidth() - designWidth * scale) / 2.0f;
        final float designTop = (getHeight() - designHeight * scale) / 2.0f;
        canvas.save();
        canvas.translate(designLeft, designTop);
        canvas.scale(scale, scale);

        final float logoWidth = 870.0f;
        // The logo is 870 design units wide, with its height set by its aspect ratio. Its
        // horizontal span, 525 to 1395, is centred on 960, and its vertical centre is at 225.
        final float logoHeight = logo.getHeight() * logoWidth / logo.getWidth();
        canvas.drawBitmap(
            logo,
            null,
            new RectF(525.0f, 225.0f - logoHeight / 2.0f, 1395.0f, 225.0f + logoHeight / 2.0f),
            paint);

        BootstrapLoadingPanel.frame(canvas, paint, BootstrapLoadingPanel.BOTTOM);
        loading.contents(canvas);

        // The restore matches the save above, so the translate and scale apply only to the
        // design-space drawing.
        canvas.restore();
        // Asking for another draw on the next animation frame keeps the loading contents updating
        // continually.
        postInvalidateOnAnimation();
    }
}
