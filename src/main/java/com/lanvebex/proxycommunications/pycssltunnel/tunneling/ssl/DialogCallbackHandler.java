/*
 * Shows a modal yes/no warning dialog with no parent window, then maps the option value it returns
 * to an int through a lookup table.
 */
package com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

// Asks a yes/no confirmation and translates the dialog's choice into 1 (yes) or 0
public class DialogCallbackHandler {

	/**
	 * Flat pairs of dialog result and answer; closing the dialog counts as no.
	 */
	private int[] translations = {
		JOptionPane.YES_OPTION,    1,
		JOptionPane.NO_OPTION,     0,
		JOptionPane.CLOSED_OPTION, 0,
	};

	public DialogCallbackHandler() {
	}

	public int handle(String question) {
		List questionList = new ArrayList();
		questionList.add(question);

		int choice = JOptionPane.showOptionDialog(
			null,
			questionList.toArray(),
			"Confirmation",
			JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null,
			null,
			null
		);

		int answer = 0;
		// Steps by two so i lands on a dialog result and i+1 on its answer, e.g. YES_OPTION at
		// index 0 gives 1; a result not in the table leaves 0.
		for (int i = 0; i < translations.length; i = i + 2)
			if (translations[i] == choice) {
				answer = translations[i+1];
				break;
			}
		return answer;
	}
}
