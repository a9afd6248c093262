/*
 * Plays a short delete animation for an image file, drawing the picture, or a video placeholder
 * when no bitmap is obtained, fitted to the screen width as a 20 by 20 mesh. A worker thread
 * started by the constructor calls delFile. Every 100 ms it narrows the mesh rows by the next
 * entry of widthFactors and asks for a redraw, while each onDraw moves the image 50 px lower.
 * After the last frame the thread calls changeUiAfterDel. warp and onDraw share the vertex array
 * under the view's lock.
 */
package com.renrador.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.renrador.R;

import java.io.File;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class DeleteFileView extends View implements Runnable {
    private static final int WIDTH = 20;
    private static final int HEIGHT = 20;
    private static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);
    /**
     * Static, so all instances share it and each new view replaces the previous bitmap.
     */
    private static Bitmap bitmap;

    private final float[] verts = new float[COUNT * 2];
    private final float[] orig = new float[COUNT * 2];

    private final Matrix matrix = new Matrix();

    private float x = 1;
    private float y = 1;
    private int bmWidth;
    private float centerY;
    private Thread myThread = null;
    private callback call;

    public DeleteFileView(Context context, Velbetor_UI ui, File imageFile, callback cb) {
        super(context);
        call = cb;
        bitmap = Unity.getBitmapFromFile(imageFile, 1).get();
        // The placeholder is the video background scaled to screen width, with the play button at
        // half size centred on it, on a canvas a third of the screen high.
        if (bitmap == null) {

            final double BASE_H = 1130.0;
            Bitmap video_bg_bm = ui.readBitmapForWR(R.drawable.video_black_bg);
            Bitmap play_btn_bm = ui.readBitmapForWR(R.drawable.file_play_btn);
            bitmap = Bitmap.createBitmap(ui.screenWidth, ui.screenHeight / 3, Bitmap.Config.ARGB_4444);
            video_bg_bm = Bitmap.createScaledBitmap(video_bg_bm, ui.screenWidth, (int) (BASE_H * ui.scaleH), true);
            play_btn_bm = Bitmap.createScaledBitmap(play_btn_bm, play_btn_bm.getWidth() / 2, play_btn_bm.getHeight() / 2, true);
            Canvas cvs = new Canvas(bitmap);
            cvs.drawBitmap(video_bg_bm, 0.0f, 0.0f, null);
            cvs.drawBitmap(play_btn_bm, video_bg_bm.getWidth() / 2 - play_btn_bm.getWidth() / 2, video_bg_bm.getHeight() / 2 - play_btn_bm.getHeight() / 2, null);
            bitmap = Bitmap.createBitmap(bitmap);
        }
        // Fits the width to the screen and keeps the aspect ratio, e.g. 640x480 on a 1080 px
        // screen becomes 1080x810.
        bitmap = Bitmap.createScaledBitmap(bitmap, ui.screenWidth, (int) (((float) bitmap.getHeight() / (float) bitmap.getWidth()) * ui.screenWidth), true);

        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();
        // This top offset centres the bitmap vertically; onDraw adds the fall distance to it.
        this.centerY = (ui.screenHeight / 2) - (bmHeight / 2);
        this.bmWidth = (int) bmWidth;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ui.screenWidth, ui.screenHeight);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        int index = 0;
        // Fills a 21x21 grid of evenly spaced vertices, with x at index*2 and y at index*2+1;
        // verts is warped later, orig keeps the starting grid.
        for (int y = 0; y <= HEIGHT; y++) {
            float fy = bmHeight * y / HEIGHT;
            for (int x = 0; x <= WIDTH; x++) {
                float fx = bmWidth * x / WIDTH;
                setXY(verts, index, fx, fy, false); // update
                setXY(orig, index, fx, fy, original);
                index += 1;
            }
        }
        matrix.setTranslate(10, 10);

        // myThread is always null here, so every new view starts its animation thread as soon as
        // it is built.
        if (myThread == null) {
            this.myThread = new Thread(this);
            this.myThread.start();
        }
    }


    private static void setXY(float[] array, int index, float x, float y, boolean flag) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.concat(matrix);
        canvas.translate(this.x, centerY + this.y);
        canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, verts, 0, null, 0, null);
        this.x += 0;
        // y grows by 50 on each draw rather than each frame, so the distance fallen depends on how
        // often the view is redrawn; x never changes.
        this.y += 50;
    }

    /**
     * One row per animation frame and one factor per mesh row; the factor scales that row's vertex
     * spacing, and frame 0 leaves the mesh unchanged.
     */
    float[][] widthFactors = {
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 0.9f, 0.8625f, 0.84f, 0.8275f, 0.81625f, 0.8075f, 0.7975f},
            {1, 1, 1, 1, 1, 1, 1, 1, 0.99875f, 0.96125f,
                    0.92125f, 0.83625f, 0.79125f, 0.76125f, 0.737f, 0.7175f, 0.70125f, 0.6825f, 0.6675f, 0.65375f, 0.65f},
            {1, 1, 1, 0.9825f, 0.96f, 0.9375f, 0.9f, 0.8375f, 0.785f, 0.74125f,
                    0.7f, 0.66125f, 0.625f, 0.59875f, 0.575f, 0.5575f, 0.5425f, 0.5275f, 0.5125f, 0.5f, 0.49f},
            {0.95f, 0.93f, 0.9075f, 0.875f, 0.83375f, 0.7775f, 0.70375f, 0.625f, 0.58f, 0.54875f,
                    0.5225f, 0.5f, 0.4775f, 0.4575f, 0.4375f, 0.42f, 0.4025f, 0.3875f, 0.375f, 0.3625f, 0.35f},
            {0.69f, 0.66125f, 0.62875f, 0.59f, 0.5475f, 0.50375f, 0.45375f, 0.4075f, 0.3925f, 0.3475f,
                    0.31875f, 0.2925f, 0.27125f, 0.2525f, 0.23625f, 0.22375f, 0.21375f, 0.20625f, 0.2025f, 0.2f, 0.2f},
            {0.4f, 0.38f, 0.355f, 0.33f, 0.3125f, 0.295f, 0.2775f, 0.255f, 0.2275f, 0.1975f, 0.17125f, 0.15f,
                    0.135f, 0.1225f, 0.11125f, 0.1025f, 0.095f, 0.08875f, 0.08125f, 0.07375f, 0.0625f},
            {0.175f, 0.16375f, 0.155f, 0.14625f, 0.13625f, 0.125f, 0.1125f, 0.09875f, 0.085f, 0.0725f,
                    0.06125f, 0.0525f, 0.045f, 0.04f, 0.035f, 0.03125f, 0.0275f, 0.02625f, 0.025f, 0.02375f, 0.0225f}
    };
    int times = 0;

    // squeezes each mesh row horizontally by the current frame's factor; synchronized with onDraw,
    // so no frame is drawn half-updated
    private synchronized void warp() {
        float adjX;
        final float[] dst = verts;
        int row, rowStart;
        float spacing;
        for (row = 0; row <= HEIGHT; row++) {
            // Each row holds 21 vertices of two floats; only the x values are rewritten, and y
            // stays as built.
            rowStart = row * 21 * 2;
            // E.g. frame 3, row 20 on a 1080 px bitmap gives 1080 * 0.49 / 20 = 26.46, so the row
            // ends at 529.2; rows shrink toward x = 0.
            spacing = (bmWidth * widthFactors[times][row]) / WIDTH;
            for (int j = 0; j <= WIDTH; j++) {
                adjX = j * spacing;
                dst[j * 2 + rowStart] = adjX;
            }
        }
    }

    @Override
    public void run() {
        // Both callbacks run on this worker thread, delFile before the first frame and
        // changeUiAfterDel after the last.
        call.delFile();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(100);
                warp();
                // The loop stops once the last frame's factors are applied and its redraw is asked
                // for. Once times reaches widthFactors.length it must not be used as an index again.
                if (++times > widthFactors.length - 1) {
                    super.postInvalidate();
                    break;
                }
            } catch (InterruptedException e) {
                // Restoring the flag ends the loop after the redraw below; warp is skipped for
                // that pass, and changeUiAfterDel still runs.
                Thread.currentThread().interrupt();
            }
            super.postInvalidate();
        }
        call.changeUiAfterDel();
    }

    private final boolean original = true;

    public interface callback {
        void delFile();

        void changeUiAfterDel();
    }
}
