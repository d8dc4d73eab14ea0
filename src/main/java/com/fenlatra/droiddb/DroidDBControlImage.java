package com.fenlatra.droiddb;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Image control. Non-static images are bound to a variable, a string column holding a file path,
 * or a binary column holding an OLE object. Exactly one of imageFilename and oleObject is
 * non-null, or both are null for no image.
 */
public class DroidDBControlImage extends DroidDBControl implements View.OnClickListener, View.OnLongClickListener
// Image Control.
{
	/**
	 * XOR with 0xffffff inverts the RGB bits and keeps alpha. For example, 0xFFFFFFFF (white)
	 * becomes 0xFF000000 (black).
	 */
	public final static int COLOR_COMPLIMENT = 0xffffff;
	/**
	 * As a short this is -1. A control with this id shows a fixed picture, ignores clicks and
	 * never triggers recalc.
	 */
	public final static short STATIC_IMAGE = (short) 0xffff;
	private final static short VARIABLE_HOLDING_USER_SPECIFIED_FILE_PATHNAME = 10;

	private ImageView image;
	private String imageFilename; // if null, use oleObject
	private byte[] oleObject;
	private Bitmap emptyBitmap;
	private File imageFilenameBeingTakenOrSelectedByIntent;
	private DroidDBImageSelectionType selectionType;

	public DroidDBControlImage(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
	{
		super(form, dis, controlType, controlIndex);

		// These three bytes are read only to keep the stream aligned before the filename.
		dis.readByte(); // Default: byte (1 byte long)
		dis.readByte(); // Default hour or minute: byte (1 byte long)
		dis.readByte(); // Default second: byte (1 byte long)

		this.imageFilename = dis.readLongString();

		// Backslashes become slashes so that File splits Windows paths too. For example,
		// "C:\pics\logo.png" gives "logo.png", resolved inside the application folder.
		if (this.getId() == STATIC_IMAGE)
		{
			// Since the image filename could have been stored on a Win desktop, or somewhere besides just the application folder,
			// always use the filename itself (rather than the path) and look for it in the application folder.
			this.imageFilename = this.imageFilename.replace('\\', '/');
			File file = new File(this.imageFilename);
			this.imageFilename = file.getName();
			this.imageFilename = new File(this.getForm().getApplicationFolder(), this.imageFilename).getAbsolutePath();
		}
		else
		{
			this.imageFilename = null;
		}

		this.oleObject = null;
		this.image = new ImageView(form.getContext());

		if (this.getId() == STATIC_IMAGE)
		{
			this.setView(this.image, false);
		}
		else
		{
			this.setView(this.image, true);
		}
		if (this.getId() != STATIC_IMAGE)
		{
			this.image.setOnClickListener(this);
		}

		if (this.getId() == STATIC_IMAGE)
		{
			this.setChangeTriggersRecalc(false);
		}
		else
		{
			// Read-only images never trigger recalc. Variables are looked up by id and columns by
			// name.
			if (!this.getReadOnly())
			{
				if (this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
				{
					this.setChangeTriggersRecalc(form.getVariableChangeTriggersRecalc(this.getId()));
				}
				else
				{
					this.setChangeTriggersRecalc(form.getTableDefinition().getChangeTriggersRecalc(this.getColumnName()));
				}
			}
			else
			{
				this.setChangeTriggersRecalc(false);
			}
		}

		// Read-only images get a blank bitmap the size of the control, filled with the complement of the form background:
		if (this.getId() != STATIC_IMAGE && this.getReadOnly())
		{
			// Only non-static read-only images get this bitmap; all others keep null, so showing
			// emptyBitmap clears the view. The loop makes one setPixel call per pixel, for example
			// 200 x 150 = 30000 calls.
			this.emptyBitmap = Bitmap.createBitmap(this.getCx(), this.getCy(), Bitmap.Config.RGB_565);
			for (int x = 0; x < this.getCx(); x++)
			{
				for (int y = 0; y < this.getCy(); y++)
				{
					this.emptyBitmap.setPixel(x, y, form.getColorBackground() ^ COLOR_COMPLIMENT);
				}
			}
		}
		else
		{
			this.emptyBitmap = null;
		}
		this.imageFilenameBeingTakenOrSelectedByIntent = null;
		this.selectionType = DroidDBImageSelectionType.OFF;
		if (this.getId() == STATIC_IMAGE)
		{
			this.image.setImageBitmap(BitmapFactory.decodeFile(DroidDBImageButton.lookInGraphicsFolder(this.imageFilename)));
		}
	}

	/**
	 * Resolves a content URI to a file path through the DATA column. Null in gives null out.
	 */
	public String getGalleryImagePath(Uri uri)
	{
		String filePath = null;
		if (uri != null)
		{
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = this.getForm().getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();
		}
		return filePath;
	}

	public synchronized void displayPictureBeingTakenOrSelectedByIntent(Intent data)
	{
		DroidDBImageSelectionType selectionType;
		Bitmap bitmap;

		// Take a local copy of the selection type and reset the field right away.
		selectionType = this.selectionType;
		this.selectionType = DroidDBImageSelectionType.OFF;

		if (this.getId() != STATIC_IMAGE)
		{
			bitmap = null;
			if (selectionType == DroidDBImageSelectionType.GALLERY)
			{
				if (this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE || this.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
				{
					// Gallery images can only be stored as OLE objects.
					return;
				}
				else if (data == null)
				{
					return;
				}
				else
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = getGalleryImagePath(selectedImageUri);
					// For gallery picks the picked file replaces the timestamped file prepared in
					// onLongClick.
					this.imageFilenameBeingTakenOrSelectedByIntent = new File(selectedImagePath);
				}
			}

			// If the file doesn't exist, clear the filename and leave the control unchanged:
			if (!this.imageFilenameBeingTakenOrSelectedByIntent.exists())
			{
				this.imageFilenameBeingTakenOrSelectedByIntent = null;
			}
			else
			{
				// save to database and display it

				if (this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
				{
					// If there's an existing image, delete:
					if (this.imageFilename != null)
					{
						new File(this.imageFilename).delete();
					}
					this.imageFilename = this.imageFilenameBeingTakenOrSelectedByIntent.getAbsolutePath();
					this.oleObject = null;
				}
				else if (this.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
				{
					// If there's an existing image, delete:
					if (this.imageFilename != null)
					{
						new File(this.imageFilename).delete();
					}
					this.imageFilename = this.imageFilenameBeingTakenOrSelectedByIntent.getAbsolutePath();
					this.oleObject = null;
				}
				else
				{
					// Can't store filename, must convert to OLE object:
					this.imageFilename = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 8 decodes at 1/8 width and height. For example, 3264 x 2448
					// becomes 408 x 306, which is 1/64 of the pixels.
					options.inSampleSize = 8;
					bitmap = BitmapFactory.decodeFile(this.imageFilenameBeingTakenOrSelectedByIntent.getAbsolutePath(), options);
					this.oleObject = DroidDBImage.bitmapToOleObject(false, bitmap);
					// A camera picture has been stored in the record, so its file is no longer needed:
					if (selectionType != DroidDBImageSelectionType.GALLERY)
					{
						this.imageFilenameBeingTakenOrSelectedByIntent.delete();
					}
				}
				this.imageFilenameBeingTakenOrSelectedByIntent = null;

				// If the record cannot be marked for writing, the new image is dropped and the
				// control shows nothing.
				if (this.getForm().getTable().setNeedsToBeWritten())
				{
					// Record is marked to be written; recalculate if this control triggers it.
					if (this.getChangeTriggersRecalc())
					{
						this.getForm().doAutoRecalc();
					}
				}
				else
				{
					this.imageFilename = null;
					this.oleObject = null;
				}

				if (this.imageFilename == null && this.oleObject == null)
				{
					this.setValueWhenMacroIsRunning(null);
				}
				else if (this.imageFilename != null)
				{
					this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.imageFilename));
				}
				else
				{
					this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.oleObject));
				}

				if (this.getForm().getCurrentlyRunningMacro() == null)
				{
					if (this.imageFilename == null && this.oleObject == null)
					{
						this.image.setImageBitmap(null);
					}
					else if (this.imageFilename != null)
					{
						// Clearing first lets the old bitmap go before the new one is decoded.
						this.image.setImageBitmap(null);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 8;
						this.image.setImageBitmap(BitmapFactory.decodeFile(this.imageFilename, options));
					}
					else
					{
						this.image.setImageBitmap(bitmap);
					}
					try
					{
						// The record is saved at once. If saving throws, it stays marked for
						// writing so it is saved later.
						this.getForm().getTable().save(true, true);
					}
					catch (DroidDBExceptionConversionError e)
					{
						this.getForm().getTable().setNeedsToBeWritten();
					}
					catch (DroidDBExceptionNotImplemented e)
					{
						this.getForm().getTable().setNeedsToBeWritten();
					}
				}
			}
		}
	}

	private File findUserSpecifiedFilenameForImage()
	// Description:
	//	Hook for a user-specified image filename; currently always returns null.
	{
		return null;
	}

	/**
	 * Stores a JPEG from the caller in the application folder as
	 * "<device>_yyyy.MM.dd_HHmm.ss.jpg". The format ends in "." so that appending "jpg" forms the
	 * extension. Two calls in the same second use the same name.
	 */
	public synchronized void display(byte[] jpeg)
	{
		File file;

		if (this.getId() != STATIC_IMAGE)
		{
			// First, write it to disk but only if user did not specify another filename:
			file = this.findUserSpecifiedFilenameForImage();
			if (file == null)
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd_HHmm.ss.");
				if (this.getForm().getDeviceName() != null && this.getForm().getDeviceName().length() != 0)
				{
					file = new File(this.getForm().getApplicationFolder(), this.getForm().getDeviceName() + "_" + formatter.format(new Date()) + "jpg");
				}
				else
				{
					file = new File(this.getForm().getApplicationFolder(), formatter.format(new Date()) + "jpg");
				}
			}

			// Write out the file.  A JPEG going to a filename field or variable
			// is written as-is; otherwise it is decoded and re-compressed:
			boolean justSaveJpegToFile = false;
			Bitmap bitmap;
			bitmap = null;
			// FF D8 starts every JPEG stream. Raw bytes are written unchanged only when a path is
			// stored. Binary columns always decode, because the OLE conversion needs a bitmap.
			if ((this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE || this.getDatatypeOfData() == DroidDBEnumDatatype.STRING) && jpeg.length >= 2 && jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8)
			{
				justSaveJpegToFile = true;
			}
			else
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 8;
				bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
			}

			BufferedOutputStream out = null;
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(file));
				if (justSaveJpegToFile)
				{
					out.write(jpeg);
				}
				else
				{
					// This re-encodes the 1/8-size bitmap at top quality, so the file is smaller
					// than the input.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				// We have no way of reporting this exception ...
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException ignored)
					{
					}
				}
				return;
			}

			if (this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
			{
				// If there's an existing image, delete:
				if (this.imageFilename != null)
				{
					new File(this.imageFilename).delete();
				}
				this.imageFilename = file.getAbsolutePath();
				this.oleObject = null;
			}
			else if (this.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
			{
				// If there's an existing image, delete:
				if (this.imageFilename != null)
				{
					new File(this.imageFilename).delete();
				}
				this.imageFilename = file.getAbsolutePath();
				this.oleObject = null;
			}
			else
			{
				// Can't store filename, must convert to OLE object:
				this.imageFilename = null;
				// The picture is rotated only when the activity is locked to portrait. The
				// temporary file is deleted because the image now lives in the record.
				boolean shouldRotate = this.getForm().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				this.oleObject = DroidDBImage.bitmapToOleObject(shouldRotate, bitmap);
				file.delete();
			}

			if (this.getForm().getTable().setNeedsToBeWritten())
			{
				// Record is marked to be written; recalculate if this control triggers it.
				if (this.getChangeTriggersRecalc())
				{
					this.getForm().doAutoRecalc();
				}
			}
			else
			{
				this.imageFilename = null;
				this.oleObject = null;
			}

			if (this.imageFilename == null && this.oleObject == null)
			{
				this.setValueWhenMacroIsRunning(null);
			}
			else if (this.imageFilename != null)
			{
				this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.imageFilename));
			}
			else
			{
				this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.oleObject));
			}
			if (this.getForm().getCurrentlyRunningMacro() == null)
			{
				if (this.imageFilename == null && this.oleObject == null)
				{
					this.image.setImageBitmap(null);
				}
				else if (this.imageFilename != null)
				{
					this.image.setImageBitmap(null);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					this.image.setImageBitmap(BitmapFactory.decodeFile(this.imageFilename, options));
				}
				else
				{
					this.image.setImageBitmap(DroidDBImage.oleObjectToBitmap(this.oleObject));
				}
			}
		}
	}

	@Override
	public synchronized boolean display() throws DroidDBExceptionNotImplemented
	{
		super.display();

		if (this.getId() != STATIC_IMAGE)
		{
			// Read-only images are enabled while no macro is running:
			if (this.getForm().getCurrentlyRunningMacro() == null && this.getReadOnly())
			{
				this.image.setEnabled(true);
			}

			if (this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
			{
				// Reloads from the source on each call. An empty stored path counts as no value.
				this.imageFilename = DroidDBVariable.getString(this.getForm(), this.getId());
				this.oleObject = null;
			}
			else if (this.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
			{
				this.imageFilename = this.getForm().getTable().getString(this.getColumnPositionWhenReading());
				this.oleObject = null;
			}
			else
			{
				this.imageFilename = null;
				this.oleObject = this.getForm().getTable().getBinary(this.getColumnPositionWhenReading());
			}

			if (this.imageFilename == null && this.oleObject == null)
			{
				this.setValueWhenMacroIsRunning(null);
			}
			else if (this.imageFilename != null)
			{
				if (this.imageFilename.length() == 0)
				{
					this.setValueWhenMacroIsRunning(null);
				}
				else
				{
					// Since the image filename could have been stored on a Win desktop (or on OSx or Linux),
					// always use the filename itself (rather than the path) and look for it in the application folder.
					this.imageFilename = this.imageFilename.replace('\\', '/');
					File file = new File(this.imageFilename);
					this.imageFilename = file.getName();
					this.imageFilename = new File(this.getForm().getApplicationFolder(), this.imageFilename).getAbsolutePath();
					this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.imageFilename));
				}
			}
			else
			{
				this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.oleObject));
			}

			if (this.getForm().getCurrentlyRunningMacro() == null)
			{
				if (this.imageFilename == null && this.oleObject == null)
				{
					// The empty bitmap is shown first, and writable controls then get the camera
					// icon to invite a capture.
					this.image.setImageBitmap(this.emptyBitmap);
					if (this.getReadOnly() == false)
					{
						this.image.setImageBitmap(BitmapFactory.decodeResource(this.getForm().getContext().getResources(), R.drawable.camera));
					}
				}
				else if (this.imageFilename != null)
				{
					this.image.setImageBitmap(this.emptyBitmap);
					if (this.imageFilename.length() == 0)
					{
						if (this.getReadOnly() == false)
						{
							this.image.setImageBitmap(BitmapFactory.decodeResource(this.getForm().getContext().getResources(), R.drawable.camera));
						}
					}
					else
					{
						// Catching Throwable also covers OutOfMemoryError from a full-size decode,
						// which is retried at 1/8 size.
						try
						{
							this.image.setImageBitmap(BitmapFactory.decodeFile(this.imageFilename));
						}
						catch (Throwable t)
						{
							// Decoding at full size failed; try again with a lower resolution:
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 8;
							this.image.setImageBitmap(BitmapFactory.decodeFile(this.imageFilename, options));
						}
					}
				}
				else
				{
					this.image.setImageBitmap(DroidDBImage.oleObjectToBitmap(this.oleObject));
				}
			}
		}
		return false;
	}

	@Override
	public synchronized void displayDefault() throws DroidDBExceptionNotImplemented
	{
		super.displayDefault();

		if (this.getId() != STATIC_IMAGE)
		{
			// Read-only images are enabled while no macro is running:
			if (this.getForm().getCurrentlyRunningMacro() == null && this.getReadOnly())
			{
				this.image.setEnabled(true);
			}

			this.imageFilename = null;
			this.oleObject = null;

			// Since we're at default, always display camera unless it's read-only, in which case display nothing:
			this.setValueWhenMacroIsRunning(null);
			if (this.getForm().getCurrentlyRunningMacro() == null)
			{
				if (this.getReadOnly() == true)
				{
					this.image.setImageBitmap(this.emptyBitmap);
				}
				else
				{
					this.image.setImageBitmap(BitmapFactory.decodeResource(this.getForm().getContext().getResources(), R.drawable.camera));
				}
			}
		}
	}

	@Override
	public synchronized void displayNoRecord()
	{
		if (this.getId() != STATIC_IMAGE)
		{
			// Since we are now at no record, always set the image to blank:
			this.imageFilename = null;
			this.oleObject = null;
			this.setValueWhenMacroIsRunning(null);
			if (this.getForm().getCurrentlyRunningMacro() == null)
			{
				this.image.setImageBitmap(this.emptyBitmap);
			}
		}
	}

	@Override
	public DroidDBValue getValue()
	{
		DroidDBValue valueWhenMacroIsRunning;

		// While app is running in background due to a macro running, we can no longer get the value from the control because it
		// would be from a different record than the one the macro was intended to see it from.
		valueWhenMacroIsRunning = null;
		if (this.getForm().getCurrentlyRunningMacro() != null)
		{
			valueWhenMacroIsRunning = this.getValueWhenMacroIsRunning();
		}
		else if (this.getId() != STATIC_IMAGE)
		{
			if (this.imageFilename != null || this.oleObject != null)
			{
				if (this.imageFilename != null)
				{
					// An empty path yields null. Static images always yield null.
					if (this.imageFilename.length() != 0)
					{
						valueWhenMacroIsRunning = new DroidDBValue(this.getForm(), this.imageFilename);
					}
				}
				else
				{
					valueWhenMacroIsRunning = new DroidDBValue(this.getForm(), this.oleObject);
				}
			}
		}
		return valueWhenMacroIsRunning;
	}

	@Override
	public boolean onLongClick(View v)
	{
		File file;

		if (this.getId() != STATIC_IMAGE)
		{
			// Gallery picks are offered only for binary columns. The control index is the request
			// code, so the result can be routed back to this control.
			if (this.getDatatypeOfControl() != DroidDBEnumDatatype.VARIABLE && this.getDatatypeOfData() != DroidDBEnumDatatype.STRING)
			{
				if (this.getForm().getTable().positionedOnRecord() == true && this.getId() != STATIC_IMAGE && !this.getReadOnly())
				{
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd_HHmm.ss.");
					if (this.getForm().getDeviceName() != null && this.getForm().getDeviceName().length() != 0)
					{
						file = new File(this.getForm().getApplicationFolder(), this.getForm().getDeviceName() + "_" + formatter.format(new Date()) + "jpg");
					}
					else
					{
						file = new File(this.getForm().getApplicationFolder(), formatter.format(new Date()) + "jpg");
					}

					this.imageFilenameBeingTakenOrSelectedByIntent = file;

					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					this.selectionType = DroidDBImageSelectionType.GALLERY;
					this.getForm().getActivity().startActivityForResult(photoPickerIntent, this.getControlIndex());
				}
			}
		}

		return true;
	}

	@Override
	public void onClick(View v)
	{
		File file;
		if (this.getForm().getTable().positionedOnRecord() == true && this.getId() != STATIC_IMAGE && !this.getReadOnly())
		{
			// Start the camera, saving the picture to a timestamped file in the application folder.
			file = this.findUserSpecifiedFilenameForImage();
			if (file == null)
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd_HHmm.ss.");
				if (this.getForm().getDeviceName() != null && this.getForm().getDeviceName().length() != 0)
				{
					file = new File(this.getForm().getApplicationFolder(), this.getForm().getDeviceName() + "_" + formatter.format(new Date()) + "jpg");
				}
				else
				{
					file = new File(this.getForm().getApplicationFolder(), formatter.format(new Date()) + "jpg");
				}
			}
			this.imageFilenameBeingTakenOrSelectedByIntent = file;

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to this file. The result handler checks that it exists, so a
			// cancelled capture leaves the control unchanged.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			this.selectionType = DroidDBImageSelectionType.CAMERA;
			this.getForm().getActivity().startActivityForResult(cameraIntent, this.getControlIndex());
		}
	}

	private enum DroidDBImageSelectionType
	{
		OFF, CAMERA, GALLERY
	}
}
