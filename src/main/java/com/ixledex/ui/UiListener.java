package com.ixledex.ui;

/**
 * Told by the widgets when the host should show or hide its soft keyboard.
 */
public interface UiListener {
	public void showKeyboard();

	public void hideKeyboard();
}
