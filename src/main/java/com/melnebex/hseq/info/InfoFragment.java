/*
 * About screen that shows a language-dependent information page in a WebView, with buttons for the
 * side menu, sharing the app and opening a website. The page text is built locally from two fixed
 * texts chosen by the stored language, with the customer name filled in and a privacy-policy link
 * appended. It is loaded in onActivityCreated, again in each onResume, and once more when the
 * network info-text download reports success; a failed download changes nothing. The views looked
 * up in onCreateView are used by every later method.
 */
package com.melnebex.hseq.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class InfoFragment extends BaseHSEQFragment {
	// buttons
	private ASImageButton buttonMenu;
	private ASImageButton buttonShare;
	private ASImageButton logoButton;

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.about, container, false);

		// Top bar menu buttons
		buttonMenu = (ASImageButton) rootView.findViewById(R.id.menu);

		webView = (WebView) rootView.findViewById(R.id.webView);

		buttonShare = (ASImageButton) rootView
				.findViewById(R.id.ImageButtonShare);
		logoButton = (ASImageButton) rootView
				.findViewById(R.id.ImageButtonLogo);

		return rootView;
	}

	/**
	 * The page is loaded straight away so it does not wait on the network; the download started
	 * just before reloads it once it succeeds.
	 */
	@Override
	public void onResume() {
		super.onResume();

		downloadInfoText();

		loadWebviewContent();
	}

	private void downloadInfoText() {
		try {
			// Any exception from starting the download is caught and printed, so the screen still
			// shows the local page.
			NetworkService.getInstance().downloadInfotext(getActivity(),
					new NetworkService.OnInfoTextDownloadedListener() {

						@Override
						public void onSuccess() {
							loadWebviewContent();
						}

						@Override
						public void onError(String errorMessage) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read once here and captured as final by the share handler, so the share button does not
		// see a language change until onActivityCreated runs again.
		final String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		loadWebviewContent();

		// Top bar menu buttons
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((MasterActivity) getActivity()).toggle();
			}
		});

		buttonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				// Only the exact value "no" picks the Norwegian texts; null or any other language
				// falls back to English.
				if (language != null && language.equals("no")) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							"En app for HMS og kvalitet!");
					shareIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									Html.fromHtml("Ta en titt på denne appen som heter HSEQ – vi kan også bestille vår egen skreddersydde versjon! HSEQ ( https://play.google.com/store/apps/details?id=com.example.hseqapp ) "));
				} else {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							"An app for HSE and Quality!");
					shareIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									Html.fromHtml("Take a look at this HSEQ-app – we can even get it customized!  HSEQ ( https://play.google.com/store/apps/details?id=com.example.hseqapp ) "));
				}

				// Wrapping the send intent in a chooser lets the user pick the sharing app each
				// time.
				startActivity(Intent.createChooser(shareIntent, "HSEQ"));

			}
		});

		logoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the fixed website address in whatever app handles a view intent for it.
				Uri uriUrl = Uri.parse("http://www.brightfjord.example");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}
		});

	}

	private void loadWebviewContent() {

		try {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");

			String content = getContent();
			// WebView treats plain line breaks as spaces, so each newline becomes a br tag; for
			// example, the text "A\nB" is shown as A and B on two lines.
			content = content.replaceAll("\n", "<br>");

			webView.loadData(content, "text/html; charset=utf-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the Norwegian text when the stored language is exactly "no" and the English text
	 * otherwise, then replaces every **COMPANY_NAME** placeholder with the configured customer
	 * name. String.replace changes all matches, so both placeholders in the Norwegian text are
	 * filled.
	 */
	private String getContent() {
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		String content = "";

		if (language != null && language.equals("no")) {
			String original = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for vernerunder/inspeksjoner og revisjoner.<br><br>Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store.<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Brightfjord AS (www.brightfjord.example), skal skape HMSK-entusiasme!<br><br>Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
			content = original.replace("**COMPANY_NAME**",
					AppConfiguration.CUSTOMER_NAME);
		} else {
			String original = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits.<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!<br><br>We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Brightfjord AS shall create HSEQ enthusiasm!<br><br>You will need your username and password to use the app for reporting.";
			content = original.replace("**COMPANY_NAME**",
					AppConfiguration.CUSTOMER_NAME);
		}

		// The privacy-policy link is appended after the language choice, so it appears in both
		// languages.
		content += "<Br><Br> <a href='https://www.brightfjord.example/privacy-policy/?lang=en'><h4> Click to read the app’s Privacy Policy <h4></a><Br>";

		return content;
	}

}
