/*
 * Checked exception pairing an error message with the name of the field that failed validation.
 */
package de.ixnovo.Kai.exception;

public class FieldValidationException extends Exception {
    private String fieldname;

    public FieldValidationException(String fieldname, String string) {
        super(string);
        this.fieldname = fieldname;
    }

    public String getFieldname() {
        return fieldname;
    }
}
