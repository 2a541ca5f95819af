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
		
		UUID uuid = UUID.randomUUID();
		String deviceToken = uuid.toString();
		return deviceToken;
		
	}
	
	/**
	 * Ten draws give a code of 10 digits, the length a recovery code must have.
	 */
	public String getRecoveryCode(){
		String str = "";
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		return str;
		
	}
	
	public String getRandomRegToken(){
		
		// The result is "testUser" followed by 13 digits, so 21 characters in all.
		String str = "testUser";
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		str += genRandom();
		return str;
		
	}
	
	private int genRandom(){
		
		// nextInt(10) gives one digit, 0 to 9, each as likely.
		return random.nextInt(10);
	}
	
}
