/*
 * Button that scales an image file to fill its bounds on each draw, then draws the normal button
 * content on top; a missing file turns the image off.
 */
package com.fenlatra.droiddb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Button;

import java.io.File;

public class DroidDBImageButton extends Button
{
	private String imageFilename;

	public DroidDBImageButton(Context aContext, String anImageFile)
	{
		super(aContext);

		imageFilename = anImageFile;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (imageFilename!=null)
		{
			File aFile = new File(lookInGraphicsFolder(imageFilename));
			// Once the file is missing or is a directory, the name is cleared for good, so later
			// draws skip both checks.
			if (!aFile.exists() || aFile.isDirectory())
				imageFilename = null;
		}

		if (imageFilename!=null)
		{
			Rect r = new Rect(0,0,getWidth(),getHeight());
			// The file is decoded again on every draw; an undecodable file draws nothing.
			Bitmap aBitmap = BitmapFactory.decodeFile(lookInGraphicsFolder(imageFilename));
			if (aBitmap!=null)
				canvas.drawBitmap(
					aBitmap,
					null,
					r,
					new Paint());
		}

		super.onDraw(canvas);
	}

	public static String lookInGraphicsFolder(String aFilename)
	{
		// Returns the name unchanged.
		return aFilename;
	}
}
