package com.fenlatra.droiddb;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Child class for managing DroidDB Jump controls
 *
 * @see DroidDBForm
 * @see DroidDBControl
 */
public class DroidDBControlJump extends DroidDBControl implements View.OnClickListener, MediaPlayer.OnCompletionListener
{
    /**
     * Null when the stored name is empty. Otherwise only the last name part is kept and placed in
     * the application folder, so "C:\img\go.png" becomes "go.png" under that folder. Backslashes
     * become slashes first so File.getName can split them on Android.
     */
    private String           imageFilename;
    /**
     * True when the stored visible flag is false. A hidden jump is put on tab 0xfe and gets no
     * view, so button stays null.
     */
    private boolean          hidden;
    private Button           button;
    /**
     * Read from the stream even for a hidden jump, so getAction does not depend on whether a
     * button was built.
     */
    private DroidDBAction    action;

    /**
     * Constructor - Load a Jump from the database file
     *
     * @param form    Form
     * @param dis     InputStream
     * @param buttonType buttonType
     * @param ref     Index of this control
     * @throws IOException
     * @throws EOFException
     * @throws DroidDBExceptionNotImplemented
     * @throws DroidDBExceptionReportAndTerminate
     */
    public DroidDBControlJump (
        DroidDBForm form,
        DroidDBBufferedInputStream dis,
        DroidDBEnumControlType buttonType,
        short ref
    )
        throws
            EOFException, 
            IOException,
            DroidDBExceptionNotImplemented, 
            DroidDBExceptionReportAndTerminate
    {
        // The base constructor reads the fields common to all controls. This one then reads the
        // image name, label, visible flag and action definition in that order, so moving any read
        // shifts every later field in the stream.
        super (form, dis, buttonType, ref);

        // Read in the image file name
        imageFilename = dis.readString ();

        // If we have an image file name
        if (imageFilename.length () != 0)
        {
            // Replace all backslashes by forward slashes
            imageFilename = imageFilename.replace ('\\', '/');

            // Throw away the path and keep only the filename
            imageFilename = new File (imageFilename).getName ();

            // Rebuild the full path inside the application folder
            imageFilename = new File (getForm ().getApplicationFolder (), imageFilename).getAbsolutePath ();
        }
        else
        {
            // Indicate that no image will be used
            imageFilename = null;
        }

        // Read in the button label
        String label = dis.readString ();

        // Read in the visible flag; the button is hidden when it is false
        hidden = !dis.readByteAsBoolean ();

        // If this button is a hidden button
        if (hidden)
        {
            // Assign it to the special tab 0xfe
            setTabControlTab ((short) 0xfe);
        }

        // Read in the action definition for the button
        action = new DroidDBActionJump (
            form,
            dis,
            this,
            DroidDBEnumActionType.OTHER_JUMPBUTTON
        );

        // If the button is hidden
        if (hidden)
        {
            // No view for a hidden button
            setView (null, false);
        }

        // Otherwise, the button is visible
        else
        {
            // Build an Android Button or ImageButton
            if (imageFilename == null)
            {
                button = new Button (form.getContext ());
            }
            else
            {
                // An image button still receives the font, colors, label and click listener set
                // below.
                button = new DroidDBImageButton (form.getContext (), imageFilename);
            }

            // Attach the button as this control's view
            setView (button, true);

            // Set the font according to the specified font code
            boolean underline = DroidDBFont.setFont (button, getFontCode ());

            // Set the text color
            button.setTextColor (getColorForeground ());

            // Set the background color provided in the database file, unless it is the default color
            if (getColorBackground () != -4144960)
            {
                // Only a background that differs from this default value is applied. onClick uses
                // the same test to decide whether to play the click sound.
                button.setBackgroundColor (getColorBackground ());
            }

            // If the button should be underlined
            if (underline)
            {
                // Set the underlined text
                DroidDBFont.setUnderlinedText (button, label);
            }

            // Otherwise the button should not be underlined
            else
            {
                // Set the ordinary text
                button.setText (label);
            }

            // Set this to be the listener for the OnClick() method
            button.setOnClickListener (this);
        }

        // Jumps never trigger a recalc
        setChangeTriggersRecalc (false);
    }

    /**
     * Method to display the Jump
     *
     * @return boolean
     */
    @Override
    public boolean display ()
    {
        // Nothing to display, and nothing needs to be written
        return false;
    }

    /**
     * Method to display default value
     */
    @Override
    public void displayDefault ()
    {
        // Nothing to display for Jump
    }

    /**
     * Method to display no value
     */
    @Override
    public void displayNoRecord ()
    {
        // Nothing to blank out for Jump
    }

    /**
     * Method to get current value, not applicable for Jump so default return will be NULL
     *
     * @return <code>DroidDBValue</code>
     */
    @Override
    public DroidDBValue getValue ()
    {
        // A jump holds no data, and display reports nothing to write.
        return null;
    }

    /**
     * Method to process onClick listener ref: View.OnClickListener
     *
     * @param view    View
     */
    @Override
    public void onClick (View view)
    {
        // If the button color is not the default, then play the sound to indicate the button has been clicked
        if (getColorBackground () != -4144960)
        {
            // Build the URI of the sound file
            Uri sound = Uri.parse ("android.resource://com.fenlatra.droiddb/raw/click");

            // Create the media player for the sound
            MediaPlayer mediaPlayer = MediaPlayer.create (getForm ().getContext (), sound);

            // Set this to be the listener for the onCompletion() method
            mediaPlayer.setOnCompletionListener (this);

            // Begin play
            mediaPlayer.start ();
        }
        
        // Invoke all of the actions in the macro for this control
        DroidDBMacro.runMacro (getForm (), getControlIndex ());
    }

    /**
     * Method to process onCompletion - Release the media player
     *
     * @param   mediaPlayer - Current mediaPlayer
     */
    @Override
    public void onCompletion (MediaPlayer mediaPlayer)
    {
        // Release the events and structures of the sound player
        mediaPlayer.release ();
    }

    /**
     * Getter for the Jump action
     * 
     * @return The Jump action
     */
    public DroidDBAction getAction ()
    {
        // Return the current Jump action
        return action;
    }
}
