/*
 * Plays a short sound when run inside a macro. The action flags pick a bundled raw resource, or a
 * user sound file named by the command. The constructor turns the command into an absolute path
 * inside the application folder, but only when the flags equal the user-sound value exactly. run()
 * builds a URI, creates a MediaPlayer with the "hand" resource as fallback, and starts playback.
 * This object listens for completion and releases the player there.
 */
package com.fenlatra.droiddb;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class DroidDBActionOtherBeep extends DroidDBAction implements OnCompletionListener
{
	/**
	 * Flag values compared with getFlags() to pick the sound. The comparison is for equality, not
	 * bit tests.
	 */
	private static final short							MB_OK				= 0x0000;
	private static final short							MB_USERSOUND		= 0x0070;
	private static final short							MB_ICONHAND			= 0x0010;
	private static final short							MB_ICONQUESTION		= 0x0020;
	private static final short							MB_ICONEXCLAMATION	= 0x0030;
	private static final short							MB_ICONASTERISK		= 0x0040;
	
	private String										soundFilename;
	
	
	
	public DroidDBActionOtherBeep
		(
		DroidDBForm									form,
		DroidDBBufferedInputStream					dis,
		DroidDBControl								control,
		DroidDBEnumActionType						actionType
		)
		throws EOFException, IOException
	{
		super (form, dis, control, actionType);
		
		soundFilename = getCommand ();
		// The file name is kept only when the flags are exactly MB_USERSOUND and the command is
		// non-empty. Otherwise it is null, and run() plays the hand sound instead.
		if (getFlags () != MB_USERSOUND || soundFilename == null || soundFilename.length () == 0)
		{
			soundFilename = null;
		}
		else
		{
			// Only the file name is kept; the sound is looked up in the application folder
			soundFilename = soundFilename.replace ('\\', '/');

			File tempDirectory = getForm ().getApplicationFolder ();
			File file = new File (soundFilename);
			// Backslashes were made into slashes just before this, so getName keeps only the last
			// part of the path: "sounds\ding.wav" becomes "ding.wav", stored as
			// <applicationFolder>/ding.wav.
			soundFilename = file.getName ();
			file = new File (tempDirectory, soundFilename);
			soundFilename = file.getAbsolutePath ();
		}
	}

	@Override
	public void run()
	{
		Uri				uriSound;
		DroidDBMacro	macro;
		MediaPlayer		mediaPlayer;
		
		macro = getForm ().getCurrentlyRunningMacro ();
		if (macro != null)
		{
			// Equality on the whole flags value means any value not listed, such as a combination
			// of flags, falls to the default hand sound.
			switch (getFlags ())
			{
			case MB_ICONHAND:
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/hand");
				break;
				
			case MB_ICONQUESTION:
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/question");
				break;
				
			case MB_ICONEXCLAMATION:
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/exclamation");
				break;

			case MB_ICONASTERISK:
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/asterisk");
				break;

			case MB_USERSOUND:
				if (soundFilename == null)
				{
					uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/hand");
				}
				else
				{
					uriSound = Uri.parse ("file://" + soundFilename);
				}
				break;
			case MB_OK:
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/ok");
				break;
				
			default:
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/hand");
				break;
			}
			mediaPlayer = MediaPlayer.create (getForm ().getContext (), uriSound);
			// MediaPlayer.create returns null when the sound cannot be prepared, for example a
			// missing user file. A second attempt is then made with the bundled hand sound.
			if (mediaPlayer == null)
			{
				uriSound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/hand");
				mediaPlayer = MediaPlayer.create (getForm ().getContext (), uriSound);
			}
			// Registering this action as the listener lets onCompletion release the player once
			// playback ends.
			mediaPlayer.setOnCompletionListener (this);
			mediaPlayer.start ();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		mp.release ();
	}

}
