/*
 * Builds one letter group of the address book from a decoded map. It reads the "letter" string and
 * turns each map in the "users" list into a User, in list order.
 */
package com.daldanix.beem.model.darkside;

import java.util.ArrayList;
import java.util.Map;

/**
 * The users of the address book under one letter.
 */
public class AddressBook {

    private String letter;
    private User[] users;

    public AddressBook(Map map) {
        this.letter = (String) map.get("letter");
        ArrayList list = (ArrayList) map.get("users");
        // A missing "users" list gives an empty array, not null. A wrong value type or a non-map
        // element throws ClassCastException.
        this.users = new User[list == null ? 0 : list.size()];
        for (int i = 0; i < users.length; i++) {
            users[i] = new User((Map) list.get(i));
        }
    }

    public String getLetter() {
        return letter;
    }

    public User[] getUsers() {
        return users;
    }
}
