package app.webview;

/** Told of PDF links that PageClient opens outside the WebView. */
public interface PdfOpenListener {
}
