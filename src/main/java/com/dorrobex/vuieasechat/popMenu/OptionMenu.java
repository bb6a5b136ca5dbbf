package com.dorrobex.vuieasechat.popMenu;

/**
 * One entry of a PopupMenuView / OptionMenuView menu: its title.
 */
public class OptionMenu {

	private String title;

	public OptionMenu(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
