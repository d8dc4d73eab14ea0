package com.fenlatra.droiddb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Run by an #OTHER_RUN_OTHER event.
 * 
 * This runs another application installed on the system, a shell command, or opens a particular data file in a viewer/editor.
 * 
 */
public class DroidDBActionOtherRunOther extends DroidDBAction
{
    private boolean shell;
    private boolean justRunWithoutParameters;
    
    /**
     * Default constructor that reads a Run Other action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherRunOther(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);

        if (getCommand().length() == 0)
        {
            shell = false;
            justRunWithoutParameters = false;
        }
        else if (getCommand().equalsIgnoreCase("shell"))
        {
            shell = true;
            justRunWithoutParameters = false;
        }
        else
        {
            shell = false;

            // If no activity handles the command as an intent action, treat the command as a package name.
            Intent intent = new Intent(getCommand());
            List<ResolveInfo> list = form.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() <= 0)
            {
                justRunWithoutParameters = true;
            }
            else
            {
                justRunWithoutParameters = false;
            }
        }
    }

    private String getParameter()
    {
        String parameter = null;
        if (getControl() != null && getControl().getId() != -1)
        {
            DroidDBValue parameterForRunOther;
            
            try
            {
                parameterForRunOther = getForm().getTable().getColumnValue(
                    this.getControl().getColumnPositionWhenReading(), this.getControl().getId(),
                    this.getControl().getDatatypeOfControl(), this.getControl().getDatatypeOfData());
            }
            catch (DroidDBExceptionConversionError ex)
            {
                getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                return null;
            }
            catch (DroidDBExceptionNotImplemented ex)
            {
                getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
                return null;
            }
            if (parameterForRunOther == null)
            {
                return null;
            }
            
            try
            {
                parameter = parameterForRunOther.getString();
            }
            catch (DroidDBExceptionConversionError ex)
            {
                getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                return null;
            }
            if (parameter.length() == 0)
            {
                parameter = null;
            }
        }
        return parameter;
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
            // Before we run the external application, save any unsaved changes to this record.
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
                
        // Determine our parameter, if any.
        String parameterString = getParameter();

        if (shell)
        {
            if (parameterString == null || parameterString.length() == 0)
            {
                // Do nothing.
            }
            else
            {
                if (!parameterString.endsWith("\n"))
                {
                    parameterString += "\n";
                }
                // Open a shell subprocess.
                Runtime runtime = Runtime.getRuntime();
                Process process = null;
                try
                {
                    process = runtime.exec("sh");
                    // The output is never read, so it goes to /dev/null instead of filling the pipe.
                    process.getOutputStream().write("exec >/dev/null 2>&1\n".getBytes());
                    process.getOutputStream().write(parameterString.getBytes());
                    process.getOutputStream().write(new String("exit\n").getBytes());
                    process.getOutputStream().flush();
                    try
                    {
                        process.waitFor();
                    }
                    catch (InterruptedException ex)
                    {
                        
                    }
                }
                catch (IOException ex)
                {
                    getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
                }
                finally
                {
                    if (process != null)
                    {
                        process.destroy();
                    }
                }
            }
        }
        else
        {
            if (getCommand().length() == 0)
            {
                // If the type of the field data is a fully-qualified Geo URI, make an intent from the URI.
                if (parameterString != null && parameterString.startsWith("geo:"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameterString));
                    getForm().getActivity().startActivity(intent);
                }
                // If the type of the field data is a fully-qualified HTTP URI, make an intent from the URI.
                else if (parameterString != null && parameterString.startsWith("http:"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameterString));
                    getForm().getActivity().startActivity(intent);
                }
                else if (parameterString != null && parameterString.startsWith("https:"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameterString));
                    getForm().getActivity().startActivity(intent);
                }
                // If the type of the field data is a filename, determine how to view the filename.
                else if (parameterString != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    File file = new File(parameterString);
                    String word = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(word);
                    // Try to find out what the type of data would be in the file based on the filename.  If
                    // we can't figure it out, then default back to "text/*" as the type.
                    if (word.length() == 0 || type == null)
                    {
                        type = "text/*";
                    }
                    intent.setDataAndType(Uri.fromFile(file), type);
                    getForm().getContext().startActivity(intent);
                }
            }
            else
            {
                if (justRunWithoutParameters)
                {
                    Intent intent = getForm().getContext().getPackageManager().getLaunchIntentForPackage(getCommand());
                    if (intent == null)
                    {
                        getForm().getCurrentlyRunningMacro().showMessage(getForm().getContext().getString(R.string.err_software_not_installed) + " " + getCommand(), true);
                    }
                    else
                    {
                        if (parameterString != null)
                        {
                            intent.putExtra("parameter", parameterString);
                        }
                        getForm().getActivity().startActivity(intent);
                    }
                }
                else
                {
                    Intent intent = new Intent(getCommand());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (parameterString != null)
                    {
                        intent.putExtra("parameter", parameterString);
                    }
                    getForm().getContext().startActivity(intent);
                }
            }
        }
    }
}
