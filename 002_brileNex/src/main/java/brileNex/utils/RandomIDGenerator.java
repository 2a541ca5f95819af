/*
 * Generates identifiers: a random UUID string for device tokens, and digit strings for recovery
 * codes and registration tokens. The digit strings are built by joining draws from a SecureRandom.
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
	 * Seven draws give a code of 7 to 14 characters, since each draw adds one or two digits.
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
		return str;
		
	}
	
	public String getRandomRegToken(){
		
		// The result is "testUser" followed by 13 draws, so 21 to 34 characters in all.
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
		
		// nextInt(10) gives 0 to 9, so this returns 1 to 10. For example, draws of 3, 10 and 7
		// append "3107", and 0 only ever appears inside "10".
		return random.nextInt(10) + 1;
	}
	
}
