/*
 * Validates an email field: it stores the candidate, runs the inherited required and email-format
 * checks in that order, and returns the inherited overall result.
 */
package brileNex.utils;

public class EmailAttribute extends ValidationAttribute {

    public EmailAttribute() {
        fieldName = "Email";
    }

    @Override
    public boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        MustBeValidEmail();


        return isValid();
    }
}
