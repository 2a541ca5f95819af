/*
 * Base for field validators that collects readable error messages about one string value. A
 * subclass sets candidate and fieldName, calls rule methods such as IsRequired, CanOnlyContain or
 * the date checks, and each failed rule appends a message through Add into the shared builder.
 * isValid() then drains the builder with GetErrorMessage, keeps the text in curMessage for
 * getErrorMessage(), and resets the builder and both suppression flags. After IsRequired or
 * CannotBeInvalidDate fails, every later message is dropped until that reset, so the first of
 * these failures is the only message shown.
 */
package brileNex.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Any class which extends from this will inherit variables and routines
//for this 'base' itself is abstract
public abstract class ValidationAttribute {
	
	/**
	 * Value under test; every rule except IsRequired dereferences it without a null check, so
	 * IsRequired turns a null value into an empty one for the rules after it.
	 */
	protected String candidate;
	protected String fieldName;
	
	//The string message which is returned back to the user
	protected StringBuilder builder = new StringBuilder();
	
	//Last error message produced by isValid()
	protected String curMessage = "";
	
	//Turns off further errors if the field failed IsRequired()
	private boolean saidRequired = false;
	//Turns off further errors if CannotBeInvalidDate() was called and is an error
	private boolean saidInvalidDate = false;
	
	//General purpose use
	protected char space = ' ';
	protected char dot = '.';
	protected String uppercase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	protected String lowercase = "abcdefghijklmnopqrstuvwxyz";	
	protected String numerical = "0123456789";
	protected String passwordSpecial = "`~!@#$%^&*()-_=+[{]}\\|;:'\"/?.>,<";
	protected String usernameSpecial = "!()-._@";
	protected String nameSpecial = ",-.'";
	
	//Date formatter
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy");
	
	//Parses a date entered, returns null if it is not a valid date
	//Format is dd/mm/yyyy
	private Date convertToDate (String text) {
		// Non-lenient parsing makes out-of-range parts such as 31/2/2021 fail instead of
		// rolling over into March; d/M accepts both "5/3/2021" and "05/03/2021".
		dateFormat.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(text, position);
		// A date that does not parse, or text left after it, gives null.
		return position.getIndex() == text.length() ? date : null;
	}
	
	private String convertToString (Date date) {
		return dateFormat.format(date);
	}
		
	//Adds a new validation error to the string
	protected void Add(String message) {
		//Ignores error if already said required or invalid date
		if(saidRequired || saidInvalidDate) {
			return;
		}
		// The separator goes only between messages, so two errors give "A", newline, "B" with no
		// leading newline.
		if (builder.length() > 0) {
			 builder.append(System.getProperty("line.separator"));
		}
		builder.append("");
		builder.append(message);
	}
	
	//Adds to error if input is not equal to given
	protected void MustBeExactly(int length) {
		if (candidate.length() != length) {
			Add("Must be " + length + " characters");
		}
	}
	
	//Adds to error if empty
	protected void IsRequired() {
		if (candidate == null || candidate.isEmpty()) {
			Add(fieldName + " is required");
			// The flag is set after Add, so the required message itself is still recorded.
			saidRequired = true;
			candidate = "";
		}
	}
	
	//Adds to error if input is greater than max
	protected void MustBeLessThan(int max) {
		if (candidate.length() > max) {
			Add("Must be less than " + max + " characters");
		}
	}
	
	//Adds to error if not between Min and Max
	protected void MustBeBetween(int min, int max) {
		if(candidate.length() < min || candidate.length() > max) {
			Add("Must be between " + min + " and " + max + " characters");
		}
	}
	
	//Returns a set containing illegal characters
	private HashSet<Character> GetIllegalCharacters(String allowed) {
		HashSet<Character> illegal = new HashSet<Character>();
		
		// A set is used, so a repeated bad character is reported once; HashSet order is
		// unspecified, so listed characters may appear in any order.
		for (Character c : candidate.toCharArray()) {
			CharSequence cur = c.toString();
			if (!allowed.contains(cur)) {
				illegal.add(c);
			}
		}
		return illegal;
	}

	//Characters can only be from the given set
	protected void CanOnlyContain(String allowed) {
		HashSet<Character> forbidden = GetIllegalCharacters(allowed);
		
		// Spaces get their own message and are removed so they are not listed again: "a b$"
		// checked against lowercase gives "Cannot contain spaces" and "Cannot contain the
		// character $".
		if (forbidden.contains(space)) {
			Add("Cannot contain spaces");
			forbidden.remove(space);
		}
		
		if (forbidden.size() > 0) {
			StringBuilder message = new StringBuilder();
			if(forbidden.size() == 1) {
				message.append("Cannot contain the character");
			}
			else {
				message.append("Cannot contain the characters");
			}
			
			for (Character c: forbidden) {
				message.append(" " + c);
			}
			
			Add(message.toString());
			return;
		}
	}
	
	//Can't contain consecutive spaces
	protected void CannotContainConsecutiveSpaces() {
		if (candidate.length() < 2) {
			return;
		}
		for (int i = 0; i < candidate.length() - 1; i++) {
			char cur = candidate.charAt(i);
			char next = candidate.charAt(i + 1);
			// Both characters must be spaces; the break keeps it to one message however many pairs
			// exist.
			if (cur == space && cur == next) {
				Add("Cannot have consecutive spaces");
				break;
			}
		}
	}
			
	
	//Checks if the candidate contains at least one character from this set
	private boolean DoesContain(String required) {
		for (Character c : candidate.toCharArray()) {
			CharSequence cur = c.toString();
			if (required.contains(cur)) {
				return true;
			}
		}
		return false;
	}
	
	//Must contain at least 1 lower case letter
	protected void MustContainLowercase() {
		if (!DoesContain(lowercase)) {
			Add("Must contain at least one lowercase letter");
		}
	}
	
	//Must contain at least 1 upper case letter
	protected void MustContainUppercase() {
		if (!DoesContain(uppercase)) {
			Add("Must contain at least one uppercase letter");
		}
	}
	
	//Must contain at least 1 numbers / 1 special char
	protected void MustContainNumericOrSpecial() {
		// Passes if either a digit or a password special character is present.
		if (!DoesContain(numerical) && !DoesContain(passwordSpecial)) {
			Add("Must contain at least one number or special character");
		}
	}
	
	//Cannot have the given character at the start or end
	public void CannotContainTrailingOrLeading (char c) {
		// An empty value is skipped; a one-character value equal to c gets both the start and end
		// messages.
		if(candidate.length() > 0) {
			if(candidate.charAt(0) == c) {
				if(c == space) {
					Add("Space cannot be at the start");
				}
				else {
					Add("Cannot have the character " + c + " at the start");
				}
			}
			if(candidate.charAt(candidate.length() - 1) == c) {
				if(c == space) {
					Add("Space cannot be at the end");	
				}
				else {
					Add("Cannot have the character " + c + " at the end");
				}
			}
		}
	}
	
	//Checks if the candidate is a valid date
	public Date CannotBeInvalidDate () {
		Date date = convertToDate(candidate);
		if (date == null) {
			Add("Must be in dd/mm/yyyy format");
			// Later date rules call this again and re-parse; a second failure adds nothing because
			// this flag already suppresses it.
			saidInvalidDate = true;
		}
		return date;
	}
	
	//Checks if two dates are on the same day
	private boolean isSameDay(Date date1, Date date2) {
		// Formatting both dates to year, month and day in the default time zone compares calendar
		// days and ignores time of day.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
	    return fmt.format(date1).equals(fmt.format(date2));
	}
	
	//Checks if a date is today
	public void CannotBeTodaysDate () {
		//Today's date
		Date today = new Date();
		//Candidate
		Date candidateDate = CannotBeInvalidDate();
		
		if (candidateDate != null && isSameDay(today, candidateDate)) {
			Add("Cannot be today's date");
		}
	}
	
	//Cannot be a future date
	public void CannotBeFutureDate () {
		//Candidate
		Date candidateDate = CannotBeInvalidDate();
		
		//Today's date
		Date today = new Date();
		
		// The parsed date is midnight at the start of its day, so today is not after now and
		// passes, while tomorrow fails.
		if (candidateDate != null && candidateDate.after(today)) {
			Add("Cannot be a future date");
		}
	}
	
	//Cannot be before a date
	public void CannotBeBeforeDate (Date beforeDate) {			
		Date candidateDate = CannotBeInvalidDate();
		// The candidate is midnight but beforeDate keeps its time, so if beforeDate is 10:00 on
		// some day, that same day counts as before it.
		if (candidateDate != null && candidateDate.before(beforeDate)) {
			Add("Cannot be before " + convertToString(beforeDate));
		}
	}
	
	//Checks is a email address is correct format
	void MustBeValidEmail () {
		if (!IsValidEmail(candidate)) {
			Add("Email is not valid");
		}
	}
	
	private String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";;
	
	private Pattern pattern = Pattern.compile(regex);
		
	boolean IsValidEmail(String emailAddress) {
        Matcher matcher = pattern.matcher(emailAddress);
        // matches() requires the whole address to fit the pattern, not just a substring.
        return matcher.matches();
    }
	
	//Returns the collected errors separated by newlines, or null if none,
	//and resets the builder and flags
	protected String GetErrorMessage () {
		String finalMessage = builder.toString();
		// A fresh builder and cleared flags let the same instance validate the next input.
		builder = new StringBuilder();
		saidRequired = false;
		saidInvalidDate = false;
		
		if (finalMessage == null || finalMessage.equals("")) {
			return null;
		}
		return finalMessage;
	}
	
	protected boolean isValid(){
		curMessage = GetErrorMessage();
		// With no messages curMessage becomes "" and the result is true; otherwise curMessage
		// keeps the joined messages and the result is false.
		if(curMessage == null){
			curMessage = "";
		return true;		
		}
	return false;	
	}
	
	public String getErrorMessage(){
		// Holds the result of the most recent isValid() call, not the messages currently being
		// collected.
		return curMessage;		
	}
	
	
	//Tests a particular input to see if it is valid
	abstract boolean isValid(String input);
			
}
