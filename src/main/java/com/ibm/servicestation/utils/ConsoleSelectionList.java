package com.ibm.servicestation.utils;

import java.util.ArrayList;

import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * A captioned list whose items are picked on the console by their index, starting at 0.
 */
public abstract class ConsoleSelectionList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final String caption;
	/**
	 * -1 means nothing is selected.
	 */
	private int current = -1;

	public ConsoleSelectionList(String caption) {
		this.caption = caption;
	}

	/** Fills the list. */
	public abstract void load();

	/**
	 * Makes the item at the index the current one and returns it.
	 *
	 * @throws IndexOutOfBoundsException when there is no such item
	 */
	public T select(int index) {
		// get runs first, so a bad index throws and leaves the current selection unchanged.
		final T item = get(index);
		current = index;
		return item;
	}

	/** Prints the caption and every item with its index. */
	public void printAllOn(CommandInterpreter ci) {
		ci.println("---" + caption + "---");
		for (int i = 0; i < size(); i++)
			ci.println("\t" + i + " - " + get(i));
	}

	/** Prints the current item with its index. */
	public void printCurrentOn(CommandInterpreter ci) {
		// The range check also covers a list that shrank after the selection was made.
		if (current >= 0 && current < size())
			ci.println(caption + ": " + current + " - " + get(current));
		else
			ci.println(caption + ": none selected");
	}
}
