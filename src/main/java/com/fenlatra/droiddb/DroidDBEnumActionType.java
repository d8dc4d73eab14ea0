/*
 * Enumerates action and event kinds and converts one-byte numeric codes, passed in as shorts, into
 * them. Only the low byte of the input matters. Codes without a case, including every value from
 * 0x01 to 0x66, map to NONE, so the conversion never throws and never returns null. Each constant
 * other than NONE is produced by exactly one code.
 */
package com.fenlatra.droiddb;

/**
 * Declaration order does not follow the numeric codes, so ordinal() is not the code. For example,
 * RECORD_SEARCH_OR_GREATER is declared among the other search constants but is produced from 0xA4.
 */
public enum DroidDBEnumActionType {
	NONE,
	RECORD_FIRST,
	RECORD_PREV,				
	RECORD_NEXT, 
	RECORD_LAST, 
	RECORD_ABSOLUTE,
	RECORD_RELATIVE,
	RECORD_OID,				
	RECORD_PRINT,
	RECORD_SAVE,
	RECORD_INSERT,
	RECORD_DUPLICATE,
	RECORD_DELETE,
	RECORD_SEARCH,
	RECORD_SEARCH_VALUE,
	RECORD_SEARCH_AND_INSERT,
	RECORD_SEARCH_OR_FAIL,
	RECORD_SEARCH_OR_GREATER,
	RECORD_SEARCH_NEXT_EQUAL,
	RECORD_EXIT,
	EDIT_UNDO,				
	EDIT_CUT,
	EDIT_COPY,
	EDIT_PASTE,
	EDIT_BEAMONE,
	EDIT_BEAMALL,
	EDIT_BEAMRECEIVE,
	OPTIONS_VIEW_BUTTON,					
	OPTIONS_VIEW,
	OPTIONS_ZOOM,
	OPTIONS_FILTER_CUSTOM,
	OPTIONS_FILTER_OFF,
	OPTIONS_FILTER_PREDEFINED,
	OPTIONS_IMPORT,
	OPTIONS_EXPORT,
	OPTIONS_CLEAR, 
	OPTIONS_RECALC,
	OPTIONS_ABOUT,
	OPTIONS_HELP,
	OTHER_MOVETOREGION,
	OTHER_RUN_EXTERNAL,
	OTHER_RUN_OTHER,
	OTHER_REPORT,
	OTHER_SKIP,
	OTHER_MESSAGE,
	OTHER_TOAST,
	OTHER_ASSIGN,
	OTHER_COMMUNICATION_OPEN,
	OTHER_COMMUNICATION_SEND,
	OTHER_COMMUNICATION_RECEIVE,
	OTHER_COMMUNICATION_CLOSE,
	OTHER_COMMUNICATION_GPS,
	OTHER_MENABLE_OFF,
	OTHER_MENABLE_SYNCH,
	OTHER_MENABLE_ON,
	OTHER_MENABLE_GETFILE,
	OTHER_MENABLE_PUTFILE,
	OTHER_SLEEP,
	OTHER_SORT,
	OTHER_BEEP,
	OTHER_SETALARM,
	OTHER_SMS_SEND,
	OTHER_SMS_RECEIVE,
	OTHER_RUN_MACRO,
	OTHER_MACRO_BEGIN,
	OTHER_MACRO_LABEL,
	OTHER_MACRO_RETURN,
	OTHER_MACRO_ABORT,
	OTHER_HIDE_SHOW,
	OTHER_SETFOCUS,
	OTHER_TIMER,
	OTHER_JUMPBUTTON,
	OTHER_TIMESTAMP,
	OTHER_DIAL,
	OTHER_FILE_OPEN,
	OTHER_FILE_READ,
	OTHER_FILE_WRITE,
	OTHER_FILE_CLOSE,
	OTHER_FILE_DELETE,
	OTHER_GRID,
	OTHER_SELECTTAB,
	OTHER_BARCODE,
	OTHER_COMPASS,
	EVENT_UP,
	EVENT_LEFT,
	EVENT_ACTION,
	EVENT_RIGHT,
	EVENT_DOWN,
	EVENT_BUTTON1,
	EVENT_BUTTON2,
	EVENT_BUTTON3,
	EVENT_BUTTON4,
	EVENT_LEAVEREC,
	EVENT_ROTATE,
	EVENT_SHOWREC,
	EVENT_SELECTTAB,
	EVENT_13,
	EVENT_14,
	EVENT_15,
	EVENT_16,
	EVENT_17,
	EVENT_18,
	EVENT_19;
	
	/**
	 * Every path assigns a constant, so the result is non-null for any short value.
	 */
	public static DroidDBEnumActionType toDroidDBEnumActionType(short from) {
		DroidDBEnumActionType dddb;
		// Masking with 0xff keeps only the low byte, giving 0 to 255 even for negative input. For
		// example, 0x0167 becomes 0x67 and yields RECORD_FIRST, while -1 becomes 0xFF, which has
		// no case and yields NONE.
		switch ((short)(from & 0xff)) {
		case 0x00: dddb = NONE; break;
		case 0x67: dddb = RECORD_FIRST; break;				
		case 0x68: dddb = RECORD_PREV; break;
		case 0x69: dddb = RECORD_NEXT; break;
		case 0x6A: dddb = RECORD_LAST; break;
		case 0x6B: dddb = RECORD_ABSOLUTE; break;
		case 0x6C: dddb = RECORD_RELATIVE; break;
		case 0x6D: dddb = RECORD_OID; break;				
		case 0x6E: dddb = RECORD_PRINT; break;
		case 0x6F: dddb = RECORD_SAVE; break;
		case 0x70: dddb = RECORD_INSERT; break;
		case 0x71: dddb = RECORD_DUPLICATE; break;
		case 0x72: dddb = RECORD_DELETE; break;
		case 0x73: dddb = RECORD_SEARCH; break;
		case 0x74: dddb = RECORD_SEARCH_VALUE; break;
		case 0x75: dddb = RECORD_SEARCH_AND_INSERT; break;
		case 0x76: dddb = RECORD_SEARCH_OR_FAIL; break;
		// 0x77 yields RECORD_SEARCH_NEXT_EQUAL, while the search-or-greater constant declared just
		// before it in the enum comes from 0xA4.
		case 0x77: dddb = RECORD_SEARCH_NEXT_EQUAL; break;
		case 0x78: dddb = RECORD_EXIT; break;
		case 0x79: dddb = EDIT_UNDO; break;				
		case 0x7A: dddb = EDIT_CUT; break;
		case 0x7B: dddb = EDIT_COPY; break;
		case 0x7C: dddb = EDIT_PASTE; break;
		case 0x7D: dddb = OPTIONS_VIEW_BUTTON; break;					
		case 0x7E: dddb = OPTIONS_VIEW; break;
		case 0x7F: dddb = OPTIONS_ZOOM; break;
		case 0x80: dddb = OPTIONS_FILTER_CUSTOM; break;
		case 0x81: dddb = OPTIONS_FILTER_OFF; break;
		case 0x82: dddb = OPTIONS_IMPORT; break;
		case 0x83: dddb = OPTIONS_EXPORT; break;
		case 0x84: dddb = OPTIONS_CLEAR; break; 
		case 0x85: dddb = OPTIONS_RECALC; break;
		case 0x86: dddb = OPTIONS_ABOUT; break;
		case 0x87: dddb = OPTIONS_HELP; break;
		// The cases run in code order, not enum order. After the consecutive 0x67 to 0x87 block,
		// codes such as 0x8B (OPTIONS_FILTER_PREDEFINED), 0x8C to 0x8E (the beam edits) and 0xA4
		// return constants from earlier enum groups, so look a code up by its value rather than by
		// its neighbours.
		case 0x88: dddb = OTHER_MOVETOREGION; break;
		case 0x89: dddb = OTHER_RUN_EXTERNAL; break;
		case 0x8A: dddb = OTHER_REPORT; break;
		case 0x8B: dddb = OPTIONS_FILTER_PREDEFINED; break;
		case 0x8C: dddb = EDIT_BEAMONE; break;
		case 0x8D: dddb = EDIT_BEAMALL; break;
		case 0x8E: dddb = EDIT_BEAMRECEIVE; break;
		case 0x8F: dddb = OTHER_SKIP; break;
		case 0x90: dddb = OTHER_MESSAGE; break;
		case 0x91: dddb = OTHER_ASSIGN; break;
		case 0x92: dddb = OTHER_COMMUNICATION_OPEN; break;
		case 0x93: dddb = OTHER_COMMUNICATION_SEND; break;
		case 0x94: dddb = OTHER_COMMUNICATION_RECEIVE; break;
		case 0x95: dddb = OTHER_COMMUNICATION_CLOSE; break;
		case 0x96: dddb = OTHER_COMMUNICATION_GPS; break;					
		case 0x97: dddb = OTHER_MENABLE_OFF; break;
		case 0x98: dddb = OTHER_MENABLE_SYNCH; break;
		case 0x99: dddb = OTHER_MENABLE_ON; break;
		case 0x9A: dddb = OTHER_SLEEP; break;
		case 0x9B: dddb = OTHER_SORT; break;
		case 0x9C: dddb = OTHER_BEEP; break;
		case 0x9D: dddb = OTHER_SETALARM; break;
		case 0x9E: dddb = OTHER_SMS_SEND; break;	
		// The macro-flow constants are spread out by code: 0x9F run, 0xA0 begin, 0xA1 return, 0xA7
		// abort and 0xB3 label.
		case 0x9F: dddb = OTHER_RUN_MACRO; break;
		case 0xA0: dddb = OTHER_MACRO_BEGIN; break;
		case 0xA1: dddb = OTHER_MACRO_RETURN; break;
		case 0xA2: dddb = OTHER_HIDE_SHOW; break;				
		case 0xA3: dddb = OTHER_SETFOCUS; break;
		case 0xA4: dddb = RECORD_SEARCH_OR_GREATER; break;
		case 0xA5: dddb = OTHER_MENABLE_GETFILE; break;
		case 0xA6: dddb = OTHER_MENABLE_PUTFILE; break;
		case 0xA7: dddb = OTHER_MACRO_ABORT; break;
		case 0xA8: dddb = OTHER_TIMER; break;
		case 0xA9: dddb = OTHER_JUMPBUTTON; break;
		case 0xAA: dddb = OTHER_TIMESTAMP; break;
		case 0xAB: dddb = OTHER_DIAL; break;
		case 0xAC: dddb = OTHER_FILE_OPEN; break;
		case 0xAD: dddb = OTHER_FILE_READ; break;					
		case 0xAE: dddb = OTHER_FILE_WRITE; break;
		case 0xAF: dddb = OTHER_FILE_CLOSE; break;
		case 0xB0: dddb = OTHER_FILE_DELETE; break;
		case 0xB1: dddb = OTHER_SMS_RECEIVE; break;
		case 0xB2: dddb = OTHER_GRID; break;
		case 0xB3: dddb = OTHER_MACRO_LABEL; break;
		case 0xB4: dddb = OTHER_SELECTTAB; break;
		case 0xB5: dddb = OTHER_BARCODE; break;
		case 0xB6: dddb = OTHER_RUN_OTHER; break;
		case 0xB7: dddb = OTHER_TOAST; break;
		case 0xB8: dddb = OTHER_COMPASS; break;
		// 0xB9 to 0xBD have no case and fall through to NONE; the event codes start at 0xBE and
		// run without gaps to 0xD1.
		case 0xBE: dddb = EVENT_UP; break;
		case 0xBF: dddb = EVENT_LEFT; break;
		case 0xC0: dddb = EVENT_ACTION; break;
		case 0xC1: dddb = EVENT_RIGHT; break;
		case 0xC2: dddb = EVENT_DOWN; break;					
		case 0xC3: dddb = EVENT_BUTTON1; break;
		case 0xC4: dddb = EVENT_BUTTON2; break;
		case 0xC5: dddb = EVENT_BUTTON3; break;
		case 0xC6: dddb = EVENT_BUTTON4; break;
		case 0xC7: dddb = EVENT_LEAVEREC; break;
		case 0xC8: dddb = EVENT_ROTATE; break;
		case 0xC9: dddb = EVENT_SHOWREC; break;
		case 0xCA: dddb = EVENT_SELECTTAB; break;
		case 0xCB: dddb = EVENT_13; break;				
		case 0xCC: dddb = EVENT_14; break;
		case 0xCD: dddb = EVENT_15; break;
		case 0xCE: dddb = EVENT_16; break;
		case 0xCF: dddb = EVENT_17; break;
		case 0xD0: dddb = EVENT_18; break;
		case 0xD1: dddb = EVENT_19; break;
		// Unlisted codes, including 0xD2 to 0xFF, give NONE, which the caller cannot tell apart
		// from an explicit 0x00.
		default:
			dddb = NONE;
			break;
		}

		return dddb;
	}

}
