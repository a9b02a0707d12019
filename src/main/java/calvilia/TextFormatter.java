package calvilia;

import android.text.Html;

/**
 * Texts from resources may carry simple HTML markup (bold, colour).
 */
public class TextFormatter {
  public static CharSequence format(String text) {
    // FROM_HTML_MODE_LEGACY needs API level 24 or later.
    return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
  }
}
