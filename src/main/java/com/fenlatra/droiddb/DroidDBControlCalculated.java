/*
 * Shows the result of an expression in a TextView. The constructor reads the base control fields,
 * then a display format and the expression from the same stream, and sets the text alignment from
 * the data type. display evaluates the expression and converts the result to the control's data
 * type. It stores the result for getValue and for running macros, then shows it as text. If
 * evaluation or conversion fails, it shows a placeholder and a message box instead.
 */
package com.fenlatra.droiddb;

import android.view.Gravity;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

public class DroidDBControlCalculated extends DroidDBControl
   {
   private short                 format;
   private DroidDBExpression     expression;
   
   private TextView              calculated;
   private boolean               underline;
   
   private DroidDBValue          value;
   
   public DroidDBControlCalculated
      (DroidDBForm                form,
       DroidDBBufferedInputStream dis,
       DroidDBEnumControlType     controlType,
       short                     controlIndex)
      throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate 
      {
      super(form, dis, controlType, controlIndex);
      
      /* long * lpSequence      = */ dis.readByte();
      /* long * lpCookie_       = */ dis.readByte();
      
      // The two bytes before the format, and the data class byte and long string after it, are
      // read only to move past them. The single format byte is passed as both format arguments to
      // evaluate, convertToDatatype and getString.
      format   = dis.readByte();
      /* byte dataClass   = */ dis.readByte();

      /* String alternateFormat = */ dis.readLongString();
      
      // The expression is parsed straight from the stream and is the last field this constructor
      // reads.
      expression = new DroidDBExpression(dis);
      
      calculated = new TextView(form.getContext());
      // Passing false leaves focusability to the TextView's own defaults, but setView still makes
      // this control the focus listener.
      setView(calculated, false);

      // setFont reports whether the font is underlined, and display then uses setUnderlinedText
      // instead of setText.
      underline = DroidDBFont.setFont(calculated, getFontCode());
      calculated.setTextColor(getColorForeground());
      calculated.setBackgroundColor(getColorBackground());
      
      setChangeTriggersRecalc(false);
      
      // INTEGER and DOUBLE results are right-aligned; every other data type is left-aligned.
      switch (getDatatypeOfData())
         {
         case INTEGER :
         case DOUBLE  :
            calculated.setGravity(Gravity.RIGHT);
            break;
         
         default      :
            calculated.setGravity(Gravity.LEFT);
            break;
         }
      
      value = null;
      return;
      }
   
   @Override
   public boolean display() throws DroidDBExceptionNotImplemented
      {
      boolean needToWrite = false;
      
      try
         {
         //If the expression refers to other controls,
         //those controls must be set up before this runs.
         value = expression.evaluate(getForm(), format, format);
         // A zero-length string is treated like no value: the field is cleared, so getValue
         // returns null and the text shows empty.
         if (value == null)
            setValueWhenMacroIsRunning(null);
         else if (value.isZeroLengthString())
            {
            setValueWhenMacroIsRunning(null);
            value = null;
            }
         else
            {
            //Ensure the value has the datatype of the control's data
            value.convertToDatatype(getDatatypeOfData(), format, format);
            setValueWhenMacroIsRunning(value);
            }
         
         // The macro value is recorded even while a macro runs, but the TextView is updated only
         // when no macro is running.
         if (getForm().getCurrentlyRunningMacro() == null)
            {
            if (value != null)
                {
                if (underline)
                   DroidDBFont.setUnderlinedText(calculated, value.getString(format, format));
                else
                   calculated.setText(value.getString(format, format));
                }
            else
               calculated.setText("");
            }
         
         // needToWrite stays false for read-only controls and on every error path below, because
         // an exception skips this line.
         if (!getReadOnly())
            needToWrite = true;
         }
      
      catch (DroidDBExceptionConversionError e)
         {
         // Conversion and parse failures show ######, while division by zero, bad scalar arguments
         // and I/O errors show *****. Each sets both value and the macro value to null, and the
         // message box appears only outside macros.
         if (getForm().getCurrentlyRunningMacro() == null)
            {
            if (underline)
               DroidDBFont.setUnderlinedText(calculated, "######");
            else
               calculated.setText("######");
            
            DroidDBMessageBox.show(getForm().getActivity(), getForm(), R.string.err_conversion_error);
            }
         value = null;
         setValueWhenMacroIsRunning(null);
         }
      
      catch (ParseException e)
         {
         if (getForm().getCurrentlyRunningMacro() == null)
            {
            if (underline)
               DroidDBFont.setUnderlinedText(calculated, "######");
            else
               calculated.setText("######");
            
            DroidDBMessageBox.show(getForm().getActivity(), getForm(), R.string.err_conversion_error);
            }
         value = null;
         setValueWhenMacroIsRunning(null);
         }
      
      catch (DroidDBExceptionDivisionByZero e)
      	 {
      	 if (getForm().getCurrentlyRunningMacro() == null)
      	    {
      	    if (underline)
               DroidDBFont.setUnderlinedText(calculated, "*****");
      	    else      	       
      	       calculated.setText("*****");

      	    DroidDBMessageBox.show(getForm().getActivity(), getForm(), R.string.err_division_by_zero);
      	    }
      	 value = null;
         setValueWhenMacroIsRunning(null);
      	 }
      
      catch (DroidDBExceptionBadScalarArgument e)
         {
         if (getForm().getCurrentlyRunningMacro() == null)
             {
             if (underline)
                DroidDBFont.setUnderlinedText(calculated, "*****");
             else
                calculated.setText("*****");
             
             DroidDBMessageBox.show(getForm().getActivity(), getForm(), R.string.err_bad_scalar_argument);
             }
         value = null;
         setValueWhenMacroIsRunning(null);
         }
      
      catch (IOException e)
         {
         if (getForm().getCurrentlyRunningMacro() == null)
             {
             if (underline)
                DroidDBFont.setUnderlinedText(calculated, "*****");
             else
                calculated.setText("*****");
             
             // I/O errors show the exception's own text rather than a string resource.
             DroidDBMessageBox.show(getForm().getActivity(), getForm(), e.toString());
             }
         value = null;
         setValueWhenMacroIsRunning(null);
         }
      
      return needToWrite;
      }
      
   public void displayDefault()
      throws DroidDBExceptionNotImplemented
      {
      // The default display is just a fresh evaluation, and the write flag that display returns is
      // discarded.
      display();
      return;
      }
    
   public void displayNoRecord()
      {
      // Clears the macro value and, outside macros, the text; the view's enabled state is left as
      // it is.
      setValueWhenMacroIsRunning(null);
      if (getForm().getCurrentlyRunningMacro() == null)
         calculated.setText("");
      return;
      }
   
   public DroidDBValue getValue()
      {
      // Null before the first display, after any evaluation error, and when the result was an
      // empty string.
      return value;
      }
   }
