/*
 * Data access for Contact rows, kept as one lazily created shared instance that works through the
 * application-wide FinalDb returned by MainApp. Reads are limited to rows whose admin column
 * equals the current username. Save, update and delete act on whatever Contact object is passed
 * in.
 */
package com.quaritix.dao;

import com.quaritix.MainApp;
import com.quaritix.entity.Contact;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class ContactDao {

	private static ContactDao contactDao;

	/**
	 * The first call also makes sure the Contact table exists, so later queries need no check of
	 * their own.
	 */
	public static ContactDao getInstance() {
		if (contactDao == null) {
			contactDao = new ContactDao();
			MainApp.getInstance().getDb().checkTableExist(Contact.class);
		}
		return contactDao;
	}
	
	public List<Contact> getUserContacts(){
		FinalDb db = MainApp.getInstance().getDb();
		String admin = MainApp.getInstance().getUsername();
		return db.findAllByWhere(Contact.class, " admin='"+escapeSql(admin)+"'");
	}
	public Contact saveUserContact(Contact contact){
		MainApp.getInstance().getDb().saveBindId(contact);
		return contact;
	}
	
	public void updateUserContact(Contact contact){
		MainApp.getInstance().getDb().update(contact);
	}
	public void deleteUserContact(Contact contact){
		MainApp.getInstance().getDb().delete(contact);
	}
	
	public Contact getContactById(long id){
		return MainApp.getInstance().getDb().findById(id, Contact.class);
	}
	/**
	 * Returns the first matching row in the order the database yields it, or null when the phone
	 * has no contact under the current user.
	 */
	public Contact getContactByPhone(String phone){
		FinalDb db = MainApp.getInstance().getDb();
		String admin = MainApp.getInstance().getUsername();
		List<Contact> contacts = db.findAllByWhere(Contact.class, " phone='"+escapeSql(phone)+"'  and admin='"+escapeSql(admin)+"'");
		if(contacts==null||contacts.size()==0){
			return null;
		}
		return contacts.get(0);
	}

	// Doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
}
