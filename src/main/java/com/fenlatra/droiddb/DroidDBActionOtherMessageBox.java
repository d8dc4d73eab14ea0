package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

/**
 * Run by an #OTHER_MESSAGE_BOX event.
 * 
 * This has a skip count of 1 for Yes/No message dialogs where the result of the dialog is -1.
 * 
 */
public class DroidDBActionOtherMessageBox extends DroidDBAction
{
    private final static short MB_OK = 0;
    private final static short MB_YESNO = 4;
    
    private int skipCount = 0;
    
    /**
     * Default constructor that reads a Message Box action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherMessageBox(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
    }
    
    /**
     * Run this action.
     */
    @Override
    public void run()
    {
        skipCount = 0;
        
        String message;
        
        try
        {
            message = this.getExpression().evaluate(getForm(), (short) 0, (short) 3).getString();
        }
        catch (DroidDBExceptionConversionError ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
            return;
        }
        catch (ParseException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
            return;
        }
        catch (DroidDBExceptionDivisionByZero ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_division_by_zero, true);
            return;
        }
        catch (DroidDBExceptionBadScalarArgument ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_bad_scalar_argument, true);
            return;
        }
        catch (DroidDBExceptionNotImplemented ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
            return;
        }
        catch (IOException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
            return;
        }

        if (getFlags() == MB_OK)
        {
            getForm().getCurrentlyRunningMacro().showMessage(message, false);
        }
        else if (getFlags() == MB_YESNO)
        {
            if (-1 == getForm().getCurrentlyRunningMacro().showMessage(message, false, false))
            {
                skipCount = 1;
            }
        }
    }
    
    /**
     * Gets a skip count to emulate Yes/No message dialog branches during macro execution.
     * @see com.fenlatra.droiddb.DroidDBAction#getSkipCount()
     */
    @Override
    public int getSkipCount()
    {
        return skipCount;
    }
}
