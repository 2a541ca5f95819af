/*
 * Validates a recovery code: it must be present, exactly 10 characters long and made only of
 * digits and uppercase letters. isValid is package-private.
 */
package brileNex.utils;

public class RecoveryCodeAttribute extends ValidationAttribute {

    public RecoveryCodeAttribute() {
        fieldName = "Recovery code";
    }

    @Override
    boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        MustBeExactly(10);
        CanOnlyContain(numerical+uppercase);

        return isValid();
    }
}
