/*
 * Creates AppCompat versions of basic widgets, and for other tag names builds views by reflection
 * through a static constructor cache. createView loads the named class, with an optional package
 * prefix, through the context's class loader without initializing it. It requires the class to be
 * a View and looks up its public (Context, AttributeSet) constructor, which it caches under the
 * bare name. Any failure yields null. The static arrays hold single framework attributes and three
 * framework package names usable as prefixes.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.SimpleArrayMap;

import com.privilia.garberel.R;

import java.lang.reflect.Constructor;

public class ViewInflater {
    public static final int[] onClickAttr;
    public static final int[] accessibilityHeadingAttr;
    public static final int[] accessibilityPaneTitleAttr;
    public static final int[] screenReaderFocusableAttr;
    public static final String[] classPrefixes;
    public static final SimpleArrayMap constructorCache;
    public static final Class[] constructorArgTypes;
    /**
     * createView passes this two-slot array to the constructor unchanged and never fills it
     * itself. Whatever it holds at the call becomes the Context and AttributeSet arguments.
     */
    public final Object[] constructorArgs;

    public ViewInflater() {
        constructorArgs = new Object[2];
    }

    public AppCompatTextView createTextView(Context context, AttributeSet attributeSet) {
        return new AppCompatTextView(context, attributeSet);
    }

    public AppCompatButton createButton(Context context, AttributeSet attributeSet) {
        // Button and checkbox pass their theme style attribute; the text, image and radio views
        // use the two-argument constructor.
        return new AppCompatButton(context, attributeSet, R.attr.buttonStyle);
    }

    public AppCompatCheckBox createCheckBox(Context context, AttributeSet attributeSet) {
        return new AppCompatCheckBox(context, attributeSet, R.attr.checkboxStyle);
    }

    public AppCompatImageView createImageView(Context context, AttributeSet attributeSet) {
        return new AppCompatImageView(context, attributeSet);
    }

    public AppCompatRadioButton createRadioButton(Context context, AttributeSet attributeSet) {
        return new AppCompatRadioButton(context, attributeSet);
    }

    public final View createView(Context context, String name, String prefix) {
        // The cache is keyed by the bare name and shared by all instances. For example, "Button"
        // first loaded with "android.widget." is reused later even when another prefix is given.
        Constructor declaredConstructor = (Constructor) constructorCache.get(name);
        try {
            if (declaredConstructor == null) {
                Class<? extends View> asSubclass = Class.forName(prefix != null ? prefix + name : name, false, context.getClassLoader()).asSubclass(View.class);
                declaredConstructor = asSubclass.getConstructor(constructorArgTypes);
                constructorCache.put(name, declaredConstructor);
            }
            declaredConstructor.setAccessible(true);
            return (View) declaredConstructor.newInstance(constructorArgs);
        } catch (Exception e) {
            // A missing class, a non-View class, a missing constructor or a failed instantiation
            // all return null, and nothing is cached for them.
            return null;
        }
    }

    static {
        onClickAttr = new int[]{android.R.attr.onClick};
        accessibilityHeadingAttr = new int[]{android.R.attr.accessibilityHeading};
        accessibilityPaneTitleAttr = new int[]{android.R.attr.accessibilityPaneTitle};
        screenReaderFocusableAttr = new int[]{android.R.attr.screenReaderFocusable};
        classPrefixes = new String[]{"android.widget.", "android.view.", "android.webkit."};
        constructorCache = new SimpleArrayMap(0);
        constructorArgTypes = new Class[]{Context.class, AttributeSet.class};
    }
}
