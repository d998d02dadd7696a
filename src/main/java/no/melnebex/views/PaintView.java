/*
 * A custom view that records finger strokes into one Path and paints it over a white fill and an
 * optional bitmap stretched to the view's bounds. Touch events add to the path, and each change
 * calls invalidate so that onDraw repaints everything. saveJpeg renders the same drawing into an
 * offscreen bitmap and writes it to a file.
 */
package no.melnebex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A surface the finger draws lines on, over a white page or over a picture.
 */
public class PaintView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap background;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.BLACK);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        background = bitmap;
        invalidate();
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN starts a new subpath so that separate strokes are not joined; MOVE and UP extend
        // it. Returning true keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (background != null) {
            canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Saves what is drawn as a JPEG at the given path, at the size of the picture underneath
     * (or of the view).
     */
    public void saveJpeg(String file) throws IOException {
        // Zero sizes, as before layout, are raised to 1 because Bitmap.createBitmap rejects a zero
        // width or height.
        int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        if (background != null) {
            // Scaling back to the background's own size undoes the stretch applied in onDraw, so a
            // picture keeps its pixel dimensions.
            bitmap = Bitmap.createScaledBitmap(bitmap, background.getWidth(), background.getHeight(), true);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }
}
