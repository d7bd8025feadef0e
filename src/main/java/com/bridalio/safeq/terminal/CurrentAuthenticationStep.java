/*
 * Defines a fixed set of authentication steps, including three card registration variants, as
 * shared constants in the type-safe enum style, each keyed by a lowercase name. valueOf turns text
 * into one of the six constants. Equality, hashing and toString all work from that name.
 */
package com.bridalio.safeq.terminal;

import java.io.Serializable;

public class CurrentAuthenticationStep implements Serializable {

    private static final long serialVersionUID = -4718458287769167017L;

    public static final CurrentAuthenticationStep PIN = new CurrentAuthenticationStep("pin");
    public static final CurrentAuthenticationStep CARD = new CurrentAuthenticationStep("card");
    public static final CurrentAuthenticationStep USERNAME_PASSWORD = new CurrentAuthenticationStep("usernamepassword");
    public static final CurrentAuthenticationStep CARD_REGISTRATION_CAC = new CurrentAuthenticationStep("cardregistrationwithactivationcode");
    public static final CurrentAuthenticationStep CARD_REGISTRATION_USERNAME_PASSWORD = new CurrentAuthenticationStep("cardregistrationwithusernameandpassword");
    public static final CurrentAuthenticationStep CARD_REGISTRATION_BOTH = new CurrentAuthenticationStep("cardregistrationboth");
    
    private final String name;

    /**
     * The private constructor limits instances to the six constants declared above, apart from
     * copies produced by deserialization.
     */
    private CurrentAuthenticationStep(String name) {
        this.name = name;
    }

    public static CurrentAuthenticationStep valueOf(String name) {

    	CurrentAuthenticationStep step;
    	
        // Input is lowercased before comparison, so "CardRegistrationBoth" yields
        // CARD_REGISTRATION_BOTH; an unknown name throws IllegalArgumentException quoting the
        // lowercased text.
        name = name.toLowerCase();
        if (name.equals(PIN.name)) {
            step = PIN;
        } else if (name.equals(CARD.name)) {
            step = CARD;
        } else if (name.equals(USERNAME_PASSWORD.name)) {
            step = USERNAME_PASSWORD;
        } else if (name.equals(CARD_REGISTRATION_CAC.name)) {
            step = CARD_REGISTRATION_CAC;
        } else if (name.equals(CARD_REGISTRATION_USERNAME_PASSWORD.name)) {
            step = CARD_REGISTRATION_USERNAME_PASSWORD;
        } else if (name.equals(CARD_REGISTRATION_BOTH.name)) {
            step = CARD_REGISTRATION_BOTH;
        } else {
            throw new IllegalArgumentException("Cannot parse into an element of CurrentAuthenticationStep : '" + name + "'");
        }
        
        return step;
    
    }

    /**
     * Overload used when the argument's static type is String, compared case-insensitively against
     * the name; for example, PIN.equals("Pin") is true, and null gives false.
     */
    public boolean equals(String s) {
        return s != null && s.toLowerCase().equals(name);
    }

    @Override
    public boolean equals(Object o) {
        // Compares by name rather than identity, so a deserialized copy equals its constant, and
        // hashCode below derives from the same name to stay consistent.
        return o instanceof CurrentAuthenticationStep && name.equals(((CurrentAuthenticationStep)o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 12 : 12 * name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

}
