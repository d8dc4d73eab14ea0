package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * Run by an #OTHER_REPORT event.
 * 
 * This action e-mails, saves or prints a report.
 * 
 */
public class DroidDBActionOtherReport extends DroidDBAction
{
    // Output format identifiers.
    private final static short EMAIL = 0;
    private final static short SAVE_FILE = 1;
    private final static short PRINT = 2;
    private final static short BLUETOOTH_PRINT = 3;
    
    // Flag masks for this action.
    private final static short OID_RESTRICTION = 8;
    private final static short OUTPUT_FORMAT = 3;

    // Flag data calculated for this action.
    private boolean oidRestriction;
    private short outputFormat;
    
    /**
     * Default constructor that reads a Report action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherReport(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
        
        if ((getFlags() & OID_RESTRICTION) == 0)
        {
            this.oidRestriction = false;
        }
        else
        {
            this.oidRestriction = true;
        }
        
        this.outputFormat = (short)(getFlags() & OUTPUT_FORMAT);
    }
    
    /**
     * Run this action.
     */
    @Override
    public void run()
    {
        try
        {
            // Before we print, save any unsaved changes to this record.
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
        
        String reportName = new String(getCommand()).replace('\\', '/');
        reportName = new File(reportName).getName();
        if (reportName.endsWith(".drp"))
        {
            reportName = reportName.substring(0, reportName.length() - ".drp".length());
        }
        
        // Set the report restriction, if one is requested by this action.
        int oidRestriction;
        if (this.oidRestriction)
        {
            oidRestriction = getForm().getTable().getCurrentOid();
        }
        else
        {
            oidRestriction = 0;
        }
        
        try
        {
            switch (this.outputFormat)
            {
            case EMAIL:
                DroidDBReport.email(getForm(), reportName, oidRestriction);
                break;
            case SAVE_FILE:
                DroidDBReport.createFile(getForm(), reportName, oidRestriction);
                break;
            case PRINT:
                DroidDBReport.print(getForm(), reportName, oidRestriction);
                break;
            case BLUETOOTH_PRINT:
                DroidDBReport.bluetoothPrint(getForm(), reportName, oidRestriction);
                break;
            }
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
        catch (EOFException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
        catch (IOException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
        catch (DroidDBExceptionReportAndTerminate ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
        catch (ClassNotFoundException ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
        catch (OutOfMemoryError ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
        catch (Exception ex)
        {
            getForm().getCurrentlyRunningMacro().showMessage(ex.toString(), true);
        }
    }

}
