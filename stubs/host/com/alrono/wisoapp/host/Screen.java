/*
 * Reads what the app shows: the fragment on top of main_container and the text of the visible
 * views inside it, as a person would see them.
 */
package com.alrono.wisoapp.host;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrono.cn.wiso.R;

import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private Screen() {
    }

    public static Fragment top(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    public static String topName(Activity activity) {
        Fragment top = top(activity);
        return top == null ? "(none)" : top.getClass().getSimpleName();
    }

    /** The texts of the visible text views and buttons under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static String describe(Activity activity) {
        Fragment top = top(activity);
        StringBuilder out = new StringBuilder("Screen: ").append(topName(activity)).append('\n');
        for (String text : texts(top == null ? activity.getWindow().getDecorView() : top.getView())) {
            out.append("  ").append(text).append('\n');
        }
        return out.toString();
    }
}
