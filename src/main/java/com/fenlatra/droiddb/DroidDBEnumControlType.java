/*
 * Converts a numeric control-type code into a control-kind constant, returning CONTROL_NONE for
 * any code without a case, so the result is never null.
 */
package com.fenlatra.droiddb;

/**
 * Constants are declared in code order, so for codes 0 to 19 the returned constant's ordinal()
 * equals the code; for example, 17 gives CONTROL_GRID with ordinal 17.
 */
public enum DroidDBEnumControlType {
	CONTROL_NONE,
	CONTROL_STATIC,
	CONTROL_EDIT,
	CONTROL_MULTILINE_EDIT,
	CONTROL_CHECKBOX,
	CONTROL_DROPDOWN,
	CONTROL_RADIO,
	CONTROL_DYNAMICDROPDOWN,
	CONTROL_CALCULATED,
	CONTROL_TABBUTTON,
	CONTROL_SCRIBBLE,
	CONTROL_TIMESTAMP,
	CONTROL_JUMPBUTTON,
	CONTROL_AUTONUMBER,
	CONTROL_LOOKUP,
	CONTROL_LINE,
	CONTROL_WIRELESS,
	CONTROL_GRID,
	CONTROL_IMAGE,
	CONTROL_GRAPH;
	
	public static DroidDBEnumControlType toDroidDBEnumControlType(short from) {
		DroidDBEnumControlType dddb;
		// Unlike the action-code conversion, the whole short is switched without masking, so 256
		// or -1 give CONTROL_NONE instead of wrapping to a low code.
		switch (from) {
		case 0: dddb = CONTROL_NONE; break;
		case 1: dddb = CONTROL_STATIC; break;
		case 2: dddb = CONTROL_EDIT; break;
		case 3: dddb = CONTROL_MULTILINE_EDIT; break;
		case 4: dddb = CONTROL_CHECKBOX; break;
		case 5: dddb = CONTROL_DROPDOWN; break;
		case 6: dddb = CONTROL_RADIO; break;
		case 7: dddb = CONTROL_DYNAMICDROPDOWN; break;
		case 8: dddb = CONTROL_CALCULATED; break;
		case 9: dddb = CONTROL_TABBUTTON; break;
		case 10: dddb = CONTROL_SCRIBBLE; break;
		case 11: dddb = CONTROL_TIMESTAMP; break;
		case 12: dddb = CONTROL_JUMPBUTTON; break;
		case 13: dddb = CONTROL_AUTONUMBER; break;
		case 14: dddb = CONTROL_LOOKUP; break;
		case 15: dddb = CONTROL_LINE; break;
		case 16: dddb = CONTROL_WIRELESS; break;
		case 17: dddb = CONTROL_GRID; break;
		case 18: dddb = CONTROL_IMAGE; break;
		case 19: dddb = CONTROL_GRAPH; break;
		default:
			dddb = CONTROL_NONE;
			break;
		}

		return dddb;
	}

}
