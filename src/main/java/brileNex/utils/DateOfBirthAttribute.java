/*
 * Validates a date-of-birth string. It stores the value as the candidate, runs the inherited
 * required, not-today, not-future and not-before-1900 checks, and returns the combined inherited
 * result.
 */
package brileNex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateOfBirthAttribute extends ValidationAttribute {

    public DateOfBirthAttribute() {
        fieldName = "Date of birth";
    }

    @Override
    public boolean isValid(String candidate) {
        this.candidate = candidate;

        IsRequired();
        CannotBeTodaysDate();
        CannotBeFutureDate();
        // The 1 Jan 1900 bound is parsed from a fixed string in the local time zone. If parsing
        // failed, the exception would be swallowed and the lower-bound check skipped.
        try {
            SimpleDateFormat df = new SimpleDateFormat("d/M/yyyy");
            java.util.Date date = df.parse("1/1/1900");
            CannotBeBeforeDate(date);
        } catch (ParseException e) {
            // Do nothing.
        }

        return isValid();
    }
}
