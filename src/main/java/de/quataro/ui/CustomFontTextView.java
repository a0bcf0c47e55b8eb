/*
 * A TextView that can take its typeface from a font name given in layout XML, with the font looked
 * up through CustomFontFactory.getInstance. The one-argument constructor passes null, so views
 * built in code keep the default typeface.
 */
package de.quataro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import de.quataro.amedes.R;

public class CustomFontTextView extends TextView
{
	public CustomFontTextView(Context context)
	{
		super(context);
		assignTypeface(null);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		assignTypeface(attrs);
	}
	
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		assignTypeface(attrs);
	}
	
	protected void assignTypeface(AttributeSet attrs)
	{
		if (attrs != null)
		{
			// Index 0 is the first attribute of the custom_font_text_view styleable. The array is
			// recycled right after reading, so the string must be taken out first.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.custom_font_text_view, 0, 0);
			String typefaceString = typedArray.getString(0);
			typedArray.recycle();
			if (typefaceString != null
				&& !typefaceString.equals(""))
			{
				Typeface typeface = CustomFontFactory.getInstance(
						getContext()).
						getFont(typefaceString);
				
				// A null font from the factory leaves the inherited typeface in place.
				if (typeface != null)
				{
					setTypeface(typeface);
				}
			}
		}
	}
}
