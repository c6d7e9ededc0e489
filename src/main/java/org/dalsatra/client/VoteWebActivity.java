package org.dalsatra.client;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

/** Shows the vote page that the engine asks for, full screen, in a WebView. */
public final class VoteWebActivity extends Activity {
	/** Only an https page with a host is let through. */
	static boolean allowed(Uri uri) {
		return uri != null && "https".equalsIgnoreCase(uri.getScheme())
			&& uri.getHost() != null && !uri.getHost().isEmpty();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri page = getIntent().getData();
		if (!allowed(page)) {
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		setContentView(web);
		web.loadUrl(page.toString());
	}
}
