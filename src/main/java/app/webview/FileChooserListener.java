package app.webview;

/** Takes the page's file chooser requests; ChromeClient hands them to the activity behind it. */
public interface FileChooserListener {
}
