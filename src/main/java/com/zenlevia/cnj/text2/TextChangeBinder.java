package com.zenlevia.cnj.text2;

import a.b.b_2;
import a.b.i.a_2;

import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;

public class TextChangeBinder {
  /**
   * Every text change pushes the whole current text into a new subject, so each emission is the
   * full string, not a delta.
   */
  public static b_2<String> watchText(AppCompatEditText editText) {
    final a_2<String> subject = a_2.d();
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires once per edit, including programmatic setText calls.
        subject.a_(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    return subject;
  }
}
