/*
 * Base for form controls. The constructor reads one control's layout, column binding, datatypes,
 * font, colors, event macros and tab from the form's input stream, so a subclass must call it
 * first and then read its own extra fields from the same stream. Subclasses attach their Android
 * views through setView and setSecondaryView, which make this object the focus listener, so
 * gaining and losing focus runs the configured macros. The display methods enable or disable the
 * view only while no macro is running, and once encloseView has been called, getView returns the
 * scroll wrapper instead of the view.
 */
package com.fenlatra.droiddb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.EOFException;
import java.io.IOException;

public abstract class DroidDBControl implements View.OnFocusChangeListener
   {
   public static final short ALL_TABS = (short)0xFF;
   public static final short NO_COLUMN = -1;
   public static final short NO_TAB = 0xFE;
   
   /**
    * Caption heights subtracted from every control's y in the constructor: WINCE_Y always,
    * SM_CYCAPTION only when the form has tabs.
    */
   public static final int SM_CYCAPTION = 19;
   public static final int WINCE_Y      = 24;
   
   private DroidDBForm           form;
   private short                 controlIndex;
   private DroidDBEnumControlType controlType;
   
   private short                 x;
   private short                 y;
   private short                 cx;
   private short                 cy;
   
   private short                 id;
   private boolean               readOnly;
   private String                columnName;

   /**
    * Position of the bound column in the form's table definition, found by column name in the
    * constructor and replaceable through setColumnPositionWhenReading.
    */
   private int                   columnPositionWhenReading;
   private DroidDBEnumDatatype    datatypeOfControl;
   private DroidDBEnumDatatype    datatypeOfData;
   
   private short                 fontCode;
   private int                   colorForeground;
   private int                   colorBackground;
   
   private String                setFocusEventMacroName;
   private short                 setFocusEventMacroControlIndex;
   private String                killFocusEventMacroName;
   private short                 killFocusEventMacroControlIndex;
   private String                changedEventMacroName;
   private short                 changedEventMacroControlIndex;
   
   private short                 tabControlTab;  //ALL_TABS = all tabs
   
   private View                  view;
   private View                  secondaryView;
   private ViewGroup             enclosingView;
   
   private boolean               changeTriggersRecalc;
   
   /**
    * Value a subclass records during display so that a running macro can read it through
    * getValueWhenMacroIsRunning.
    */
   private DroidDBValue          valueWhenMacroIsRunning;

   //=ctor===========================
   
   public DroidDBControl
      (DroidDBForm                form,
       DroidDBBufferedInputStream dis,
       DroidDBEnumControlType     controlType,
       short                     controlIndex)
      throws EOFException,
             IOException,
             DroidDBExceptionNotImplemented,
             DroidDBExceptionReportAndTerminate
      {
      this.form                   = form;
      this.controlType            = controlType;
      this.controlIndex           = controlIndex;
      
      // Fields are read in a fixed order that must match the stream layout: position and size, id,
      // read-only flag, column name, both datatypes, font, colors, the three macro name and index
      // pairs, an unused byte and the tab. Reading one out of order shifts every later field.
      x                           = dis.readShort();
      y                           = dis.readShort();
      cx                          = dis.readShort();
      cy                          = dis.readShort();
      
      //Remove the caption heights from the vertical position
      y                           -= WINCE_Y;
      // Example: a stored y of 100 becomes 76, or 57 on a form with tabs.
      if (form.getCountTabs() > 0)
         y -= SM_CYCAPTION;
      
      id                          = dis.readShort();
      readOnly                    = dis.readByteAsBoolean();
      columnName                  = dis.readString();
      
      columnPositionWhenReading   = form.getTableDefinition().findColumnPositionWhenReading(columnName);
         
      datatypeOfControl           = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
      datatypeOfData              = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
      
      // The font face name that follows is read and discarded only to keep the stream position
      // right.
      fontCode                    = dis.readShort();
      /* String fontFaceName        = */ dis.readString();
      
      // Dropdown heights ignore the stored cy and are rebuilt from the font. A font under 18
      // points gets twice its pixel height plus one, so 20 pixels becomes 41, while larger fonts
      // add a quarter of the density instead.
      if (   controlType == DroidDBEnumControlType.CONTROL_DROPDOWN
          || controlType == DroidDBEnumControlType.CONTROL_DYNAMICDROPDOWN)
         {
         //Dropdown height is derived from the font size
         cy = DroidDBFont.pointSizeToPixels(fontCode, form.getDensity());
         
         if (DroidDBFont.pointSize(fontCode) < 18)
      	    {
            cy = (short)(cy + cy + 1);
      	    }
         else
      	    {
      	    cy += (form.getDensity() / 4);
      	    }
         
         //Undo the scaling factor, rounding to the nearest pixel
         cy = (short)(cy / form.getScalingFactor() + 0.5);
         }
       
      colorForeground                     = dis.readColor();
      colorBackground                     = dis.readColor();
      
      setFocusEventMacroName              = dis.readString();
      setFocusEventMacroControlIndex      = dis.readShort();
      // Only tab buttons skip validation of the set-focus macro; the kill-focus and changed macros
      // are validated for every control type.
      if (controlType != DroidDBEnumControlType.CONTROL_TABBUTTON)
         DroidDBForm.validateMacroName(setFocusEventMacroName, setFocusEventMacroControlIndex);
         
      killFocusEventMacroName             = dis.readString();
      killFocusEventMacroControlIndex     = dis.readShort();
      DroidDBForm.validateMacroName(killFocusEventMacroName, killFocusEventMacroControlIndex);
      
      changedEventMacroName               = dis.readString();
      changedEventMacroControlIndex       = dis.readShort();
      DroidDBForm.validateMacroName(changedEventMacroName, changedEventMacroControlIndex);
      
      /*byte boolRecalculate = */ dis.readByte();

      // The tab the control sits on, or ALL_TABS. setFocus switches the form to this tab before
      // focusing the view.
      tabControlTab  = dis.readByte();

      // Views start empty, and subclasses attach them afterwards with setView and
      // setSecondaryView.
      view = null;
      secondaryView = null;
      enclosingView = null;
      
      changeTriggersRecalc = false;

      return;
      }

   //=operations=====================
   
   public void encloseView(View viewToEnclose)
      {
      //Enclose the view inside a scroller
      enclosingView = new ScrollView(form.getContext());
      // The scroller takes the control's background color so the area around the enclosed view
      // matches it. After this call getView returns the scroller, so hideShow acts on the wrapper.
      enclosingView.setBackgroundColor(getColorBackground());
      enclosingView.addView(viewToEnclose, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      return;
      }
   
   public void setFocus()
      {
      // The control's tab is made current before focus is requested. The raw view, not the
      // scroller, receives the focus request.
      form.setCurrentTab(tabControlTab);
         
      if (view != null)
         view.requestFocus();
      return;
      }  
 
   public void hideShow(boolean hide)
      {
      // Uses getView, so an enclosed control hides its scroller together with the view inside it.
      // INVISIBLE keeps the control's space in the layout.
      if (getView() != null)
         {
         if (hide)
            getView().setVisibility(View.INVISIBLE);
         else 
            getView().setVisibility(View.VISIBLE);
         }
      
      if (getSecondaryView() != null)
         {
         if (hide)
            getSecondaryView().setVisibility(View.INVISIBLE);
         else
            getSecondaryView().setVisibility(View.VISIBLE);
         }
      
      return;
      }
   
   public boolean display() throws DroidDBExceptionNotImplemented
      {
      // Outside macros, only editable controls are enabled; read-only views keep whatever enabled
      // state they had. The base version always returns true.
      if (form.getCurrentlyRunningMacro() == null)
         {
         if (view != null && !getReadOnly())
            view.setEnabled(true);
         }
      return true;
      }
    
   public void displayDefault() throws DroidDBExceptionNotImplemented
      {
      //Editable fields enable themselves
      if (form.getCurrentlyRunningMacro() == null)
         {
         if (view != null && !getReadOnly())
            view.setEnabled(true);
         }
      }
      
   public void displayNoRecord()
      {
      //Disable the view when there is no current record
      if (form.getCurrentlyRunningMacro() == null)
         {
         // Unlike display, this disables read-only and editable views alike.
         if (view != null)
            view.setEnabled(false);
         }
      }
   
   //=event handlers=================
    
   public void onFocusChange(View view, boolean hasFocus)
      {
      if (hasFocus)
         {
	     // An empty macro name means no macro is configured, so nothing runs; otherwise the stored
	     // control index is handed to the macro runner.
	     if (setFocusEventMacroName.length() != 0)
	        DroidDBMacro.runMacro(form, setFocusEventMacroControlIndex);
         // Here view is the parameter, meaning the view that just gained focus, which may be the
         // secondary view rather than the main one.
         if (form.getPerformClickOnGetFocus())
            view.performClick();
         }
      
      else
         {
	      if (killFocusEventMacroName.length() != 0)
	         DroidDBMacro.runMacro(form, killFocusEventMacroControlIndex);
	      }
      
      return;
      }

   //=field accessors================
   
   public void setColumnPositionWhenReading(int columnPositionWhenReading)
      {
      this.columnPositionWhenReading = columnPositionWhenReading;
      return;
      }

   public void setView(View view, boolean genericViewDoesFocus)
      {
      this.view = view;
      // Being focusable in touch mode lets a tap give the view focus, and gaining focus is what
      // triggers the set-focus handling in onFocusChange.
      if (genericViewDoesFocus && view != null)
         {
         view.setFocusable(true);
         view.setFocusableInTouchMode(true);
         }
      
      if (view != null)
         view.setOnFocusChangeListener(this);
      
      return;
      }
   
   public void setSecondaryView(View secondaryView, boolean secondaryViewGetsFocus)
      {
      this.secondaryView = secondaryView;
      if (secondaryViewGetsFocus && secondaryView != null)
         {
         secondaryView.setFocusable(true);
         secondaryView.setFocusableInTouchMode(true);
         }
      
      if (secondaryView != null)
         {
         // A control with a secondary view is widened to at least 27 units; any narrower stored
         // width is raised to 27.
         if (cx < 27) //Minimum width
            cx = 27;
         
         secondaryView.setOnFocusChangeListener(this);
         }
      
      return;
      }
   
   public void close()
      {
      return;
      }
   
   //=getters=========================
   
   public DroidDBForm getForm()
      {
      return form;
      }
   
   public DroidDBEnumControlType getControlType()
      {
      return controlType;
      }
   
   public short getControlIndex()
      {
      return controlIndex;
      }
   
   public short getX()
      {
      return x;
      }
   
   public short getY()
      {
      return y;
      }
   
   public short getCx()
      {
      return cx;
      }
   
   public short getCy()
      {
      return cy;
      }
   
   public short getId()
      {
      return id;
      }
   
   public boolean getReadOnly()
      {
      return readOnly;
      }
   
   public String getColumnName()
      {
      return columnName;
      }
   
   public int getColumnPositionWhenReading()
      {
      return columnPositionWhenReading;
      }
   
   public DroidDBEnumDatatype getDatatypeOfControl()
      {
      return datatypeOfControl;
      }
   
   public DroidDBEnumDatatype getDatatypeOfData()
      {
      return datatypeOfData;
      }
   
   public short getFontCode()
      {
      return fontCode;
      }
   
   public int getColorForeground()
      {
      return colorForeground;
      }
   
   public int getColorBackground()
      {
      return colorBackground;
      }
   
   public String getSetFocusEventMacroName()
      {
      return setFocusEventMacroName;
      }
   
   public short getSetFocusEventMacroControlIndex()
      {
      return setFocusEventMacroControlIndex;
      }
   
   public short getKillFocusEventMacroControlIndex()
      {
      return killFocusEventMacroControlIndex;
      }
   
   public short getChangedEventMacroControlIndex()
      {
      return changedEventMacroControlIndex;
      }
   
   public String getChangedEventMacroName()
      {
      return changedEventMacroName;
      }
   
   /**
    * Pressed events share the changed-event macro index; there is no separate pressed macro field.
    */
   public short getPressedEventMacroControlIndex()
      {
      return getChangedEventMacroControlIndex();
      }
   
   public short getTabControlTab()
      {
      return tabControlTab;
      }
   
   public View getView()
      {
      // The scroller from encloseView takes precedence over the raw view.
      return enclosingView != null ? enclosingView : view;
      }
 
   public View getSecondaryView()
      {
      return secondaryView;
      }
   
   public boolean getChangeTriggersRecalc()
      {
      return changeTriggersRecalc;
      }
   
   //=== setters =======================================================
   
   public void setChangeTriggersRecalc(boolean changeTriggersRecalc)
      {
      this.changeTriggersRecalc = changeTriggersRecalc;
      return;
      }
   
   public void setTabControlTab(short tabControlTab)
      {
      this.tabControlTab = tabControlTab;
      return;
      }
   
   public void setValueWhenMacroIsRunning(DroidDBValue value)
      {
      valueWhenMacroIsRunning = value;
      return;
      }
   
   //=== Polymorphs that don't have default behavior ===================
   
   public abstract DroidDBValue getValue() throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError;

   public DroidDBValue getValueWhenMacroIsRunning()
      {
      return valueWhenMacroIsRunning;
      }
   }
