/*
 * A custom View that lets the user draw freehand strokes onto an offscreen bitmap and reports each
 * finished stroke to its owning DroidDBControlScribble. Touch events build a Path for the stroke
 * in progress. onDraw paints the background, the committed bitmap and that live path. On ACTION_UP
 * the path is drawn into the bitmap through the canvas field. The bitmap, canvas, path and isNull
 * fields are shared by every method, and setImageBitmap replaces bitmap and canvas together so
 * later strokes land in the displayed image. scalingFactor links the in-memory bitmap size to the
 * size handed out through getBitmap and changed().
 */
package com.fenlatra.droiddb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class DroidDBScribble extends View {
    	private DroidDBControlScribble scribbleControl;
		private int width;
		private	int height;
		private int colorBackground;
    	private boolean readOnly;
    	private Bitmap bitmap;
    	private Canvas canvas;
    	private Path path;
    	private Paint bitmapPaint;
    	private Paint paint;
    	private Paint resetButtonPaint;
    	/**
    	 * Unscaled edge length of the square reset button; the constructor multiplies it by the
    	 * form scaling factor to get resetButtonSize.
    	 */
    	private static final int RESET_BUTTON_SIZE = 15;
    	private int resetButtonSize;
    	/**
    	 * Minimum movement in pixels along either axis before ACTION_MOVE extends the stroke, so a
    	 * move of 3 pixels in both directions is ignored.
    	 */
    	private static final float TOUCH_TOLERANCE = 4;
    	boolean lineDrawingInProgress;
    	private float lastX;
    	private float lastY;
    	/**
    	 * Power of two by which the image handed out is smaller than the view bitmap in each
    	 * dimension; 1 means the bitmap is passed out unchanged.
    	 */
    	private int scalingFactor;
    	/**
    	 * True while there is no scribble, so getBitmap returns null; the reset button or a null
    	 * image sets it, and a finished stroke or a loaded image clears it.
    	 */
    	private boolean isNull;
    	
        public DroidDBScribble(DroidDBForm form, DroidDBControlScribble scribbleControl_in,
        		 int  width_in, int height_in, int  colorBackground_in) {
            super(form.getContext());

            // Save parameters
            scribbleControl = scribbleControl_in;
            // Sizes are in form-scaled pixels, e.g. width_in 200 with a form factor of 1.5 gives
            // 300.
            width = (int)(width_in * form.getScalingFactor());
            height = (int)(height_in * form.getScalingFactor());
            colorBackground = colorBackground_in;

			// Create empty scribble bitmap
            readOnly = true;   // start out read only
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Determine a scaling factor so that there is no more than 1 megapixel
            scalingFactor = 1;
            int vectorCount = width * height;
            // Example: 1200 x 1000 = 1,200,000 exceeds 1,048,576, so the count halves once to
            // 600,000 and scalingFactor becomes 2; that factor is later applied to both width and
            // height.
            while (vectorCount > 1048576) {
            	vectorCount = vectorCount / 2;
            	scalingFactor = scalingFactor * 2;
            }

            // Drawing through this canvas writes into bitmap, so it must be rebuilt whenever
            // bitmap is replaced.
            canvas = new Canvas(bitmap);
            path = new Path();
            
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2);

            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            
            resetButtonSize = (int)(RESET_BUTTON_SIZE * form.getScalingFactor());
            resetButtonPaint = new Paint();
            resetButtonPaint.setAntiAlias(true);
            resetButtonPaint.setDither(true);
            resetButtonPaint.setStrokeWidth(2);
            
            lineDrawingInProgress = false;
            lastX = 0;
            lastY = 0;
            isNull = true;
        }
      
        @Override 
        protected void onDraw(Canvas canvas) {
        	// Background
        	canvas.drawColor(colorBackground);
        	// Scribble
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, paint);
            // Reset button
            if (!readOnly) {
            	resetButtonPaint.setColor(Color.LTGRAY);
            	resetButtonPaint.setStyle(Paint.Style.FILL);
            	canvas.drawRect(0, 0, resetButtonSize, resetButtonSize, resetButtonPaint);
            	resetButtonPaint.setColor(Color.BLACK);
            	resetButtonPaint.setStyle(Paint.Style.STROKE);
            	canvas.drawLine (2, 2, resetButtonSize - 4, resetButtonSize - 4,
            			resetButtonPaint);
            	canvas.drawLine (resetButtonSize - 4, 2, 2, resetButtonSize - 4,
            			resetButtonPaint);
            }
        }
      
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	int x = (int)event.getX();
            int y = (int)event.getY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: 
            	// A press strictly inside the reset square clears the drawing and reports null
            	// instead of starting a stroke; presses exactly on 0 or resetButtonSize fall
            	// through to drawing.
            	if (!readOnly && x > 0 && x < resetButtonSize && y > 0 && y < resetButtonSize) {
            		clear();     // reset scribble
            		isNull = true;
            		scribbleControl.changed(null);
            	} else if (!readOnly) {
            		// Each press starts a fresh path; read-only views skip this branch, leaving
            		// lineDrawingInProgress false so the following move and up events do nothing.
            		path.reset();
                	path.moveTo(x, y);
                	lastX = x;
                	lastY = y;
                	invalidate();
                	lineDrawingInProgress = true;
            	}
                break;
            case MotionEvent.ACTION_MOVE:
            	if (lineDrawingInProgress) {
            		// Filter small movements to avoid drawing too many vectors
            		if ((Math.abs(x - lastX) >= TOUCH_TOLERANCE) ||
            				(Math.abs(y - lastY) >= TOUCH_TOLERANCE)) {
            			// Smooths the stroke with a curve whose control point is the previous
            			// sample and whose end is the midpoint; from (10,10) to (20,14) it ends at
            			// (15,12).
            			path.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
            			lastX = x;
            			lastY = y;
            			invalidate();
            		}
            	}
                break;
            case MotionEvent.ACTION_UP:
            	if (lineDrawingInProgress) {
            		// Extends the curve to the last accepted sample, since quadTo only reached the
            		// midpoint before it.
            		path.lineTo(lastX, lastY);
            		// Draw path onto bitmap, so that the scribble is not lost when view changes
            		canvas.drawPath(path, paint);
            		// The path is emptied once committed so onDraw does not paint the stroke a
            		// second time over the bitmap.
            		path.reset();
                	invalidate();
                	lineDrawingInProgress = false;
                	// Notify control that changes were made to the scribble
                	if (scalingFactor == 1)  	// not too big for DB
                		scribbleControl.changed(bitmap);
                	else  													// too big for DB -> need to resize
                		scribbleControl.changed(
                				Bitmap.createScaledBitmap(bitmap, 
                						bitmap.getWidth() / scalingFactor, 
                						bitmap.getHeight() / scalingFactor, true));
                	isNull = false;
            	}
                break;
            }
            // Returning true for every event, including ACTION_DOWN, keeps Android delivering the
            // rest of the gesture to this view.
            return true;
        }
        
        public void setReadOnly(boolean readOnly_in) {
        	readOnly = readOnly_in;
        	// Changing the mode erases the drawing but leaves isNull alone, so call this before
        	// setImageBitmap or the loaded image is wiped.
        	clear();
        }

        /**
         * A null image clears the view; otherwise the image is enlarged by scalingFactor, undoing
         * the reduction in getBitmap, and replaces bitmap, so the bitmap size follows the input
         * rather than the view size.
         */
        public void setImageBitmap(Bitmap bitmap_in) {
        	if (bitmap_in == null) {
        		clear();
        		isNull = true;
        	} else {
        		// If needed, scale bitmap up to size in memory
            	if (scalingFactor == 1)  	// database not too big for memory
            		bitmap = bitmap_in.copy(Bitmap.Config.ARGB_8888, true);
            	else  													// database too big for memory
            		bitmap = Bitmap.createScaledBitmap(bitmap_in, 
            				bitmap_in.getWidth() * scalingFactor, 
            				bitmap_in.getHeight() * scalingFactor, true);
            	// The canvas must follow the new bitmap or finished strokes would be drawn into
            	// the discarded one.
            	canvas = new Canvas(bitmap);
            	invalidate();
        		isNull = false;
        	}
        }
        
        public void clear() {
        	// Erasing fills with the background colour; isNull is left for the caller to set.
        	bitmap.eraseColor(colorBackground);
        	path.reset();
        	invalidate();
        }
        
        /**
         * Returns null for an empty scribble, the live bitmap itself when scalingFactor is 1 (so
         * later strokes change it), or a new copy shrunk in each dimension, e.g. 1200 x 1000
         * becomes 600 x 500 with factor 2.
         */
        public Bitmap getBitmap() {
        	if (isNull) {
        		return null;
        	} else if (scalingFactor == 1) {  	// not too big for DB
        		return bitmap;
        	} else {  													// too big for DB -> need to resize
        		// If needed, scale bitmap down to size in the database
        		return Bitmap.createScaledBitmap(
        				bitmap, 
        				bitmap.getWidth() / scalingFactor, 
        				bitmap.getHeight() / scalingFactor, true);
        	}
        }
}
