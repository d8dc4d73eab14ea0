/*
 * A command-button control for a form. The constructor reads its own settings from the form's
 * stream in a fixed order: image file, label, continue flag, visible flag, then one action record.
 * It resolves the image against the application folder and then either builds a styled Android
 * button or, when hidden, registers no view at all. readAction decodes the action record into one
 * DroidDBAction subclass per supported type, and the rest of the record is read by that subclass;
 * an unsupported type throws and stops construction. A click may play a short sound, whose player
 * is released in onCompletion, and then hands control to DroidDBMacro.runMacro with this control's
 * index.
 */
package com.fenlatra.droiddb;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * A command button <p>
 */
public class DroidDBControlButton extends DroidDBControl implements View.OnClickListener, MediaPlayer.OnCompletionListener
{
    /**
     * Button widget
     */
    private Button button;

    /**
     * Absolute path of the button image, or null if the button has no image
     */
    private String imageFilename;

    /**
     * True if the button is not displayed
     */
    private boolean hidden;

    /**
     * ContinueFlag read from the settings
     */
    private boolean continueFlag;
    
    /**
     * DroidDBAction or its subclass instance
     */
    private DroidDBAction action;

    /**
     * Constructor.
     * 
     * <ul>
     * <li> ReadString // imagefile
     * <li> ReadString // label
     * <li> ContinueFlag
     * <li> ReadBool // visible
     * <li> Read the action
     * <li> if (hidden)
     * <li> no view
     * <li> else Create the button
     * <li> endif
     * </ul>
     * 
     * @param form the calling form
     * @param dis the input stream with the settings
     * @param controlType the control type (CTCommandButton)
     * @param controlIndex the control index
     * @throws EOFException unexpected end of file
     * @throws IOException error reading file
     * @throws DroidDBExceptionNotImplemented action not implemented
     * @throws DroidDBExceptionReportAndTerminate report an error and terminate
     */
    public DroidDBControlButton(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType,
            short controlIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented,
            DroidDBExceptionReportAndTerminate
    {
        // The superclass gets the same stream before this class reads anything, so each read below
        // continues from where it stops and must follow the stored layout in exactly this order.
        super(form, dis, controlType, controlIndex);
        this.imageFilename = dis.readString();
        // An empty image name means a plain text button.
        if (imageFilename.length() != 0)
        {
            // Backslash paths are converted and reduced to the bare file name, then placed in the
            // application folder, e.g. "C:\pics\ok.bmp" becomes "C:/pics/ok.bmp", then "ok.bmp",
            // then the absolute path of ok.bmp inside getForm().getApplicationFolder().
            imageFilename = imageFilename.replace('\\', '/');
            imageFilename = new File(imageFilename).getName();
            imageFilename = new File(getForm().getApplicationFolder(), imageFilename).getAbsolutePath();
        }
        else
        {
            // Null rather than an empty string marks "no image"; the widget choice further down
            // tests for null.
            imageFilename = null;
        }
        String label = dis.readString();
        this.continueFlag = dis.readByteAsBoolean();
        // The stored byte is true when the button is visible, so it is negated to fill hidden.
        this.hidden = !dis.readByteAsBoolean();  // stored as a "visible" flag
        if (hidden)
        {
            // Hidden buttons are given tab value 254 before the action record is read.
            setTabControlTab((short) 254);
        }

        /* Read the action */
        this.action = readAction (form, dis, controlIndex);

        // A hidden button registers a null view, so button stays null and no click listener is
        // attached; its action is still read and kept.
        if (hidden)
        {
            setView (null, false);
        }
        else
        {
            // 1 create button
            if (imageFilename == null)
            {
                // Without an image a standard Android Button is used; with one, DroidDBImageButton
                // loads the resolved file.
                button = new Button(form.getContext());
            }
            else
            {
                button = new DroidDBImageButton(form.getContext(), imageFilename);
            }
            // 2 show button
            setView(button, true);
            // 3 apply font
            boolean underline = DroidDBFont.setFont(button, getFontCode());
            // Turning off font padding removes the extra space Android adds above and below text,
            // leaving more room in short buttons.
            button.setIncludeFontPadding(false);
            // 4 set foreground and background color
            button.setTextColor(getColorForeground());
            // When the background equals -4144960 the widget keeps its default background; the
            // same value also suppresses the click sound in onClick.
            if (getColorBackground() != -4144960)
            {
                button.setBackgroundColor(getColorBackground());
            }
            // 5 set label and underlined (accelerator) character
            if (underline)
            {
                // setFont returned true for this font code, so the label goes through
                // setUnderlinedText instead of plain setText.
                DroidDBFont.setUnderlinedText(button, label);
            }
            else
            {
                button.setText(label);
            }
            // 6 center text
            button.setGravity(Gravity.CENTER);
            // 7 restrict vertical padding to a quarter of the control height
            int topPadding = button.getPaddingTop();
            // Each vertical padding is capped at a quarter of the control height using integer
            // division, e.g. getCy() = 40 gives a cap of 10, so a default padding of 16 becomes 10
            // while 6 stays 6; getCy() = 30 gives a cap of 7.
            int bottomPadding = button.getPaddingBottom();
            if (topPadding > getCy() / 4)
            {
                topPadding = getCy() / 4;
            }
            if (bottomPadding > getCy() / 4)
            {
                bottomPadding = getCy() / 4;
            }
            // Left and right padding are passed back unchanged; only top and bottom are capped.
            button.setPadding(button.getPaddingLeft(), topPadding, button.getPaddingRight(), bottomPadding);
            // 8 set event handler
            button.setOnClickListener(this);
        }
        // A button has no value of its own, so it is marked as not triggering a recalculation when
        // it changes.
        setChangeTriggersRecalc(false);
    }

    /**
     * Get value - a button has no value
     */
    @Override
    public DroidDBValue getValue()
    {
        // Callers that collect control values must allow for null from buttons.
        return null;
    }

    /**
     * Display control's value - default when creating a new record
     */
    @Override
    public void displayDefault()
    {
    }

    /**
     * Display control's value - no record
     */
    @Override
    public void displayNoRecord()
    {
    }

    /**
     * Display control's value - nothing to display for a button
     * 
     * @return always false
     */
    @Override
    public boolean display()
    {
        // Returns false without touching the widget, since there is nothing to show.
        return false;
    }

    /**
     * Read a field's action according to type
     * 
     * @param form the calling form
     * @param dis the input stream with the settings
     * @param controlIndex the control index
     * @return the action
     * @throws EOFException unexpected end of file
     * @throws IOException error reading file
     * @throws DroidDBExceptionNotImplemented action not implemented
     * @throws DroidDBExceptionReportAndTerminate report an error and terminate
     */
    private DroidDBAction readAction(DroidDBForm form, DroidDBBufferedInputStream dis, short controlIndex)
            throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
    {
        DroidDBAction action;
        // Only the one-byte type code is read here; the constructor chosen below reads the rest of
        // the action's settings from the same stream.
        DroidDBEnumActionType actionType = DroidDBEnumActionType.toDroidDBEnumActionType(dis.readByte());
        // Every action type except a macro label has its set-focus macro name and index passed to
        // DroidDBForm.validateMacroName before the action is built; the label case instead gives
        // that name to its own action.
        if (actionType != DroidDBEnumActionType.OTHER_MACRO_LABEL)
        {
            DroidDBForm.validateMacroName(getSetFocusEventMacroName(), getSetFocusEventMacroControlIndex());
        }
        switch (actionType)
        {
        case RECORD_FIRST:
            action = new DroidDBActionRecordFirst(form, dis, this, actionType);
            break;
        case RECORD_PREV:
            action = new DroidDBActionRecordPrevious(form, dis, this, actionType);
            break;
        case RECORD_NEXT:
            action = new DroidDBActionRecordNext(form, dis, this, actionType);
            break;
        case RECORD_LAST:
            action = new DroidDBActionRecordLast(form, dis, this, actionType);
            break;
        case RECORD_ABSOLUTE:
        case RECORD_RELATIVE:
        case RECORD_OID:
        case RECORD_PRINT:
            // These types throw with a localized message, which ends this control's construction
            // after only the type byte of the action has been read.
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case RECORD_SAVE:
            action = new DroidDBActionRecordSave(form, dis, this, actionType);
            break;
        case RECORD_INSERT:
            action = new DroidDBActionRecordInsert(form, dis, this, actionType);
            break;
        case RECORD_DUPLICATE:
            action = new DroidDBActionRecordDuplicate(form, dis, this, actionType);
            break;
        case RECORD_DELETE:
            action = new DroidDBActionRecordDelete(form, dis, this, actionType);
            break;
        case RECORD_SEARCH:
            action = new DroidDBActionRecordSearch(form, dis, this, actionType);
            break;
        case RECORD_SEARCH_VALUE:
        case RECORD_SEARCH_AND_INSERT:
        case RECORD_SEARCH_OR_FAIL:
        case RECORD_SEARCH_OR_GREATER:
        case RECORD_SEARCH_NEXT_EQUAL:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case RECORD_EXIT:
            action = new DroidDBActionRecordExit(form, dis, this, actionType);
            break;
        case EDIT_UNDO:
        case EDIT_CUT:
        case EDIT_COPY:
        case EDIT_PASTE:
        case EDIT_BEAMONE:
        case EDIT_BEAMALL:
        case EDIT_BEAMRECEIVE:
        case OPTIONS_VIEW_BUTTON:
        case OPTIONS_VIEW:
        case OPTIONS_ZOOM:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OPTIONS_FILTER_CUSTOM:
            action = new DroidDBActionOptionsFilterCustom(form, dis, this, actionType);
            break;
        case OPTIONS_FILTER_OFF:
            action = new DroidDBActionOptionsFilterOff(form, dis, this, actionType);
            break;
        case OPTIONS_FILTER_PREDEFINED:
            action = new DroidDBActionOptionsFilterPredefined(form, dis, this, actionType);
            break;
        case OPTIONS_IMPORT:
            action = new DroidDBActionOptionsImport(form, dis, this, actionType);
            break;
        case OPTIONS_EXPORT:
            action = new DroidDBActionOptionsExport(form, dis, this, actionType);
            break;
        case OPTIONS_CLEAR:
            action = new DroidDBActionOptionsClear(form, dis, this, actionType);
            break;
        case OPTIONS_RECALC:
            action = new DroidDBActionOptionsRecalc(form, dis, this, actionType);
            break;
        case OPTIONS_ABOUT:
            action = new DroidDBActionOptionsAbout(form, dis, this, actionType);
            break;
        case OPTIONS_HELP:
        case OTHER_MOVETOREGION:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OTHER_RUN_EXTERNAL:
            action = new DroidDBActionOtherRunExternal(form, dis, this, actionType);
            break;
        case OTHER_RUN_OTHER:
            action = new DroidDBActionOtherRunOther(form, dis, this, actionType);
            break;
        case OTHER_REPORT:
            action = new DroidDBActionOtherReport(form, dis, this, actionType);
            break;
        case OTHER_SKIP:
            action = new DroidDBActionOtherSkip(form, dis, this, actionType);
            break;
        case OTHER_MESSAGE:
            action = new DroidDBActionOtherMessageBox(form, dis, this, actionType);
            break;
        case OTHER_TOAST:
            action = new DroidDBActionOtherToast(form, dis, this, actionType);
            break;
        case OTHER_ASSIGN:
            // Assign, GPS, file-read, barcode and compass actions also receive this control's id,
            // column name, control datatype and data datatype; barcode additionally receives the
            // control index.
            action = new DroidDBActionOtherAssign(form, dis, this, actionType, getId(), getColumnName(), getDatatypeOfControl(), getDatatypeOfData());
            break;
        case OTHER_COMMUNICATION_OPEN:
        case OTHER_COMMUNICATION_SEND:
        case OTHER_COMMUNICATION_RECEIVE:
        case OTHER_COMMUNICATION_CLOSE:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OTHER_COMMUNICATION_GPS:
            action = new DroidDBActionOtherCommunicationGPS(form, dis, this, actionType, getId(), getColumnName(), getDatatypeOfControl(), getDatatypeOfData());
            break;
        case OTHER_MENABLE_OFF:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OTHER_MENABLE_SYNCH:
            action = new DroidDBActionOthermEnableSynch(form, dis, this, actionType);
            break;
        case OTHER_MENABLE_ON:
        case OTHER_MENABLE_GETFILE:
        case OTHER_MENABLE_PUTFILE:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OTHER_SLEEP:
            action = new DroidDBActionOtherSleep(form, dis, this, actionType);
            break;
        case OTHER_SORT:
            action = new DroidDBActionOtherSort(form, dis, this, actionType);
            break;
        case OTHER_BEEP:
            action = new DroidDBActionOtherBeep(form, dis, this, actionType);
            break;
        case OTHER_SETALARM:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OTHER_SMS_SEND:
            action = new DroidDBActionOtherSmsSend(form, dis, this, actionType);
            break;
        case OTHER_SMS_RECEIVE:
            // SMS receive takes only the control id beyond the common arguments.
            action = new DroidDBActionOtherSmsReceive(form, dis, this, actionType, getId());
            break;
        case OTHER_RUN_MACRO:
            action = new DroidDBActionOtherRunMacro(form, dis, this, actionType);
            break;
        case OTHER_MACRO_BEGIN:
            action = new DroidDBActionOtherMacroBegin(form, dis, this, actionType);
            break;
        case OTHER_MACRO_LABEL:
            // The macro label action receives the set-focus macro name, the value that was not
            // validated above.
            action = new DroidDBActionOtherMacroLabel(form, dis, this, actionType, getSetFocusEventMacroName());
            break;
        case OTHER_MACRO_RETURN:
            action = new DroidDBActionOtherMacroReturn(form, dis, this, actionType);
            break;
        case OTHER_MACRO_ABORT:
            action = new DroidDBActionOtherMacroAbort(form, dis, this, actionType);
            break;
        case OTHER_HIDE_SHOW:
            action = new DroidDBActionOtherHideShow(form, dis, this, actionType);
            break;
        case OTHER_SETFOCUS:
            action = new DroidDBActionOtherSetFocus(form, dis, this, actionType);
            break;
        case OTHER_TIMER:
            // The timer action is given the pressed-event macro control index.
            action = new DroidDBActionOtherTimer(form, dis, this, actionType, getPressedEventMacroControlIndex());
            break;
        case OTHER_JUMPBUTTON:
        case OTHER_TIMESTAMP:
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        case OTHER_DIAL:
            action = new DroidDBActionOtherDial(form, dis, this, actionType);
            break;
        case OTHER_FILE_OPEN:
            action = new DroidDBActionOtherFileOpen(form, dis, this, actionType);
            break;
        case OTHER_FILE_READ:
            action = new DroidDBActionOtherFileRead(form, dis, this, actionType, getId(), getColumnName(), getDatatypeOfControl(), getDatatypeOfData());
            break;
        case OTHER_FILE_WRITE:
            action = new DroidDBActionOtherFileWrite(form, dis, this, actionType);
            break;
        case OTHER_FILE_CLOSE:
            action = new DroidDBActionOtherFileClose(form, dis, this, actionType);
            break;
        case OTHER_FILE_DELETE:
            action = new DroidDBActionOtherFileDelete(form, dis, this, actionType);
            break;
        case OTHER_GRID:
            action = new DroidDBActionOtherGrid(form, dis, this, actionType);
            break;
        case OTHER_SELECTTAB:
            action = new DroidDBActionOtherSelectTab(form, dis, this, actionType);
            break;
        case OTHER_BARCODE:
            action = new DroidDBActionOtherBarcode(form, dis, this, actionType, controlIndex, getId(), getColumnName(), getDatatypeOfControl(), getDatatypeOfData());
            break;
        case OTHER_COMPASS:
            action = new DroidDBActionOtherCompass(form, dis, this, actionType, getId(), getColumnName(), getDatatypeOfControl(), getDatatypeOfData());
            break;
        default:
            // Any code not listed, including values toDroidDBEnumActionType maps to no listed
            // constant, is reported as not implemented.
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
        }

        // Every branch that does not throw assigns action, so the result is never null.
        return action;
    }

    /**
     * Button pressed. Transfers control to DroidDBMacro.runMacro(). Plays the click sound
     * unless the background color is -4144960.
     * 
     * @param v the button pressed
     */
    @Override
    public void onClick(View v)
    {
        /* Play sound if the device is not in silent or vibration mode */
        if (getColorBackground() != -4144960)
        {
            // The sound is skipped when the background is -4144960 or the ringer is silent or on
            // vibrate; only other ringer modes play it.
            AudioManager audioManager = (AudioManager) getForm().getContext().getSystemService (Context.AUDIO_SERVICE); 
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            {
                // do not play sound
            }
            else
            {
                // Points to the raw resource named click inside this application package.
                Uri audioUri = Uri.parse("android.resource://com.fenlatra.droiddb/raw/click"); 
                MediaPlayer mediaPlayer = MediaPlayer.create(getForm().getContext(), audioUri);
                // Each click creates its own player, and registering this object as completion
                // listener lets onCompletion release that player.
                mediaPlayer.setOnCompletionListener(this);
                // start() does not wait for playback, so the macro below starts while the sound is
                // still playing.
                mediaPlayer.start();
            }
        }

        // The macro is found from the form and this control's index; the click handler does no
        // other work.
        DroidDBMacro.runMacro (getForm(), getControlIndex());
    }

    /**
     * Sound started from onClick() terminated
     */
    @Override
    public void onCompletion (MediaPlayer mediaPlayer)
    {
        // Releasing frees the player created for one click; without it every click would leave a
        // player holding its resources.
        mediaPlayer.release();
    }
    
    /**
     * Getter for the ContinueFlag
     * 
     * @return true if the flag is set
     */
	public boolean getContinueFlag ()
	{
		// Returns the flag exactly as read from the settings byte in the constructor.
		return continueFlag;
	}
	
    /**
     * Getter for the action
     * 
     * @return the action instance
     */
	public DroidDBAction getAction ()
	{
		// Returns the action built by readAction during construction, which is set even for hidden
		// buttons.
		return action;
	}

}
