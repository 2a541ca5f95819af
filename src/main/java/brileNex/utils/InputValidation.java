/*
 * Simple form-field validators for usernames, names, dates of birth, emails and passwords. Each
 * validateX method returns an empty string when the input passes, or else a user-facing error
 * message, and each isValidX wrapper returns true only for that empty string. Every method
 * dereferences its string argument, so a null input throws NullPointerException rather than
 * failing validation.
 */
package brileNex.utils;

import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class InputValidation {

	public InputValidation(){
	}
	
	public boolean isValidUserName(String userName,String password){
		
		// password.toCharArray() runs before validation, so a null password throws here, while the
		// char[] overload accepts null.
		if(validateUserName(userName,password.toCharArray()).equals("")){
			return true;
		}
		return false;
		
	}

	public boolean isValidUserName(String userName,char[] password){
		if(validateUserName(userName,password).equals("")){
			return true;
		}
		return false;
	}
	
	public boolean isValidUserName(String userName){
		if(validateUserName(userName).equals("")){
			return true;
		}
		return false;
		
	}

	
	public String validateUserName(String userName){
		LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "InputValidation.validateUserName()");

		// Both bounds are inclusive: lengths of 1 and 100 pass, while an empty name or one of 101
		// characters fails.
		if(userName.length() >= 1 && userName.length() <= 100){
			return "";
		}else{
			return "Must be between 1 to 100 characters only";
		}
	}
	public String validateUserName(String userName,char[] password){
		// The length rule runs first, so an over-long username reports that error even when it
		// also equals the password.
		String check = validateUserName(userName);
		if(!check.equals("")){
			return check;
			
		}
		// The password is rebuilt as a String only for the comparison, and a null password skips
		// this check.
		if(password != null && userName.equals(new String(password))){
			return "Your password cannot match your username";
		}
		return "";
	}
		   
	//First name
	public boolean isValidName1(String name){
		
		if(validateName1(name).equals("")){
			return true;
		}
		
		return false;
		
	}

	public boolean isValidName2(String name){
		if(validateName2(name).equals("")){
			return true;
		}
		
		return false;
		
	}
	
	public String validateName1(String name){
		// A length is never negative, so only the 40-character limit can reject here. An empty
		// name passes, unlike in validateName2, which needs at least one character.
		if(name.length() <= 40 && name.length() >= 0){
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "firstName has correct length");
			return "";
		}else{
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "firstName is too long or negative length");
			return "Maximum of 40 characters";
		}
	}
	
	public String validateName2(String name){
		if(name.length() <= 40 && name.length() >= 1){
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "firstName has correct length");
			return "";
		}else{
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "firstName is too long or too short");
			return "Must be between 1 to 40 characters only";
		}
	}
	
	public boolean isValidDobString(String dob){
		
		
		if(validateDobString(dob).equals("")){
			
			return true;
		}
		
		return false;
		
	}
	
	public String validateDobString(String dob){
		
		// Only the length is checked: "1/1/1900" (8 characters) passes and "1/1/90" (6) fails, but
		// any 7-character text passes without being parsed as a date.
		if(dob.length() < 7){
			return "Date must be in dd/mm/yyyy format";
		}
		
		return "";
	}

	public java.sql.Date getDobDate(String dob) throws ParseException{
		
		// Expects dash-separated input such as "05-03-1990", and doDobFormat produces that form
		// from slash or backslash input. SimpleDateFormat is lenient by default, so "31-02-1990"
		// rolls over into March instead of throwing.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		java.util.Date dobDate = df.parse(dob);
		// Keeps the same millisecond instant, which is midnight in the default time zone, as a
		// java.sql.Date.
		return new java.sql.Date(dobDate.getTime());
		
		
	}
	public String doDobFormat(String dob){
		
		String checkedDate = dob;
		// replace changes every occurrence, so 1\2/1990 becomes 1-2-1990.
		if(checkedDate.contains("/")){
			checkedDate = checkedDate.replace("/", "-");
		}
		if(checkedDate.contains("\\")){
			checkedDate = checkedDate.replace("\\", "-");
		}
		
		return checkedDate;
		
	}
	public boolean isValidEmail(String email){
		if(validateEmailAddress(email).equals("")){
			return true;
		}
		return false;
		
	}
	
	public String validateEmailAddress(String email){
		
		// Needs more than two characters and an @ anywhere in the text: "a@b" passes, "@b" fails,
		// and "ab@" also passes.
		if(email.length() > 2 && email.contains("@")){
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "email is a valid email structure");
			return "";
		}
		
		return "Email address is not valid";
	}
	
	public boolean isValidPassword(String password, String passwordConfirm, String userName){
		
		
		if(validatePassword(password, passwordConfirm,  userName).equals("")){
			return true;
		}
		
		return false;
		
	}
	
	public String validatePassword(String password, String passwordConfirm, String userName){
		
		// The checks run in this order: both fields present, then equal, then not the username.
		// The message of the first failure is returned.
		if(password.length() >= 1 && passwordConfirm.length() >=1){
			
		}else{
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "password and password confirm are both required fields");
			return "password and password confirm are both required fields";
			
		}
		if(!password.equals(passwordConfirm)){
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "password input is not valid, must match");
			return "Passwords do not match";
		}
		// A null userName makes equals return false, so the password is accepted at this step.
		if(password.equals(userName)){
			LoggingUtilities.log(LoggingUtilities.Level.DEBUG, this.getClass(), "password input is not valid, must not match username");
			return "Your password cannot match your username";
		}
		return "";
	}
	
	
	
}
