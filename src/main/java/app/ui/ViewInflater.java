package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.privilia.garberel.R;

import java.lang.reflect.Constructor;

import app.collection.SimpleMap;
import app.widget.ThemedButton;
import app.widget.ThemedCheckBox;
import app.widget.ThemedImageView;
import app.widget.ThemedRadioButton;
import app.widget.ThemedTextView;

/**
 * Creates views for layout tags. The create* methods return themed widget subclasses in place of
 * framework classes.
 */
public class ViewInflater {
    public static final int[] onClickAttr;
    public static final int[] accessibilityHeadingAttr;
    public static final int[] accessibilityPaneTitleAttr;
    public static final int[] screenReaderFocusableAttr;
    public static final String[] classPrefixes;
    public static final SimpleMap constructorCache;
    public static final Class[] constructorArgTypes;
    /**
     * createView passes this array as is, so callers fill both slots (Context, AttributeSet)
     * first. Calls on one instance must not overlap.
     */
    public final Object[] constructorArgs;

    public ViewInflater() {
        constructorArgs = new Object[2];
    }

    public ThemedTextView createTextView(Context context, AttributeSet attributeSet) {
        return new ThemedTextView(context, attributeSet);
    }

    public ThemedButton createButton(Context context, AttributeSet attributeSet) {
        return new ThemedButton(context, attributeSet, R.attr.buttonStyle);
    }

    public ThemedCheckBox createCheckBox(Context context, AttributeSet attributeSet) {
        return new ThemedCheckBox(context, attributeSet, R.attr.checkboxStyle);
    }

    public ThemedImageView createImageView(Context context, AttributeSet attributeSet) {
        return new ThemedImageView(context, attributeSet);
    }

    public ThemedRadioButton createRadioButton(Context context, AttributeSet attributeSet) {
        return new ThemedRadioButton(context, attributeSet);
    }

    public final View createView(Context context, String str, String str2) {
        // The cache is keyed by the bare name, not prefix plus name. The first class resolved for
        // a name is reused for that name whatever prefix is given later.
        Constructor declaredConstructor = (Constructor) constructorCache.get(str);
        try {
            if (declaredConstructor == null) {
                // Passing false defers static initialization until an instance is made. A missing
                // class or a non-View class throws and ends as null, which lets the caller try
                // another prefix.
                Class<? extends View> asSubclass = Class.forName(str2 != null ? str2 + str : str, false, context.getClassLoader()).asSubclass(View.class);
                // getConstructor finds only public constructors with exactly (Context,
                // AttributeSet).
                declaredConstructor = asSubclass.getConstructor(constructorArgTypes);
                constructorCache.put(str, declaredConstructor);
            }
            declaredConstructor.setAccessible(true);
            return (View) declaredConstructor.newInstance(constructorArgs);
        } catch (Exception e) {
            return null;
        }
    }

    static {
        // Single-attribute arrays for styled-attribute lookups.
        onClickAttr = new int[]{android.R.attr.onClick};
        accessibilityHeadingAttr = new int[]{android.R.attr.accessibilityHeading};
        accessibilityPaneTitleAttr = new int[]{android.R.attr.accessibilityPaneTitle};
        screenReaderFocusableAttr = new int[]{android.R.attr.screenReaderFocusable};
        // Packages for unqualified tags, joined as prefix + name, e.g. "android.widget." and
        // "TextView" give "android.widget.TextView".
        classPrefixes = new String[]{"android.widget.", "android.view.", "android.webkit."};
        constructorCache = new SimpleMap(0);
        // Signature of the two-argument View constructor used during inflation.
        constructorArgTypes = new Class[]{Context.class, AttributeSet.class};
    }
}
