/*
 * Defines a fixed set of authentication methods as shared constants in the type-safe enum style,
 * each identified by a lowercase name. valueOf maps text to a constant case-insensitively, and
 * isCardBased derives card use from the name. Equality and hashing go by name, so separately
 * created instances, such as deserialized copies, still match the constants.
 */
package com.bridalio.safeq.terminal;

import java.io.Serializable;

public final class AuthenticationMethod implements Serializable {

    private static final long serialVersionUID = 9116893344861664728L;

    public static final AuthenticationMethod PIN = new AuthenticationMethod("pin");
    public static final AuthenticationMethod CARD = new AuthenticationMethod("card");
    public static final AuthenticationMethod CARD_OR_PIN = new AuthenticationMethod("cardorpin");
    public static final AuthenticationMethod CARD_AND_PIN = new AuthenticationMethod("cardandpin");
    public static final AuthenticationMethod USERNAME_PASSWORD = new AuthenticationMethod("usernamepassword");
    public static final AuthenticationMethod CARD_OR_USERNAME_PASSWORD = new AuthenticationMethod("cardorusernamepassword");
    public static final AuthenticationMethod CARD_AND_USERNAME_PASSWORD = new AuthenticationMethod("cardandusernamepassword");
    
    private final String name;

    private AuthenticationMethod(String name) {
        this.name = name;
    }

    public static AuthenticationMethod valueOf(String name) {
        AuthenticationMethod method;
        // Lowercasing first makes lookup case-insensitive, so "CardOrPin" returns CARD_OR_PIN; a
        // null name throws NullPointerException here.
        name = name.toLowerCase();
        if (name.equals(PIN.name)) {
            method = PIN;
        } else if (name.equals(CARD.name)) {
            method = CARD;
        } else if (name.equals(USERNAME_PASSWORD.name)) {
            method = USERNAME_PASSWORD;
        } else if (name.equals(CARD_OR_PIN.name)) {
            method = CARD_OR_PIN;
        } else if (name.equals(CARD_AND_PIN.name)) {
            method = CARD_AND_PIN;
        }else if (name.equals(CARD_OR_USERNAME_PASSWORD.name)) {
            method = CARD_OR_USERNAME_PASSWORD;
        }else if (name.equals(CARD_AND_USERNAME_PASSWORD.name)) {
            method = CARD_AND_USERNAME_PASSWORD;
        }else {
            throw new IllegalArgumentException("Cannot parse into an element of AuthenticationMethod : '" + name + "'");
        }
        return method;
    }

    /**
     * @return true if this authentication method requires a card for authentication, false otherwise
     */
    public boolean isCardBased(){
        // Tests for the substring "card", so PIN and USERNAME_PASSWORD give false and the other
        // five constants give true.
        return name != null && name.toLowerCase().indexOf("card") > -1;
    }

    /**
     * This is an overload, not an override, and it is chosen only when the argument's static type
     * is String. It compares the lowercased text with the name, so PIN.equals("PIN") is true and a
     * null argument gives false.
     */
    public boolean equals(String s) {
        return s != null && s.toLowerCase().equals(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuthenticationMethod && name.equals(((AuthenticationMethod)o).name);
    }

    @Override
    public int hashCode() {
        // Derives the hash from the name alone, so methods that are equal by name always hash
        // alike, as the name-based equals requires.
        return name == null ? 12 : 12 * name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

}
