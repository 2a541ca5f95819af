/*
 * Checks only that an entered password is present. isValid is package-private, so only code in
 * brileNex.utils can call it.
 */
package brileNex.utils;

public class EnterPasswordAttribute extends ValidationAttribute {

    public EnterPasswordAttribute() {
        fieldName = "Password";
    }

    @Override
    boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();

        return isValid();
    }
}
