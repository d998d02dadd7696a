package no.melnebex;

import android.os.Bundle;
import android.view.View;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.PaintView;

/**
 * Draws a signature and saves it as a JPEG named by the extra "signatureName" in the files
 * folder, where the forms read, upload and delete it. Answers RESULT_OK once saved.
 */
public class SignActivity extends BaseHSEQActivity {

    private PaintView paintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        paintView = (PaintView) findViewById(R.id.paintView);

        findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes the drawing only. No file is touched until Save.
                paintView.clear();
            }
        });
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
        try {
            // getFilesPath ends with a separator, so the name is appended directly. The caller
            // must pass "signatureName".
            paintView.saveJpeg(CommonUtil.getFilesPath(this) + getIntent().getStringExtra("signatureName"));
            setResult(RESULT_OK);
        } catch (Exception e) {
            // Any failure to write the file answers RESULT_CANCELED. The screen closes either way.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
