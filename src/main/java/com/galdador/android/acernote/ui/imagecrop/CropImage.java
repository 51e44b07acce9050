/*
 * Builds its layout in code, then loads the source bitmap and places a centred highlight rectangle
 * on it. The order is onCreate, initUI, then initImageView. The OK button runs onSaveClicked,
 * which crops either by the highlight or by the free-hand path, optionally scales the result, and
 * writes the files. mBitmap is the state shared between loading and saving. The crop mode, path,
 * image matrix and highlight list are all read from the CropImageView.
 */
package com.galdador.android.acernote.ui.imagecrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the "image-path" Uri, by the highlight rectangle (crop mode 1) or the
 * free-hand path (mode 2), and writes it to "save-dest" (and a 200x200 copy to
 * "save-micro-dest"). "aspectX"/"aspectY" fix the rectangle's aspect, "scale" with
 * "outputX"/"outputY" scales the crop to that size, and "mask_output" writes it as a PNG, keeping
 * the transparency outside a free-hand path, whatever the file name says. The result is RESULT_OK
 * with the saved file's Uri as "cover-uri".
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";
    private static final int MICRO_SIZE = 200;

    private CropImageView mCropImageView;
    private Bitmap mBitmap;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        initUI();
    }

    /**
     * The image with cancel and crop buttons below it.
     */
    protected void initUI() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setCropImageView(new CropImageView(this));
        // Height 0 with weight 1 gives the image all the space the button row leaves.
        layout.addView(mCropImageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button crop = new Button(this);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure while saving is only logged: no result is set and the screen stays
                // open.
                try {
                    onSaveClicked();
                } catch (Exception e) {
                    Log.e(TAG, "crop failed", e);
                }
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(buttons);
        setContentView(layout);
        initImageView();
    }

    public void setCropImageView(CropImageView view) {
        mCropImageView = view;
    }

    public CropImageView getCropImageView() {
        return mCropImageView;
    }

    /**
     * Loads the image and puts a highlight on its middle four fifths, at the requested aspect.
     * An image that cannot be read ends the screen.
     */
    public void initImageView() {
        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra("image-path");
        if (uri.getScheme() == null) {
            // NoteObject's crop passes the image's file path as a Uri without a scheme.
            uri = Uri.fromFile(new File(uri.getPath()));
        }
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                // decodeStream yields null for data it cannot decode, so the null check below
                // catches both that case and the IOException case.
                mBitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + uri, e);
        }
        if (mBitmap == null) {
            // Finishing without setResult leaves the caller with the Activity default,
            // RESULT_CANCELED.
            finish();
            return;
        }
        mCropImageView.setImageBitmap(mBitmap);

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        // An aspect of 0 means a free rectangle; it is 0 unless both extras are positive.
        float aspect = (aspectX > 0 && aspectY > 0) ? (float) aspectX / aspectY : 0f;
        float cropWidth = width * 4 / 5f;
        float cropHeight = height * 4 / 5f;
        if (aspect > 0) {
            // The wider side is shrunk to fit the aspect. Example: a 1000x500 image at aspect 1
            // starts as 800x400; 800/400 = 2 > 1, so the width becomes 400, the left edge (1000 -
            // 400) / 2 = 300 and the top 50.
            if (cropWidth / cropHeight > aspect) {
                cropWidth = cropHeight * aspect;
            } else {
                cropHeight = cropWidth / aspect;
            }
        }
        float left = (width - cropWidth) / 2;
        float top = (height - cropHeight) / 2;
        // Clearing keeps exactly one highlight, which is the one onSaveClicked reads at index 0.
        mCropImageView.mHighlightViews.clear();
        mCropImageView.mHighlightViews.add(new HighlightView(mCropImageView, new RectF(0, 0, width, height),
                new RectF(left, top, left + cropWidth, top + cropHeight), aspect));
        mCropImageView.invalidate();
    }

    /**
     * Saves the crop and finishes with its Uri. A free-hand crop without a drawn path saves
     * nothing.
     */
    public void onSaveClicked() throws Exception {
        Bitmap cropped;
        if (mCropImageView.getCropMode() == 2) {
            // Working on a copy leaves the overlay's path in view pixels for further drawing.
            Path path = new Path(mCropImageView.getCropPath());
            Matrix toImage = new Matrix();
            // The inverted image matrix maps view pixels back to bitmap pixels, so the path and
            // its bounds are in the bitmap's coordinates.
            mCropImageView.getImageMatrix().invert(toImage);
            path.transform(toImage);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            Rect r = new Rect();
            bounds.roundOut(r);
            // The bounds are rounded outward and clipped to the bitmap; a path wholly outside it
            // or of no area returns without a result.
            if (!r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()) || r.isEmpty()) {
                return;
            }
            // A new ARGB_8888 bitmap starts transparent. The translate puts the bounds' corner at
            // the origin, and painting the path with a bitmap shader copies only the pixels inside
            // it. CLAMP repeats the edge pixels where the anti-aliased edge reaches past the
            // bitmap.
            cropped = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            canvas.translate(-r.left, -r.top);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawPath(path, paint);
        } else {
            Rect r = mCropImageView.mHighlightViews.get(0).getCropRect();
            // HighlightView keeps its rectangle inside the image rect, so this sub-bitmap stays
            // within mBitmap.
            cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
        }

        Intent intent = getIntent();
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        // Scaling needs the "scale" flag and both sizes positive; the crop is stretched to outputX
        // by outputY, whatever its own aspect.
        if (intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        boolean png = intent.getBooleanExtra("mask_output", false);
        String dest = intent.getStringExtra("save-dest");
        saveBitmap(cropped, dest, png);
        String microDest = intent.getStringExtra("save-micro-dest");
        if (microDest != null) {
            // The small copy is made from the already scaled crop and is always a 200x200 square,
            // so a non-square crop is stretched.
            saveBitmap(Bitmap.createScaledBitmap(cropped, MICRO_SIZE, MICRO_SIZE, true), microDest, png);
        }

        setResult(RESULT_OK, new Intent().putExtra("cover-uri", Uri.fromFile(new File(dest))));
        finish();
    }

    private static void saveBitmap(Bitmap bitmap, String path, boolean png) throws IOException {
        // PNG when mask_output is set or the name ends in .png, case-insensitively; otherwise JPEG
        // at quality 100, which drops the transparency.
        Bitmap.CompressFormat format = (png || path.toLowerCase().endsWith(".png"))
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(format, 100, out);
        } finally {
            out.close();
        }
    }
}
