package com.fenlatra.droiddb;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Run by an #OTHER_RUN_EXTERNAL event.
 * 
 * This runs another DroidDB form.
 * 
 */
public class DroidDBActionOtherRunExternal extends DroidDBAction
{   
    /**
     * Default constructor that reads a Run External action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherRunExternal(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
    }
    
    /**
     * Run this action.
     */
    @Override
    public void run()
    {
        if (this.getCloseForm())
        {
            // Try to save any unsaved changes and close this form.  If that fails, stop here.
            if (!getForm().close(false, false))
            {
                return;
            }
        }
        else
        {
            // Before we run the external form, save any unsaved changes to this record.
            try
            {
                getForm().getTable().save(false, false);
            }
            catch (DroidDBExceptionConversionError ex)
            {
                getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                return;
            }
            catch (DroidDBExceptionNotImplemented ex)
            {
                getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
                return;
            }
        }

        // Save the application database name and the form name to the SharedPreferences database,
        // so that the main screen knows which form to open.
        SharedPreferences settings = getForm().getActivity().getSharedPreferences("DroidDB", 0);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString("application", getForm().getApplication());
        // Strip the form name to just the filename, without the .ddb extension.
        String formName = new String(getCommand()).replace('\\', '/');
        formName = new File(formName).getName();
        if (formName.endsWith(".ddb"))
        {
            formName = formName.substring(0, formName.length() - ".ddb".length());
        }
        preferencesEditor.putString("formName", formName);
        preferencesEditor.commit();
        
        // Now, return to the main screen.
        getForm().getActivity().startActivity(new Intent(getForm().getActivity().getApplicationContext(), DroidDBMain.class));
    }

}
