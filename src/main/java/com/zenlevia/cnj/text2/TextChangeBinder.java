/*
 * Turns edits of an EditText into an RxJava stream: each text change pushes the field's full
 * current text into a PublishSubject, which is returned as an Observable.
 */
package com.zenlevia.cnj.text2;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;

public class TextChangeBinder {
  public static Observable<String> watchText(AppCompatEditText editText) {
    // A PublishSubject replays nothing, so subscribers see only changes made after they subscribe,
    // and the stream never completes.
    final PublishSubject<String> subject = PublishSubject.create();
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        subject.onNext(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    return subject;
  }
}
