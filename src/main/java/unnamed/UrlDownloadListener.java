/*
 * Receives WebView download requests and only derives a file name from the URL, disposition and
 * MIME type; no download is started.
 */
package unnamed;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

public final class UrlDownloadListener implements DownloadListener {

	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		// The guessed file name is not used.
		URLUtil.guessFileName(url, contentDisposition, mimeType);
	}
}
