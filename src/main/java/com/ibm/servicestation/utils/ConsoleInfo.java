package com.ibm.servicestation.utils;

/**
 * Builds the help text of a console command provider.
 */
public class ConsoleInfo {

	private String caption;
	private final StringBuilder commands = new StringBuilder();

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** Adds a command with its arguments. */
	public void addCommand(String name, String usage, String description) {
		// One line per command: tab, name, optional usage, " - " and the description, e.g. "\tlist
		// [n] - Lists items".
		commands.append('\t').append(name);
		if (usage != null)
			commands.append(' ').append(usage);
		commands.append(" - ").append(description).append('\n');
	}

	/** Adds a command without arguments. */
	public void addCommand(String name, String description) {
		addCommand(name, null, description);
	}

	/** Returns the caption line followed by one line for each command. */
	public String getHelp() {
		final StringBuilder sb = new StringBuilder();
		// Without a caption, only the command lines are returned.
		if (caption != null)
			sb.append("---").append(caption).append("---\n");
		return sb.append(commands).toString();
	}
}
