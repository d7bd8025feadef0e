/*
 * Holds five display values for a print status that are set once at construction and never change.
 * The shorter constructors each pass defaults to the next wider one, so all of them end in the
 * five-argument constructor. The getters only return the stored values.
 */
package com.bridalio.safeq.terminal.printing.sret;

public class PrintStatusInfo {

    private final String resourceString;
    private final String additionalString;
    private final boolean isAdditionalStringPlaceholder;
    private final String placeholderName;
    private final boolean isCloseButton;

    /**
     * Passes a null placeholder name and no close button.
     */
    public PrintStatusInfo(final String resourceString, final String additionalString, final boolean isPlaceholder) {
        this(resourceString, additionalString, isPlaceholder, null);
    }

    /**
     * Defaults to not a placeholder, a null placeholder name and no close button.
     */
    public PrintStatusInfo(final String resourceString, final String additionalString) {
        this(resourceString, additionalString, false, null);
    }

    public PrintStatusInfo(final String resourceString, final String additionalString, final boolean isPlaceholder, final String placeholderName) {
        this(resourceString, additionalString, isPlaceholder, placeholderName, false);
    }

    /**
     * This is the only constructor that assigns fields, so a new field must be set here and given
     * a default in each shorter constructor.
     */
    public PrintStatusInfo(final String resourceString, final String additionalString, final boolean isPlaceholder, final String placeholderName, final boolean closeButton) {
        this.resourceString = resourceString;
        this.additionalString = additionalString;
        this.isAdditionalStringPlaceholder = isPlaceholder;
        this.placeholderName = placeholderName;
        this.isCloseButton = closeButton;
    }

    public String getResourceString() {
        return resourceString;
    }

    public String getAdditionalString() {
        return additionalString;
    }

    public boolean isAdditionalStringPlaceholder() {
        return isAdditionalStringPlaceholder;
    }

    public String getPlaceholderName() {
        return placeholderName;
    }

    public boolean isCloseButton() {
        return isCloseButton;
    }
}
