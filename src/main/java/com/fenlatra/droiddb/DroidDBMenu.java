/*
 * Holds a menu as a fixed array of submenus, each with a name and a fixed array of items. An item
 * carries a name, an action type, a macro name and a macro control index. The constructor fixes
 * the number of submenus. Item setters and getters for a submenu only work after
 * setSubMenuItemCount, because its items array stays null until then and indexing it throws
 * NullPointerException. Indexes are not range-checked, so a bad index throws
 * ArrayIndexOutOfBoundsException.
 */
package com.fenlatra.droiddb;

public class DroidDBMenu {
	/**
	 * Equals the length of the subMenu array once the constructor has run.
	 */
	short subMenuCount;
	private DroidDBSubMenu[] subMenu;

	private class DroidDBSubMenu {
		private String subMenuName;
		short itemCount;
		DroidDBMenuItem[] items;
	}
	private class DroidDBMenuItem {
		private String itemName;
		DroidDBEnumActionType actionType;
		String macroName;
		short macroControlIndex;
	}
	
	/**
	 * A negative count makes the array allocation throw NegativeArraySizeException.
	 */
	public DroidDBMenu(short subMenuCount) {
		super();
		
		this.subMenuCount = subMenuCount;
		subMenu = new DroidDBSubMenu[subMenuCount];
		
		for (short subMenuIndex=0; subMenuIndex<subMenuCount; subMenuIndex++) {
			subMenu[subMenuIndex] = new DroidDBSubMenu();
			subMenu[subMenuIndex].subMenuName = null;
			subMenu[subMenuIndex].itemCount = 0;
			subMenu[subMenuIndex].items = null;
		}
	}

	public void setSubMenuName(short subMenuIndex, String subMenuName) {
		subMenu[subMenuIndex].subMenuName = subMenuName;
	}
	/**
	 * Calling this again replaces the submenu's items with fresh defaults, discarding names,
	 * actions and macros already set.
	 */
	public void setSubMenuItemCount(short subMenuIndex, short itemCount) {
		subMenu[subMenuIndex].itemCount = itemCount;
		subMenu[subMenuIndex].items = new DroidDBMenuItem[itemCount];
		
		// Defaults are no name, action NONE, no macro and control index -1 until the setters below
		// change them.
		for (short itemIndex = 0; itemIndex < itemCount; itemIndex++) {
			subMenu[subMenuIndex].items[itemIndex] = new DroidDBMenuItem();
			subMenu[subMenuIndex].items[itemIndex].itemName = null;
			subMenu[subMenuIndex].items[itemIndex].actionType = DroidDBEnumActionType.NONE;
			subMenu[subMenuIndex].items[itemIndex].macroName = null;
			subMenu[subMenuIndex].items[itemIndex].macroControlIndex = -1;
		}
	}
	public void setSubMenuItemName(short subMenuIndex, short itemIndex, String itemName) {
		subMenu[subMenuIndex].items[itemIndex].itemName = itemName;
	}
	public void setSubMenuItemActionType(short subMenuIndex, short itemIndex, DroidDBEnumActionType actionType) {
		subMenu[subMenuIndex].items[itemIndex].actionType = actionType;
	}
	public void setSubMenuItemMacroName(short subMenuIndex, short itemIndex, String macroName) {
		subMenu[subMenuIndex].items[itemIndex].macroName = macroName;
	}
	public void setSubMenuItemMacroControlIndex(short subMenuIndex, short itemIndex, short macroControlIndex) {
		subMenu[subMenuIndex].items[itemIndex].macroControlIndex = macroControlIndex;
	}

	public short getSubMenuCount() {
		return subMenuCount;
	}
	public String getSubMenuName(short subMenuIndex) {
		return subMenu[subMenuIndex].subMenuName;
	}
	public short getSubMenuItemCount(short subMenuIndex) {
		return subMenu[subMenuIndex].itemCount;
	}
	public String getSubMenuItemName(short subMenuIndex, short itemIndex) {
		return subMenu[subMenuIndex].items[itemIndex].itemName;
	}
	public DroidDBEnumActionType getSubMenuItemActionType(short subMenuIndex, short itemIndex) {
		return subMenu[subMenuIndex].items[itemIndex].actionType;
	}
	public String getSubMenuItemMacroName(short subMenuIndex, short itemIndex) {
		return subMenu[subMenuIndex].items[itemIndex].macroName;
	}
	public short getSubMenuItemMacroControlIndex(short subMenuIndex, short itemIndex) {
		return subMenu[subMenuIndex].items[itemIndex].macroControlIndex;
	}
}
