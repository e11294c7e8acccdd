/*
 * Orders contacts by sort letter, with "@" before every other letter and "#" after, and compares
 * all other letters as strings.
 */
package com.quaritix.util;

import com.quaritix.entity.Contact;

import java.util.Comparator;

/**
 * 按排序字母比较联系人，"@"排在最前，"#"排在最后
 */
public class PinyinComparator implements Comparator<Contact> {

	public int compare(Contact o1, Contact o2) {
		// Equal sort letters compare as equal before the "@" and "#" checks.
		if (o1.getSortLetter().equals(o2.getSortLetter())) {
			return 0;
		}
		if (o1.getSortLetter().equals("@")
				|| o2.getSortLetter().equals("#")) {
			return -1;
		} else if (o1.getSortLetter().equals("#")
				|| o2.getSortLetter().equals("@")) {
			return 1;
		} else {
			// Plain letters compare lexically, so "A" sorts before "B".
			return o1.getSortLetter().compareTo(o2.getSortLetter());
		}
	}

}
