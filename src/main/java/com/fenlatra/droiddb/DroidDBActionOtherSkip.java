package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

/**
 * Run by an #OTHER_SKIP event.
 * 
 */
public class DroidDBActionOtherSkip extends DroidDBAction
{
    // Whether the GO TO target of this action still has to be resolved.  Cleared on the first run.
    private boolean goToHasNotBeenResolved = true;

    // Results of the evaluation of the skip count.
    private int skipCount = 0;
    
    /**
     * Default constructor that reads a SKIP action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherSkip(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
    }
    
    /**
     * Run this action.
     */
    @Override
    public void run()
    {
        if (this.goToHasNotBeenResolved)
        {
            try
            {
                this.goToHasNotBeenResolved = false;
                if (!this.getExpression().resolveGoTo(this.getForm(), (DroidDBControlButton)this.getControl()))
                {
                    return;
                }
            }
            catch (DroidDBExceptionConversionError ex)
            {
            }
            catch (DroidDBExceptionDivisionByZero ex)
            {
            }
            catch (DroidDBExceptionBadScalarArgument ex)
            {
            }
            catch (DroidDBExceptionNotImplemented ex)
            {
            }
            catch (ParseException ex)
            {
            }
            catch (IOException ex)
            {
            }
        }
        
        this.skipCount = 0;
        
        try
        {
            // Evaluate the number of events to skip.
            this.skipCount = getExpression().evaluate(getForm(), (short) 0, (short) 3).getInteger();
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
    }
        
    /**
     * Gets the evaluated number of events to skip.
     * @see com.fenlatra.droiddb.DroidDBAction#getSkipCount()
     */
    @Override
    public int getSkipCount()
    {
        return skipCount;
    }
}
