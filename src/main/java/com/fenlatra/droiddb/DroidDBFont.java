/*
 * Decodes a 16-bit font code into Android text styling and sizes. The low byte is a point size (0
 * meaning dynamic), the bits 0x0300 pick the face, and 0x4000, 0x2000 and 0x1000 flag bold, italic
 * and underline. setFont applies face, style and size but does not underline the text; it returns
 * the underline flag so the caller can apply it with setUnderlinedText.
 */
package com.fenlatra.droiddb;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.widget.TextView;

public class DroidDBFont
{
	public final static short FONTCODE_POINTSIZE 			= 0xff;
	public final static short FONTCODE_OLD               	= (short) 0x8000;
	public final static short FONTCODE_NONE               	= (short) 0xffff;   
	public final static short FONTCODE_FONT                 = (short) 0x0300;
	public final static short FONTCODE_DYNAMICSIZE       	= (short) 0x0000;   
	public final static short FONTCODE_BOLD                 = (short) 0x4000;
	public final static short FONTCODE_ITALIC             	= (short) 0x2000;
	public final static short FONTCODE_UNDERLINE            = (short) 0x1000;
	public final static short FONTCODE_SERIF                = (short) 0x0100;
	public final static short FONTCODE_DEFAULTFONT          = FONTCODE_SERIF;
	public final static short FONTCODE_COURIERNEW           = (short) 0x0100;
	public final static short FONTCODE_TIMESNEWROMAN        = (short) 0x0300;
	public final static short FONTCODE_PROPORTIONAL         = (short) 0x0200;
	public final static short FONTCODE_ARIAL                = FONTCODE_PROPORTIONAL;

	public static boolean setFont(TextView textView, short font)
	{
		int style = Typeface.NORMAL;

        boolean underlined = false;
        
		if ((font & FONTCODE_BOLD) == FONTCODE_BOLD)
			style |= Typeface.BOLD;
		if ((font & FONTCODE_ITALIC) == FONTCODE_ITALIC)
			style |= Typeface.ITALIC;
        if ((font & FONTCODE_UNDERLINE) == FONTCODE_UNDERLINE)
            underlined=true;
		
		// The masked int is cast back to short to match the short case constants. 0x0100 (also
		// named FONTCODE_SERIF and FONTCODE_DEFAULTFONT) gives monospace, 0x0300 gives serif, and
		// 0x0200 or 0 gives sans serif.
		switch ((short) (font & FONTCODE_FONT))
		{
		case FONTCODE_COURIERNEW:
			textView.setTypeface(Typeface.MONOSPACE, style);
			break;
		case FONTCODE_TIMESNEWROMAN:
			textView.setTypeface(Typeface.SERIF, style);
			break;
		default:
			textView.setTypeface(Typeface.SANS_SERIF, style);
		}

		// Size is set in points scaled by 0.85; for example, code size 12 gives 10.2pt.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, (float)((font & FONTCODE_POINTSIZE) * 0.85) );
                        
        return underlined;
	}
	
	public static short pointSizeToPixels(short font, float density)
	{
		// Adding 36 before dividing by 72 rounds to the nearest pixel: size 12 at density 160
		// gives (1920 + 36) / 72 = 27.
		return((short)(((font & FONTCODE_POINTSIZE) * density + 36.0)/72));
	}

	public static short pointSize(short font)
	{
		return((short)(font & FONTCODE_POINTSIZE));
	}

	public static boolean isFixedWidth(short font)
	{
		// Only the 0x0200 bit decides, so faces 0x0200 and 0x0300 count as proportional, and
		// 0x0100 and 0 count as fixed width.
		if ((font & FONTCODE_PROPORTIONAL) == FONTCODE_PROPORTIONAL)
			return (false);
		return(true);
	}
	
	public static boolean isDynamic(short font)
	{
		return((font & FONTCODE_POINTSIZE) == FONTCODE_DYNAMICSIZE);
	}
	
	public static void setUnderlinedText(TextView t, String text)
	{
		SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        t.setText(content);
	}
}
