// Stand-in for the autofittextview library's AutofitHelper: shrinks a TextView's text size until the text fits its width.
package me.grantland.widget;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AutofitHelper {
    private final TextView textView;
    private final float maxTextSize;
    private final float minTextSize;

    private AutofitHelper(TextView view) {
        textView = view;
        maxTextSize = view.getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                view.getResources().getDisplayMetrics());
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                refit();
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l != or - ol) {
                    refit();
                }
            }
        });
        refit();
    }

    public static AutofitHelper create(TextView view) {
        return new AutofitHelper(view);
    }

    private void refit() {
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (width <= 0) {
            return;
        }
        String text = textView.getText().toString();
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // This measures the text as one line and shrinks it 1px at a time, whereas the library
        // searches sizes by halving and fits to maxLines.
        while (size > minTextSize && paint.measureText(text) > width) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
