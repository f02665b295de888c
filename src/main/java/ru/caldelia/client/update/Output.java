/*
 * Appends timestamped lines to Output.txt in the updater's root directory through one shared
 * instance. The first log call creates the file if needed and opens it in append mode. close
 * releases it and lets a later log call reopen it.
 */
package ru.caldelia.client.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Technical class: allows to store information while the updater is working
 */
public class Output {
	private static Output instance;
	
	public static Output get() {
		if (instance == null)
			instance = new Output();
		return instance;
	}
	
	private BufferedWriter writer;
	
	public Output() {
		writer = null;
	}
	
	private void open() throws UpdateException {
		File output = new File(Main.getRootPath() + File.separator + "Output.txt");
		if (!output.exists()) {
			try {
				// The directory from getRootPath must already exist, otherwise createNewFile
				// throws IOException. A false return is raised here as an UpdateException, which
				// passes the IOException catch untouched.
				if (!output.createNewFile())
					throw new UpdateException(
							Localization.get().getStr("AutoUpdate.Error.Create.File.Exist", output.getAbsolutePath())
							);
			} catch (IOException ex) {
				throw new UpdateException(
						ex, Localization.get().getStr("AutoUpdate.Error.Create.File", output.getAbsolutePath())
						);
			}
		}
		
		try {
			writer = new BufferedWriter(new FileWriter(output, true));
		} catch (IOException ex) {
			throw new UpdateException(
					ex, Localization.get().getStr("AutoUpdate.Error.File.Open", output.getAbsolutePath())
					);
		}
	}
	
	public void log(String s) throws UpdateException {
		if (writer == null)
			open();
		
		try {
			// Lines stay buffered until the buffer fills or close runs.
			writer.write((new Date()).toString());
			writer.write("; ");
			writer.write(s);
			writer.newLine();
		} catch (IOException ex) {
			throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.WriteToOutput", s));
		}
	}
	
	public void close() throws UpdateException {
		if (writer == null)
			return;
		
		try {
			writer.close();
			// Cleared only after a successful close, so a later log call reopens the file.
			writer = null;
		} catch (IOException ex) {
			throw new UpdateException(ex, Localization.get().getStr("AutoUpdate.Error.File.Close", "Output.txt")); 
		}
	}
}
