/*
 * Keeps a set of permitted item strings; isPermitted is a membership test, and adding an item
 * twice has no effect.
 */
package com.talvato.sas.generic.model;

import java.util.HashSet;
import java.util.Set;

public class Permission {
	
	private Set<String> permittedItems = new HashSet<String>();

	public Set<String> getPermittedItems() {
		return permittedItems;
	}
	
	public boolean isPermitted(String item) {
		return this.permittedItems.contains(item);
	}
	
	public void addPermission(String item) {
		this.permittedItems.add(item);
	}

}
