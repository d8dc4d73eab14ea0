/*
 * Shows a folder listing in an AlertDialog and reports one chosen path to a
 * SimpleFileDialogListener. chooseFile_or_Dir falls back to DroidDB's external storage directory
 * when the given path is not a folder, then show fills two index-aligned lists of files and
 * labels. A folder click calls show again on that folder, and a file click reports the file. The
 * selectType string decides which rows and buttons appear, and cancelling reports null.
 */
package com.fenlatra.droiddb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user pick a file to open ("FileOpen"), name a file to save ("FileSave") or pick a folder
 * ("FolderChoose"). The list shows the parent folder first, then the folders, then (unless a folder
 * is chosen) the files. A folder opens; a file is chosen. The listener gets the chosen path, or null
 * when the dialog is cancelled.
 */
public class DroidDBSimpleFileDialog
{
	public interface SimpleFileDialogListener
	{
		public void onChosenDir(String chosenDir);
	}

	/**
	 * Put into the name box only in FileSave mode, so set it before calling chooseFile_or_Dir.
	 */
	public String Default_File_Name = "";

	private Activity activity;
	/**
	 * Compared with the exact strings FileOpen, FileSave and FolderChoose. Any other value lists
	 * files and adds an OK button that reports the shown folder.
	 */
	private String selectType;
	private SimpleFileDialogListener listener;

	public DroidDBSimpleFileDialog(Activity activity, String fileSelectType, SimpleFileDialogListener listener)
	{
		this.activity = activity;
		this.selectType = fileSelectType;
		this.listener = listener;
	}

	public void chooseFile_or_Dir()
	{
		chooseFile_or_Dir(DroidDB.getExternalStorageDirectory());
	}

	public void chooseFile_or_Dir(String dir)
	{
		File folder = new File(dir);
		if (!folder.isDirectory())
			folder = new File(DroidDB.getExternalStorageDirectory());
		show(folder);
	}

	private void show(final File folder)
	{
		// entries and names stay aligned, so names.get(i) labels entries.get(i), and the click
		// handler looks up the clicked row by which.
		final ArrayList<File> entries = new ArrayList<File>();
		ArrayList<String> names = new ArrayList<String>();
		if (folder.getParentFile() != null)
		{
			entries.add(folder.getParentFile());
			names.add("..");
		}
		// listFiles gives null for an unreadable folder, and the empty array then leaves only the
		// .. row.
		File[] files = folder.listFiles();
		if (files == null)
			files = new File[0];
		// Files are sorted by path once, and the two passes put all folders before all files.
		Arrays.sort(files);
		for (File file : files)
			if (file.isDirectory())
			{
				entries.add(file);
				names.add(file.getName() + "/");
			}
		if (!selectType.equals("FolderChoose"))
			for (File file : files)
				if (file.isFile())
				{
					entries.add(file);
					names.add(file.getName());
				}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(folder.getAbsolutePath());
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				File chosen = entries.get(which);
				// A folder, including .., opens a fresh dialog on it.
				if (chosen.isDirectory())
					show(chosen);
				else
					listener.onChosenDir(chosen.getAbsolutePath());
			}
		});
		final EditText name = new EditText(activity);
		if (selectType.equals("FileSave"))
		{
			name.setText(Default_File_Name);
			builder.setView(name);
		}
		// FileOpen has no OK button, so picking a file row is the only way to choose. FileSave
		// reports the folder joined with the typed name, and FolderChoose reports the folder.
		if (!selectType.equals("FileOpen"))
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (selectType.equals("FileSave"))
						listener.onChosenDir(new File(folder, name.getText().toString()).getAbsolutePath());
					else
						listener.onChosenDir(folder.getAbsolutePath());
				}
			});
		// The Cancel button and a back-press both report null, so the listener must accept a null
		// path.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				listener.onChosenDir(null);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				listener.onChosenDir(null);
			}
		});
		builder.show();
	}
}
