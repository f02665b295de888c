/*
 * Shows the update window, loads English strings, starts the update and keeps the main thread
 * sleeping; getRootPath gives the shared working directory and exit shuts the process down.
 */
package ru.caldelia.client.update;

import java.io.File;

public class Main {
	public static void main(String[] args) {
		UpdateFrame updateFrame = new UpdateFrame();
		updateFrame.setVisible(true);
		updateFrame.toFront();
		
		try {
			Localization.get().load("en");
		} catch (UpdateException ex) {
			updateFrame.updateErrorOccurred(ex.toString());
			return;
		}
		
		updateFrame.startUpdate();
		
		// Never returns; the process ends through Main.exit or by closing the window.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex)
			{}
		}
	}

	public static String getRootPath() {
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
			return System.getenv("USERPROFILE") + File.separator + ".sphinxclient" + File.separator + "spnx-update";
		return System.getProperty("user.home") + File.separator + ".sphinxclient" + File.separator + "spnx-update";
	}
	
	public static void exit() {
		try {
			Output.get().close();
		} catch (UpdateException ex) {
			// A failed log close skips System.exit, leaving the process running.
			return;
		}
		System.exit(0);
	}
}
