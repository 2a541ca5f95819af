/*
 * Validates a username: it must be present and within a length limit of 60, and may use only
 * letters, digits and username punctuation. It may not start or end with a dot, and the inherited
 * result is returned.
 */
package brileNex.utils;

public class UsernameAttribute extends ValidationAttribute {

    public UsernameAttribute() {
        fieldName = "Username";
    }

    @Override
    public boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        MustBeLessThan(60);
        CanOnlyContain(uppercase+lowercase+numerical+usernameSpecial);
        CannotContainTrailingOrLeading(dot);

        return isValid();
    }
}
