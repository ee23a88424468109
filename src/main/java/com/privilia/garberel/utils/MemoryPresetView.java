/*
 * Draws one preset button: a left block about 4/3 as wide as it is tall, holding a background and
 * a scaled, centred icon; a right area with a background, the main text cut to fit, and an
 * optional right-aligned two-row column from country and kbps; and a rounded border in the theme's
 * colorPrimary while selected or pressed. Backgrounds, icon, text and icon margin come from the
 * MemoryPresetView layout attributes, and the text paints come from the PresetText style. Each
 * setter stores its value and calls invalidate(). setCountry and setKbps first recompute
 * hasSubText, which onDraw reads to decide whether to reserve and draw the subtext column.
 */
package com.privilia.garberel.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.privilia.garberel.R;

public class MemoryPresetView extends View {
	public final Drawable leftBackground;
	public final Drawable rightBackground;
	public final TextPaint textPaint;
	public final Rect textBounds = new Rect();
	public final GradientDrawable borderDrawable;
	public Drawable icon;
	public String text;
	public int iconMargin;
	public boolean selected = false;
	public boolean pressed = false;

	public String country = "";
	public String kbps = "";
	public final TextPaint subTextPaint;
	public final Rect subTextBounds = new Rect();
	public boolean hasSubText = false;

	public MemoryPresetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 4dp default, kept only if the layout gives no presetIconMargin.
		iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		TypedArray layoutAttributes = context.obtainStyledAttributes(attrs, R.styleable.MemoryPresetView);
		leftBackground = layoutAttributes.getDrawable(R.styleable.MemoryPresetView_presetBackgroundLeft);
		rightBackground = layoutAttributes.getDrawable(R.styleable.MemoryPresetView_presetBackgroundRight);
		this.icon = layoutAttributes.getDrawable(R.styleable.MemoryPresetView_presetIconSrc);
		this.text = layoutAttributes.getString(R.styleable.MemoryPresetView_presetText);
		this.iconMargin = layoutAttributes.getDimensionPixelSize(R.styleable.MemoryPresetView_presetIconMargin, this.iconMargin);
		layoutAttributes.recycle();


		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// The style lookup needs the attribute ids in ascending order.
		int[] textAttributesIds = new int[] {
				android.R.attr.textSize,
				android.R.attr.textStyle,
				android.R.attr.textColor
		};
		TypedArray textAttributes = context.obtainStyledAttributes(R.style.PresetText, textAttributesIds);
		// Indices follow textAttributesIds: 0 is size, 1 style, 2 colour; the fallback 16 is taken
		// as pixels, since getDimension returns pixels.
		float textSize = textAttributes.getDimension(0, 16);
		int textColor = textAttributes.getColor(2, Color.BLACK);
		int textStyle = textAttributes.getInt(1, Typeface.NORMAL);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, textStyle));

		subTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// Subtext is 70% of the main size, e.g. 20px main text gives 14px, always in normal
		// weight.
		subTextPaint.setTextSize(textSize * 0.7f);
		subTextPaint.setColor(textColor);
		subTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		textAttributes.recycle();

		borderDrawable = new GradientDrawable();
		borderDrawable.setShape(GradientDrawable.RECTANGLE);
		float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		borderDrawable.setCornerRadius(cornerRadius);

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
		// With resolveRefs true, data holds the resolved colour value of colorPrimary, used as the
		// 2dp border stroke.
		int strokeColor = typedValue.data;
		int strokeWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		borderDrawable.setStroke(strokeWidthPx, strokeColor);
	}

	public final void updateSubTextVisibility() {
		// Either field being non-empty shows the subtext; any change of either is redrawn.
		boolean show = !TextUtils.isEmpty(country) || !TextUtils.isEmpty(kbps);
		hasSubText = show;
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Integer division runs first, so a 100px height gives 33*4 = 132, not 133; onMeasure uses
		// the same formula.
		int iconSpaceWidth = this.getHeight() / 3 * 4;

		if (leftBackground != null) {
			leftBackground.setBounds(0, 0, iconSpaceWidth, this.getHeight());
			leftBackground.draw(canvas);
		}

		if (icon != null) {
			int iconNativeWidth = icon.getIntrinsicWidth();
			int iconNativeHeight = icon.getIntrinsicHeight();
			int availableWidth = iconSpaceWidth - 2 * iconMargin;
			int availableHeight = this.getHeight() - 2 * iconMargin;
			// The icon keeps its aspect ratio and fits the box inside the margins; e.g. height 90,
			// margin 4 gives a 112x82 box, and a 56x20 icon scales by min(2.0, 4.1) = 2.0 to
			// 112x40 at left 4, top (82-40)/2+4 = 25.
			float scale = Math.min((float) availableWidth / iconNativeWidth, (float) availableHeight / iconNativeHeight);
			int finalIconWidth = (int) (iconNativeWidth * scale);
			int finalIconHeight = (int) (iconNativeHeight * scale);
			int leftIcon = (availableWidth - finalIconWidth) / 2 + iconMargin;
			int topIcon = (availableHeight - finalIconHeight) / 2 + iconMargin;
			icon.setBounds(leftIcon, topIcon, leftIcon + finalIconWidth, topIcon + finalIconHeight);
			icon.draw(canvas);
		}

		int textAreaWidth = this.getWidth() - iconSpaceWidth;
		// The right background is drawn only when the view is wider than the icon block.
		if (textAreaWidth > 0) {
			if (rightBackground != null) {
				rightBackground.setBounds(iconSpaceWidth, 0, this.getWidth(), this.getHeight());
				rightBackground.draw(canvas);
			}
		}
		int currentTextStartX = iconSpaceWidth + iconMargin;

		float countryWidth = 0f;
		float kbpsWidth = 0f;
		float wideWidth = 0f;
		int subTextAreaWidth = 0;
		if (hasSubText) {
			if (!TextUtils.isEmpty(country)) {
				String trimmedCountry = country.trim();
				countryWidth = subTextPaint.measureText(trimmedCountry);
			}
			if (!TextUtils.isEmpty(kbps)) {
				String trimmedKbps = kbps.trim();
				kbpsWidth = subTextPaint.measureText(trimmedKbps);
			}
			wideWidth = Math.max(countryWidth, kbpsWidth);
			// The subtext column is as wide as the wider trimmed string plus a margin on each
			// side.
			subTextAreaWidth = (int) wideWidth + 2 * iconMargin;
		}

		if (this.text != null) {
			int availableSpaceForText;

			if (this.hasSubText) {
				// Text space runs from the text start to the subtext column, or to one margin from
				// the right edge when there is no subtext.
				availableSpaceForText = (this.getWidth() - currentTextStartX) - subTextAreaWidth;
			} else {
				availableSpaceForText = (this.getWidth() - currentTextStartX) - iconMargin;
			}

			// Clamped so ellipsize never gets a negative width on very narrow views.
			availableSpaceForText = Math.max(0, availableSpaceForText);

			// Text that does not fit is cut at the end with an ellipsis.
			String ellipTxt = TextUtils.ellipsize(this.text, textPaint, availableSpaceForText, TextUtils.TruncateAt.END).toString();
			textPaint.getTextBounds(ellipTxt, 0, ellipTxt.length(), textBounds);

			// exactCenterY is negative above the baseline, so subtracting it moves the baseline
			// down and centres the glyphs vertically.
			canvas.drawText(ellipTxt, currentTextStartX, this.getHeight() / 2f - textBounds.exactCenterY(), textPaint);
		}
		if (hasSubText) {
			// country and bitrate are drawn right-aligned in two rows
			int subTextX = (this.getWidth() - iconMargin) - (int) wideWidth;

			if (!TextUtils.isEmpty(country)) {
				String trimmedCountry = country.trim();
				subTextPaint.getTextBounds(trimmedCountry, 0, trimmedCountry.length(), subTextBounds);
				// Country is centred on the quarter height and kbps on the three-quarter height.
				float subTextY = this.getHeight() / 4f - subTextBounds.exactCenterY();
				canvas.drawText(trimmedCountry, subTextX, subTextY, subTextPaint);
			}

			if (!TextUtils.isEmpty(kbps)) {
				String trimmedKbps = kbps.trim();
				subTextPaint.getTextBounds(trimmedKbps, 0, trimmedKbps.length(), subTextBounds);
				float subTextY = this.getHeight() * 3 / 4f - subTextBounds.exactCenterY();
				canvas.drawText(trimmedKbps, subTextX, subTextY, subTextPaint);
			}
		}

		// The border is drawn last so it lies over the backgrounds and text.
		if (selected || pressed) {
			int w = this.getWidth();
			int h = this.getHeight();
			borderDrawable.setBounds(0, 0, w, h);
			borderDrawable.draw(canvas);
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Width is asked for as 4/3 of the height spec's size, then fitted to the width spec by
		// resolveSize.
		int desiredWidth = heightSize / 3 * 4;
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(heightSize, heightMeasureSpec));
	}

	public void setCountry(String country) {
		this.country = country;
		updateSubTextVisibility();
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		invalidate();
	}

	public void setIconMargin(int iconMargin) {
		this.iconMargin = iconMargin;
		invalidate();
	}

	public void setKbps(String kbps) {
		this.kbps = kbps;
		updateSubTextVisibility();
	}

	@Override
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
		invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}
}
