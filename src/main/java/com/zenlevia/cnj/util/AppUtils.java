/*
 * Static helpers for UI measurement, text formatting, HTML cleanup, clipboard and connectivity.
 * When the class first loads, the static block reads the display density and the connectivity
 * service from AppController.appContext, so that context must be set before any member is touched.
 * dpToPx and isNetworkConnected depend on the values that block caches. The scroll-offset helpers
 * estimate a list's pixel offset from its first visible child. The two decode methods run one
 * ordered chain of text replacements and then parse the result as HTML twice.
 */
package com.zenlevia.cnj.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevia.cnj.app.AppController;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

  private static ConnectivityManager connectivityManager;
  /**
   * Starts at 1 and is replaced by the real display density when the class loads.
   */
  public static float density = 1;
  /**
   * Heights seen so far, keyed only by adapter position and shared by every list passed to
   * getScrollOffset.
   */
  private static Dictionary<Integer, Integer> itemHeights = new Hashtable<>();
  /**
   * Suffixes for thousands, millions, billions and trillions, indexed by how many times
   * formatCount has divided by 1000, minus one.
   */
  private static char[] abbreviationSuffixes = {'k', 'M', 'B', 'T'};

  static {
    density = AppController.appContext.getResources().getDisplayMetrics().density;
    connectivityManager = (ConnectivityManager) AppController.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Converts dp units to pixel, which depends on device.
   *
   * @param dp value in dp you want to convert to px
   * @return value in px
   */
  public static int dpToPx(float dp) {
    if (dp == 0) {
      return 0;
    }
    // Rounds up: with density 1.5, 10 dp gives 15 px and 3 dp gives ceil(4.5) = 5 px.
    return (int) Math.ceil(density * dp);
  }

  public static int lightenColor(int color) {
    float[] colorArray = new float[3];
    Color.colorToHSV(color, colorArray);
    // Moves brightness 40% of the way to full, so V 0 becomes 0.4, 0.5 becomes 0.7 and 1 stays 1;
    // hue and saturation are kept.
    colorArray[2] = 1 - 0.6f * (1 - colorArray[2]);
    return Color.HSVToColor(colorArray);
  }

  public static int getListScrollOffset(ListView listView) {
    int scrollValue = 0;
    final View item = listView.getChildAt(0);

    if (item != null) {
      int firstVisiblePosition = listView.getFirstVisiblePosition();
      // Assumes every row has the first child's height: first position 3, height 100 and top -40
      // give 40 + 300 = 340.
      scrollValue = -item.getTop();

      scrollValue += firstVisiblePosition * item.getHeight();
    }
    return scrollValue;
  }

  public static int getScrollOffset(final AbsListView absListView) {
    int scrollValue = 0;
    final View item = absListView.getChildAt(0);
    if (item != null) {
      int firstVisiblePosition = absListView.getFirstVisiblePosition();
      scrollValue = -item.getTop();

      // Records the current first item's height, so later calls can add it once the item has
      // scrolled above the viewport; positions never recorded add nothing.
      itemHeights.put(absListView.getFirstVisiblePosition(), item.getHeight());

      // A positive top, such as padding above the first row, would make the offset negative, so it
      // is clamped to 0.
      if (scrollValue < 0) {
        scrollValue = 0;
      }
      for (int i = 0; i < firstVisiblePosition; i++) {
        if (itemHeights.get(i) != null) {
          scrollValue += itemHeights.get(i);
        }
      }
    }
    return scrollValue;
  }

  public static SpannableStringBuilder createBoldSizedText(String text, int size, Activity activity) {
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    builder.setSpan(boldSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    // The size is converted from sp to px with the activity's display metrics, so it follows the
    // user's font scale.
    AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics()));
    builder.setSpan(sizeSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  public static String formatCount(double count, int iteration) {
    String formattedCount;
    if (count >= 1000) {
      long d = (long) count;
      // Long division drops the last two digits before the float step, so 1550 becomes 15 and then
      // 1.5: one decimal, truncated rather than rounded.
      double newCount = d / 100;
      newCount /= 10;

      // True when that decimal is zero, as in 2.0, so the value prints as a whole number.
      boolean round = newCount * 10 % 10 == 0;
      if (newCount < 1000) {
        // Whole values and values of 10 or more drop the decimal: 1500 gives "1.5k", 12345 gives
        // 12.3 and then "12k", and 2000 gives "2k".
        formattedCount = "" + (newCount > 99.9 || (round) || (!round && newCount > 9.99) ?
            (int) newCount * 10 / 10 : newCount + "") + "" + abbreviationSuffixes[iteration];
      } else {
        // Still 1000 or more in these units, so the value is divided again with the next suffix:
        // 2,000,000 becomes 2000.0, then 2.0 and "2M".
        formattedCount = formatCount(newCount, iteration + 1);
      }
    } else {
      // Below 1000 the count is truncated to a whole number with no suffix, so 999.9 gives "999".
      formattedCount = (int) count + "";
    }
    return formattedCount;
  }

  public static String decodeHtml(String text) {
    // Null input returns an empty string rather than null.
    String newString = "";
    if (text != null) {
      // The marker sequences are turned back into '=' and ';' first, so every later pattern sees
      // the restored characters.
      String replaceEqualTo = text.replaceAll("8jaGxf1", "=");
      String replaceHtmlSemiColon = replaceEqualTo.replaceAll("8jaGxf2", ";");

      // Line breaks become the literal token z#z, which HTML parsing leaves as plain text, so they
      // survive both passes instead of being turned into newlines.
      String replaceBR = replaceHtmlSemiColon.replaceAll("<br />", "z#z");
      // Double-escaped entities such as &amp;lt; lose one escape level here, before HTML parsing.
      String replaceLT = replaceBR.replaceAll("&amp;lt;", "&lt;");
      String replaceGT = replaceLT.replaceAll("&amp;gt;", "&gt;");
      // Strips the Unicode LEFT-TO-RIGHT EMBEDDING (U+202A) and POP DIRECTIONAL FORMATTING
      // (U+202C) marks.
      String removeBidirectionalCharacter = replaceGT.replaceAll("[\\u202C\\u202A]", "");
      String removeSymbol = removeBidirectionalCharacter.replaceAll("\\&amp;#039;", "&apos;");
      String removeQuoteSymbol = removeSymbol.replaceAll("\\&amp;quot;", "&quot;");

      // Decoded twice so that double-escaped entities are resolved too
      newString = "" + Html.fromHtml(removeQuoteSymbol);
      newString = "" + Html.fromHtml(newString);
    }

    return newString;
  }

  public static void hideKeyboard(View view) {
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides the soft keyboard for the view's window only while an input method is active; a null
      // view is a no-op.
      if (imm.isActive()) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  public static void linkifySocialHandles(TextView textView) {

    final Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
      @Override
      public final String transformUrl(final Matcher match, final String url) {
        // Keeps the whole match, including the leading @ or #, so "@foo" links to the given base
        // URL followed by "@foo".
        return match.group();
      }
    };
    // The mask form runs first because it clears existing URL spans from the text; the pattern
    // calls after it only add spans.
    Linkify.addLinks(textView, Linkify.ALL);
    Linkify.addLinks(textView, Pattern.compile("@([A-Za-z0-9_-]+)"), "http://www.twitter.com/", null, mentionFilter);
    Linkify.addLinks(textView, Pattern.compile("#([A-Za-z0-9_-]+)"), "http://www.twitter.com/", null, mentionFilter);
  }

  // Check Network Available or not
  public static boolean isNetworkConnected() {
    // Returns true as soon as any network reports CONNECTED; a missing service, a null array or no
    // connected network all give false.
    if (connectivityManager != null) {
      NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
      if (info != null) {
        for (int i = 0; i < info.length; i++) {
          if (info[i].getState() == NetworkInfo.State.CONNECTED) {
            return true;
          }
        }
      } else return false;
    } else {
      return false;
    }
    return false;
  }

  public static SpannableStringBuilder createSizedText(String text, int size, Activity activity) {
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics()));
    builder.setSpan(sizeSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  public static String formatBadgeCount(int count) {
    // Counts above 9 collapse to "9+", while 0 and negatives print as they are: 12 gives "9+" and
    // 5 gives "5".
    return (count > 9) ? "9+" : "" + count;
  }

  public static String decodeMessageHtml(String text) {
    String newString = "";
    if (text != null) {
      // Adds three replacements ahead of the shared chain. Doubled literal backslashes become the
      // entity &#92; first, so a doubled backslash followed by n is not taken as the backslash-n
      // sequence that the third step turns into z#z. The middle step changes a backslash before
      // &amp;#039; into &apos;.
      String sanitize1 = text.replaceAll("\\\\\\\\", "&#92;");
      String sanitize2 = sanitize1.replaceAll("\\\\&amp;#039;", "&apos;");
      String sanitize3 = sanitize2.replaceAll("\\\\n", "z#z");
      String replaceEqualTo = sanitize3.replaceAll("8jaGxf1", "=");
      String replaceHtmlSemiColon = replaceEqualTo.replaceAll("8jaGxf2", ";");

      String replaceBR = replaceHtmlSemiColon.replaceAll("<br />", "z#z");
      String replaceLT = replaceBR.replaceAll("&amp;lt;", "&lt;");
      String replaceGT = replaceLT.replaceAll("&amp;gt;", "&gt;");
      String removeBidirectionalCharacter = replaceGT.replaceAll("[\\u202C\\u202A]", "");
      String removeSymbol = removeBidirectionalCharacter.replaceAll("\\&amp;#039;", "&apos;");
      String removeQuoteSymbol = removeSymbol.replaceAll("\\&amp;quot;", "&quot;");

      // Decoded twice so that double-escaped entities are resolved too
      newString = "" + Html.fromHtml(removeQuoteSymbol);
      newString = "" + Html.fromHtml(newString);
    }

    return newString;
  }

  public static String addHttpPrefix(String url) {
    if (!TextUtils.isEmpty(url) && !"".equals("")) {
      if (!url.contains("http://") && !url.contains("https://")) {
        return "http://" + url;
      }
      return url;
    }
    return url;
  }

  public static void copyToClipboard(String text) {
    // From API 11 the content ClipboardManager is used, with the package name as the clip label;
    // older devices fall back to the text-only manager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ClipboardManager clipboardManager = (ClipboardManager) AppController.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clipData = ClipData.newPlainText(AppController.appContext.getPackageName(), text);
      clipboardManager.setPrimaryClip(clipData);
    } else {
      android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) AppController.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboardManager.setText(text);
    }
    // Every copy ends with a 50 ms vibration.
    Vibrator vibrator = (Vibrator) AppController.appContext.getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.vibrate(50);
  }

}
