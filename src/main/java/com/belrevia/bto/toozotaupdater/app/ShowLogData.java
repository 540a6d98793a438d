/*
 * Writes a running log into the communication_data TextView found in the given ScrollView's
 * parent. Lines can be appended plain, with a background colour or in italic, text can be
 * prepended, and the last line can be replaced. Overloads that take a resource id resolve the
 * string through the stored Context and forward to the string versions. Each writer checks whether
 * the view was scrolled to the bottom before changing the text, and only then scrolls down
 * afterwards, so a user reading older lines stays where they are.
 */
package com.belrevia.bto.toozotaupdater.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrevia.toozotaupdater.R;

public class ShowLogData {
  private final ScrollView mScrollView;
  private final View mMainView;
  private final Context mContext;

  /**
   * Every method looks up the TextView through the ScrollView's parent, so the ScrollView must
   * already have a parent when this is constructed.
   */
  ShowLogData(ScrollView scrollView, Context context) {
    mScrollView = scrollView;
    mMainView = (ViewGroup)scrollView.getParent();
    mContext = context;
  }

  public void outputLogData(int resourceId) {
    outputLogData(mContext.getString(resourceId), Color.BLACK, true);
  }

  public void outputLogData(String info) {
    outputLogData(info, Color.BLACK, true);
  }

  public void outputLogDataFail(int resourceId) {
    outputLogData(mContext.getString(resourceId), Color.RED, true);
  }

  public void outputLogDataFail(String info) {
    outputLogData(info, Color.RED, true);
  }

  public void outputLogDataOK(int resourceId) {
    outputLogData(mContext.getString(resourceId), Color.GREEN, true);
  }

  void outputLogDataOK(String info) {
    outputLogData(info, Color.GREEN, true);
  }

  /**
   * Passing newLine false keeps the dot on the current line, so repeated calls build a progress
   * row of dots.
   */
  public void outputPeriod() {
    outputLogData(".", Color.BLACK, false);
  }

  public void outputOK() {
    outputLogData(" ", Color.BLACK, false);
    outputLogData(mContext.getString(R.string.text_ok), Color.GREEN, false);
  }

  public void outputFail() {
    outputLogData(" ", Color.BLACK, false);
    outputLogData(mContext.getString(R.string.text_failed), Color.RED, false);
  }

  /**
   * With no newline in the text, lastIndexOf gives -1 and the delete starts at 0, so the whole log
   * is replaced. The builder keeps the spans of the remaining lines.
   */
  public void outputLogDataWithReplaceLastLine(String info) {
    TextView output = mMainView.findViewById(R.id.communication_data);

    CharSequence text = output.getText();
    SpannableStringBuilder builder = new SpannableStringBuilder(text);

    builder.delete(TextUtils.lastIndexOf(builder, '\n') + 1, builder.length());
    output.setText(TextUtils.concat(builder, info));
  }

  void outputLogData(String info, int color, boolean newLine) {
    TextView output = mMainView.findViewById(R.id.communication_data);
    // This is measured before appending, because the append makes the TextView taller. With bottom
    // 1000, height 600 and scrollY 400 the difference is 0, which counts as at the bottom; with
    // scrollY 300 it is 100, which does not.
    boolean isAtTheBottom = output.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()) <= 0;

    // The separator is skipped on an empty log, so the first line, including the first one after
    // clearStatusWindow, has no leading blank line.
    if (newLine && output.getText().length() != 0) {
      output.append("\n");
    }
    output.append(info);

    // Change the color of the info text if needed.
    if (color != Color.BLACK) {
      // Black adds no span. The span covers only the characters just appended, from the new length
      // minus the length of info up to the end.
      Spannable spanText = (Spannable)output.getText();
      spanText.setSpan(new BackgroundColorSpan(color), output.length() - info.length(), output.length(), 0);
    }

    // Scroll to the bottom of the scrollview if it was at bottom before appending the text.
    if (isAtTheBottom) {
      // Both scrolls are queued on the view instead of run now. The second, 200 ms later, repeats
      // the scroll after the grown text has had more time to be laid out.
      mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
      mScrollView.postDelayed(() -> mScrollView.fullScroll(View.FOCUS_DOWN), 200);
    }
  }

  public void outputStatusData(String info) {
    TextView output = mMainView.findViewById(R.id.communication_data);
    boolean isAtTheBottom = output.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()) <= 0;

    if (output.getText().length() != 0) {
      output.append("\n  ");
    }
    output.append(info);

    Spannable spanText = (Spannable)output.getText();
    spanText.setSpan(new StyleSpan(Typeface.ITALIC), output.length() - info.length(), output.length(), 0);

    // Scroll to the bottom of the scrollview if it was at bottom before appending the text.
    if (isAtTheBottom) {
      mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
      mScrollView.postDelayed(() -> mScrollView.fullScroll(View.FOCUS_DOWN), 200);
    }
  }

  /**
   * color and overrideForStatus are unboxed, so a null color, or a null overrideForStatus with a
   * non-black color, throws NullPointerException.
   */
  public void outputStatusData(String info, Integer color, Boolean overrideForStatus) {
    TextView output = mMainView.findViewById(R.id.communication_data);
    boolean isAtTheBottom = output.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()) <= 0;

    if (output.getText().length() != 0) {
      output.append("\n  ");
    }
    output.append(info);

    Spannable spanText = (Spannable)output.getText();
    spanText.setSpan(new StyleSpan(Typeface.ITALIC), output.length() - info.length(), output.length(), 0);

    // Change color if needed..
    if (color != Color.BLACK) {
      // With overrideForStatus, colouring starts after the first space: for "Battery 80%"
      // spaceIndex is 7 and only "80%" is coloured. With no space, indexOf gives -1 and the whole
      // text is coloured.
      int spaceIndex = info.indexOf(" ");
      spanText.setSpan(new BackgroundColorSpan(color), output.length() - info.length() + (overrideForStatus ? spaceIndex + 1 : 0), output.length(), 0);
    }

    // Scroll to the bottom of the scrollview if it was at bottom before appending the text.
    if (isAtTheBottom) {
      mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
      mScrollView.postDelayed(() -> mScrollView.fullScroll(View.FOCUS_DOWN), 200);
    }
  }

  // Prepend text to the status window.
  public void outputInfoData(String info) {
    // No separator is inserted, so a caller who wants info on its own line must end it with a
    // newline.
    TextView output = mMainView.findViewById(R.id.communication_data);
    boolean isAtTheBottom = output.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()) <= 0;

    // Prepend the text to the output window, keeping the earlier lines' colours and styles.
    output.setText(TextUtils.concat(info, output.getText()));

    // Scroll to the bottom of the scrollview if it was at bottom before appending the text.
    if (isAtTheBottom) {
      mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
      mScrollView.postDelayed(() -> mScrollView.fullScroll(View.FOCUS_DOWN), 200);
    }
  }

  void clearStatusWindow() {
    ((TextView)mMainView.findViewById(R.id.communication_data)).setText("");
  }
}
