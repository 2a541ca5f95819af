/*
 * Validates a reference code: it must be present, exactly four characters long and digits only.
 * The isValid entry point is package-private.
 */
package brileNex.utils;

public class ReferenceCodeAttribute extends ValidationAttribute {

    public ReferenceCodeAttribute() {
        fieldName = "Reference Code";
    }

    @Override
    boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        MustBeExactly(4);
        CanOnlyContain(numerical);

        return isValid();
    }
}
