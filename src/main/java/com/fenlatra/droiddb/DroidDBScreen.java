package com.fenlatra.droiddb;

import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * The size of the screen a window shows on, in pixels, and its density in dots per inch.
 */
public class DroidDBScreen
{
	private DisplayMetrics metrics = new DisplayMetrics();

	public DroidDBScreen(WindowManager windowManager, Window window)
	{
		windowManager.getDefaultDisplay().getMetrics(metrics);
	}

	public int getWidth()
	{
		return metrics.widthPixels;
	}

	public int getHeight()
	{
		return metrics.heightPixels;
	}

	public int getDensity()
	{
		return metrics.densityDpi;
	}
}
