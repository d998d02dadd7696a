/*
 * Screen that shows, in a WebView, an HTML string and an optional title passed as intent extras,
 * with a back button that finishes the activity.
 */
package com.melnebex.hseq.ia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class WebActivity extends BaseHSEQActivity {
	private WebView webView;
	private String html="";
	private String title="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();
			}
		});
		
		// getExtras() is used without a check, so the starting intent must carry at least one
		// extra; a missing html extra leaves the page empty.
		if(getIntent().getExtras().get("html") != null){
			html = (String)getIntent().getExtras().get("html");
		}
		if(getIntent().getExtras().get("title") != null){
			title=(String)getIntent().getExtras().get("title");
			TextView tx = (TextView)findViewById(R.id.tv_title);
			tx.setText(title);
		}

		webView = (WebView) findViewById(R.id.webView);
		try {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");

			sph.getValue(SharedPreferencesHelper.LANGUAGE);

			// The charset in the MIME type makes the WebView decode the HTML as UTF-8, so
			// non-ASCII text displays correctly.
			webView.loadData(html,
					"text/html; charset=utf-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
}
