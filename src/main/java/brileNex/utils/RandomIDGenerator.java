/*
 * Generates identifiers: a random UUID string for device tokens, and digit strings for recovery
 * codes and registration tokens. The digit strings are built by joining digits drawn from a
 * SecureRandom.
 */
package brileNex.utils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class RandomIDGenerator {
	Random random = new SecureRandom();
	public String getDeviceToken(){
		
		return UUID.randomUUID().toString();
		
	}
	
	/**
	 * Ten draws give a code of 10 digits, the length a recovery code must have.
	 */
	public String getRecoveryCode(){
		String recoveryCode = "";
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		recoveryCode += genRandom();
		return recoveryCode;
		
	}
	
	public String getRandomRegToken(){
		
		// The result is "testUser" followed by 13 digits, so 21 characters in all.
		String regToken = "testUser";
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		regToken += genRandom();
		return regToken;
		
	}
	
	private int genRandom(){
		
		// nextInt(10) gives one digit, 0 to 9, each as likely.
		return random.nextInt(10);
	}
	
}
