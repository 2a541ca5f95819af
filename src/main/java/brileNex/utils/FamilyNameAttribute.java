/*
 * Validates a family name: it must be present and within a length limit of 60. It may hold only
 * letters, digits, name punctuation and spaces, with no double spaces and no space at either end.
 * The inherited result is returned.
 */
package brileNex.utils;

public class FamilyNameAttribute extends ValidationAttribute {

    public FamilyNameAttribute() {
        fieldName = "Family/surname";
    }

    @Override
    public boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        MustBeLessThan(60);
        CanOnlyContain(uppercase + lowercase + numerical + nameSpecial + space);
        CannotContainConsecutiveSpaces();
        CannotContainTrailingOrLeading(space);

        return isValid();
    }
}
