package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

/**
 * Run by an #OTHER_SELECT_TAB event.
 * 
 * Selects a tab, by its evaluated number, in the currently running macro.
 * 
 */
public class DroidDBActionOtherSelectTab extends DroidDBAction
{
    /**
     * Default constructor that reads a SELECT TAB action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherSelectTab(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
    }
    
    /**
     * Run this action.
     */
    @Override
    public void run()
    {
        DroidDBMacro macro = getForm().getCurrentlyRunningMacro();
        if (macro == null)
        {
            return;
        }
 
        try
        {
            DroidDBValue expr = getExpression().evaluate(getForm(), (short) 0, (short) 3);
            macro.selectTab(expr.getInteger());
        }
        catch (DroidDBExceptionConversionError ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        }
        catch (ParseException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        }
        catch (DroidDBExceptionDivisionByZero ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_division_by_zero, true);
        }
        catch (DroidDBExceptionBadScalarArgument ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_bad_scalar_argument, true);
        }
        catch (DroidDBExceptionNotImplemented ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
        catch (IOException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
    }
}
