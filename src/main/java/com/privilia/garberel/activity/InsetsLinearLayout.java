/*
 * A LinearLayout that hands every window-insets dispatch to an InsetsListener, set up in its
 * constructor, so inflating it from XML is enough.
 */
package com.privilia.garberel.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import compat.InsetsListener;
import androidx.core.view.ViewCompat;

public class InsetsLinearLayout extends LinearLayout {
    public static final int INSETS_MODE = 0;

    public InsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setOnApplyWindowInsetsListener( this, new InsetsListener() );
    }
}
