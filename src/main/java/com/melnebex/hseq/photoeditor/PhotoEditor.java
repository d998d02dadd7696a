/*
 * A screen that loads the photo at the "filepath" extra as the background of a PaintView and lets
 * the user draw on it in red. On Save it writes the drawing as a JPEG whose path comes from the
 * original's. Cancel and a failed save both answer RESULT_CANCELED, so the caller sees RESULT_OK
 * only after saveJpeg returns without throwing.
 */
package com.melnebex.hseq.photoeditor;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.views.PaintView;

/**
 * Draws on the photo of the extra "filepath" and saves the result beside it as
 * "<name>_edit.jpg"; answers RESULT_OK once saved.
 */
public class PhotoEditor extends BaseHSEQActivity {

    private PaintView paintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);
        paintView = (PaintView) findViewById(R.id.paintView);
        paintView.setColor(Color.RED);
        // decodeFile returns null when the file cannot be decoded, so the background may be null
        // here.
        paintView.setBackgroundBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filepath")));

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String path = getIntent().getStringExtra("filepath");
        try {
            // replace swaps every ".jpg" in the path, so "/x/a.jpg" becomes "/x/a_edit.jpg". A
            // path without ".jpg" stays the same, and the save goes to the original path.
            paintView.saveJpeg(path.replace(".jpg", "_edit.jpg"));
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        // Reached on both branches, so the caller always gets exactly one result.
        finish();
    }
}
