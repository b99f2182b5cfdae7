package com.beldelia.common.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timed lines to one file a day for each log name: logs/NAME_yyyy-MM-dd.log.
 */
public class SRFileLogger {

	private static final String folder = "logs";

	public static synchronized void logDaily(String name, String text) {
		// Names may carry a path (a SQLite file) or a company name; they are kept to one file name.
		String file = name.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		new File(folder).mkdirs();
		try (FileWriter writer = new FileWriter(folder + "/" + file, true)) {
			writer.write(Utils.date() + " " + text + "\n");
		} catch (IOException e) {
			System.err.println("SRFileLogger " + file + ": " + e.getMessage());
		}
	}
}
