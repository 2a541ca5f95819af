/*
 * Validates a new password: it must be present and between 10 and 60 characters long. It may use
 * only letters, digits and password punctuation, and must contain a lowercase letter, an uppercase
 * letter and a numeric or special character.
 */
package brileNex.utils;

public class PasswordAttribute extends ValidationAttribute {

    public PasswordAttribute() {
        fieldName = "Password";
    }

    @Override
    public boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        MustBeBetween(10, 60);
        CanOnlyContain(uppercase + lowercase + numerical + passwordSpecial);

        MustContainLowercase();
        MustContainUppercase();
        MustContainNumericOrSpecial();

        return isValid();
    }
}
