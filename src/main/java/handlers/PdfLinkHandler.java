package handlers;

import app.webview.PdfOpenListener;

public final class PdfLinkHandler implements PdfOpenListener {
}
