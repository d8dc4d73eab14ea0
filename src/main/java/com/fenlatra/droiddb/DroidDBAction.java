/*
 * Holds the settings that every form action has: the owning form and control, the action type,
 * flags, startup and close-form switches, a command string, an expression and a tab-order target.
 * One constructor decodes these from a binary stream in a fixed order; the other two set defaults
 * for a jump-button action on a control or a form-level action of a given type. Subclasses supply
 * run().
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public abstract class DroidDBAction
{
	public static final short TABORDERCONTROL_NONE = -1;

	private static final short COMMUNICATION_PORT_NONE = 255;
	private static final short COMMUNICATION_PORT_INFRARED = 0;

	private DroidDBForm form;
	private DroidDBControl control;
	private DroidDBEnumActionType actionType;
	private short flags;
	private short skipIfNotFound;
	private boolean runOnStartup;
	private boolean closeForm;
	private String command;
	private DroidDBExpression expression;
	private short tabOrderControl;

	/**
	 * Reads the fields in the order the stream stores them, and the short after skipIfNotFound is
	 * read and dropped. Any change to this order misaligns every later read.
	 */
	public DroidDBAction (DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException,  IOException
	{
		this.form = form;
		this.control = control;
		this.actionType =  actionType;

		flags = dis.readByte();
		skipIfNotFound = dis.readShort();

		dis.readShort();

		runOnStartup = dis.readByteAsBoolean();

		closeForm = dis.readByteAsBoolean();

		// runOnStartup is kept only for macro-begin and move-to-region actions and is forced false
		// for all others.
		if (actionType == DroidDBEnumActionType.OTHER_MACRO_BEGIN || actionType == DroidDBEnumActionType.OTHER_MOVETOREGION)
			;
		else
			runOnStartup = false;


		command = dis.readLongString();

		expression = new DroidDBExpression(dis);

		tabOrderControl = dis.readShort();

		// Communication and SMS-send actions carry a port byte. Open on a non-infrared port, or
		// SMS send on a port that is neither infrared nor none, is followed by an int and four
		// bytes. Open or SMS send on the infrared port is followed by one byte. These extra values
		// are read only to move past them.
		if (actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_OPEN || actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_SEND || actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_RECEIVE || actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_CLOSE || actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_GPS || actionType == DroidDBEnumActionType.OTHER_SMS_SEND)
		{
			short port = dis.readByte();
			
			if ((actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_OPEN && port != COMMUNICATION_PORT_INFRARED) || (actionType == DroidDBEnumActionType.OTHER_SMS_SEND && port != COMMUNICATION_PORT_INFRARED && port != COMMUNICATION_PORT_NONE))
			{
				dis.readInt();
				dis.readByte();
				dis.readByte();
				dis.readByte();
				dis.readByte();
			}
			else if ((actionType == DroidDBEnumActionType.OTHER_COMMUNICATION_OPEN && port == COMMUNICATION_PORT_INFRARED) || (actionType == DroidDBEnumActionType.OTHER_SMS_SEND && port == COMMUNICATION_PORT_INFRARED))
				dis.readByte();
		}					

	}

	public DroidDBAction (DroidDBForm form, DroidDBControl control)
	{
		this.form = form;
		this.control = control;
		actionType = DroidDBEnumActionType.OTHER_JUMPBUTTON;
		flags = 0;
		skipIfNotFound = 0;
		runOnStartup = false;
		closeForm = false;
		command = "";
		expression = null;
		tabOrderControl = TABORDERCONTROL_NONE;
	}

	/**
	 * A form-level action with no control, an empty command and a null expression.
	 */
	public DroidDBAction (DroidDBForm form, DroidDBEnumActionType action)
	{
		this.form = form;
		this.control = null;
		actionType = action;
		flags = 0;
		skipIfNotFound = 0;
		runOnStartup = false;
		closeForm = false;
		command = "";
		expression = null;
		tabOrderControl = TABORDERCONTROL_NONE;
	}

    public abstract void run();
    
    public DroidDBEnumActionType getActionType()
    {
    	return actionType;
    }

    public DroidDBExpression getExpression()
    {
    	return expression;
    }

    public short getFlags()
    {
    	return flags;
    }

    public short getTabOrderControl()
    {
    	return tabOrderControl;
    }

    /**
     * Returns 0 here, and a subclass may override it.
     */
    public int getSkipCount()
    {
    	return 0;
    }

    public short getSkipIfNotFound()
    {
    	return skipIfNotFound;
    }

    public boolean getRunOnStartup()
    {
    	return runOnStartup;
    }
    
    public boolean getCloseForm()
    {
    	return closeForm;
    }
    
    public String getCommand()
    {
    	return command;
    }
    
    public DroidDBForm getForm ()
    {
    	return form;
    }
    
    public DroidDBControl getControl ()
    {
    	return control;
    }
}
