/*
 * An editor screen for one long text. The "title" extra labels it and the "value" extra fills the
 * field. Cancel answers RESULT_CANCELED, and Save answers RESULT_OK with the edited text returned
 * under "value".
 */
package no.melnebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.hseq.kingspan.R;

/**
 * Edits a long text: extras "title" and "value" in, RESULT_OK with "value" out on Save.
 */
public class LargeTextActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_largetext);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        final EditText editText = (EditText) findViewById(R.id.EditText);
        // A missing "value" extra yields null, which a TextView shows as an empty field.
        editText.setText(getIntent().getStringExtra("value"));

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
                // The text comes back as a String even when the field is empty, so the caller
                // always finds "value" on RESULT_OK.
                setResult(RESULT_OK, new Intent().putExtra("value", editText.getText().toString()));
                finish();
            }
        });
    }
}
