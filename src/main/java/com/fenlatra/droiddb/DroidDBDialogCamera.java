package com.fenlatra.droiddb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

/**
 * Defines a photo shooting dialog where the user can take a photo and this photo 
 * will be inserted into the currently selected record.
 */
public class DroidDBDialogCamera extends Dialog implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback {
	private DroidDBForm form;
	private int controlIndex;
	private Camera camera;
	private boolean previewRunning;
	private boolean wasPortraitOriginally;
	
	/**
	 * Displays a dialog where the user can shoot a photo from the camera on phone.  This photo will then be 
	 * inserted into control, controlIndex, on the DroidDBForm form.
	 * 
	 * @param form Form from which dialog is instantiated.
	 * @param controlIndex The index of control that will be populated with photograph taken.
	 */
	public DroidDBDialogCamera(DroidDBForm form, int controlIndex, DialogInterface.OnClickListener handler) {
		super(form.getActivity());
		this.controlIndex = controlIndex;
		this.form = form;

		// Switch to landscape if the form is portrait
		wasPortraitOriginally = false;
		// A square screen counts as portrait. Portrait is restored in surfaceDestroyed only when
		// this flag is set.
		if (form.getScreenHeightInFile() >= form.getScreenWidthInFile()) {
			form.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			wasPortraitOriginally = true;
		}
		
		// Create surfaceview holding camera preview and clickable so a photo can be taken, placed inside a linear layout
		SurfaceView surfaceView = new SurfaceView(form.getContext());
		surfaceView.setOnClickListener(this);    
		LinearLayout linearLayout = new LinearLayout(form.getContext());  
		linearLayout.addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		// Show photo full screen without a title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		previewRunning = false;
		
		addContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  // deprecated setting to display photo
		setTitle(form.getTitleBarText());
		show();
	}
	
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	    // The camera is null if this runs before surfaceCreated has opened it.
	    if (camera != null) {
	    	// Stop old preview
	    	if (previewRunning) {
	    		camera.stopPreview();
	    	}
	    	
	    	// Use JPEG pictures if supported, and set picture and preview sizes to the size of the surface
	    	Camera.Parameters cameraParameters = camera.getParameters();
	    	List<Integer> pictureFormats = cameraParameters.getSupportedPictureFormats();
	    	// JPEG is chosen only if the camera lists it; otherwise the camera's current format
	    	// stays.
	    	for (int index = 0; index < pictureFormats.size(); ++index) {
	    		int pictureFormat = pictureFormats.get(index);
	    		if (pictureFormat == ImageFormat.JPEG) {
	    			cameraParameters.setPictureFormat(ImageFormat.JPEG);
	    			break;
	    		}
	    	}
	    	// The surface size is used for both preview and picture. If the camera rejects these
	    	// parameters, the exception is swallowed and the earlier parameters stay in effect.
	    	cameraParameters.setPreviewSize(width, height);
	    	cameraParameters.setPictureSize(width, height);
	    	try {
	    		camera.setParameters(cameraParameters);
	    	} catch (Throwable th) {}
	    	
	    	// Start new preview
	    	try {
	    		camera.setPreviewDisplay(surfaceHolder);
	    	} catch (IOException ie) {
	    		ie.printStackTrace();
	    	}
	    	camera.startPreview();
	    	previewRunning = true;
    	}
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    	// The camera is opened here and released in surfaceDestroyed. The preview starts in
    	// surfaceChanged.
    	camera = Camera.open();
	}

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    	camera.stopPreview();
    	previewRunning = false;
    	camera.release();
    	
    	if (wasPortraitOriginally) {
			form.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}
    }

    /**
     * If data is null, the dialog stays open so the user can tap again.
     */
    public void onPictureTaken(byte[] data, Camera pictureCamera) {
    	if (data != null) {
            DroidDBControlImage imageControl = (DroidDBControlImage) form.getControl(controlIndex);
        	imageControl.display(data);
        	// takePicture stops the preview, so it is restarted here before the dialog closes.
        	camera.startPreview();
        	dismiss();
        } else {
        	camera.startPreview();
        	previewRunning = true;
        }
    }

    public void onClick(View v) {
    	// Passing this as the third callback delivers the compressed picture to onPictureTaken.
    	if (previewRunning) {
    		previewRunning = false;
    		camera.takePicture(null, null, this);
    	}
    }
}
