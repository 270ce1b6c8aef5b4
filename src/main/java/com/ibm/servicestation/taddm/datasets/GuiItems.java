/*
 * Loads a set of GuiItem entries from an XML resource in the plugin bundle and indexes them by id.
 * load hands an empty instance to BeanBuilder.buildBean and returns that instance, and loadDefault
 * uses GUI_ITEMS_PATH. createGui_item and addGui_item supply and register entries, and an entry
 * must have a unique, non-null id to be accepted.
 */
package com.ibm.servicestation.taddm.datasets;

import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.utils.BeanBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class GuiItems {

	final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	public static final String GUI_ITEMS_PATH = "/data/gui-items.xml";
	

	public static GuiItems loadDefault() throws IOException, SAXException {
		return load(GUI_ITEMS_PATH);
	}

	public static GuiItems load(final String file) throws IOException, SAXException {
		final BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(), file);
		final GuiItems bean = new GuiItems();
		bb.buildBean(bean);
		return bean;
	}

	private Map<String, GuiItem> items = new HashMap<String, GuiItem>();

	/**
	 * A null id throws NullPointerException and a repeated id throws IllegalArgumentException.
	 * Either way the map is left unchanged, and the first item with a given id stays.
	 */
	public void addGui_item(final GuiItem item) {
		final String id = item.getId();
		if(id == null)
			throw new NullPointerException("Missing item id");
		if(items.containsKey(id))
			throw new IllegalArgumentException("Duplicate item name: " + id);
		items.put(id, item);
	}
	
	public GuiItem createGui_item() {
		return new GuiItem();
	}

	public GuiItem getGuiItemById(final String id) {
		return items.get(id);
	}

	/**
	 * Returns a fresh list of the ids in HashMap order, so the order is not defined.
	 */
	public List<String> getGuiItemIds() {
		return new ArrayList<String>(items.keySet());
	}
	
	/**
	 * Returns the map's live values view rather than a copy, in unspecified order.
	 */
	public Iterable<GuiItem> getGuiItems() {
		return items.values();
	}
}
