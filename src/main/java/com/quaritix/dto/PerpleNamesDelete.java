/*
 * Serializable holder for a list of Person; isContains scans it in order for an exact number match
 * and answers false when the list is null.
 */
package com.quaritix.dto;

import java.io.Serializable;
import java.util.List;

public class PerpleNamesDelete implements Serializable{

	List<Person> names;

	public List<Person> getNames() {
		return names;
	}

	public void setNames(List<Person> names) {
		this.names = names;
	}
	public boolean isContains(String number){
		boolean isContain = false;
		if(names==null) return false;
		for(Person person:names){
			// Each Person must have a non-null number, since equals is called on it.
			if(person.getNumber().equals(number)){
				isContain=true;
				break; 
			}
		}
		return isContain;
	}
}
