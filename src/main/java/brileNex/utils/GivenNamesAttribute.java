/*
 * Validates given names with the same length, character, double-space and end-space checks as the
 * family name, but without the required check, so presence is not enforced here.
 */
package brileNex.utils;

public class GivenNamesAttribute extends ValidationAttribute {

    public GivenNamesAttribute() {
        fieldName = "Given names";
    }

    @Override
    public boolean isValid(String candidate) {
        this.candidate = candidate;

        MustBeLessThan(60);
        CanOnlyContain(uppercase + lowercase + numerical + nameSpecial + space);
        CannotContainConsecutiveSpaces();
        CannotContainTrailingOrLeading(space);

        return isValid();
    }
}
