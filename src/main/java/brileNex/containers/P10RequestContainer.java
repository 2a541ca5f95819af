/*
 * Bundles the inputs of a PKCS#10 request (the base64 request, two names, abn, personId, salt and
 * requestKey) and later takes the resulting p7 and fingerprint through setters. p7 and fingerprint
 * stay null until set. The byte arrays are stored by reference, so later changes by the caller
 * show through.
 */
package brileNex.containers;

public class P10RequestContainer {

	public String p10Base64;
	public String name1;
	public String name2;
	public String abn;
	public String personId;
	public byte salt[];
	public byte requestKey[];
	
	private String p7;
	private String fingerPrint;
	
	public P10RequestContainer(String name1, String name2,String abn,String personId, byte salt[], String p10Base64,byte requestKey[]) {
		this.p10Base64 = p10Base64;
		this.name1 = name1;
		this.name2 = name2;
		this.abn=abn;
		this.personId=personId;
		this.salt=salt;
		this.requestKey=requestKey;
	}
	
	public void setP7(String p7){
		this.p7=p7;
	}
	
	public String getP7(){
		return p7;
	}
	
	public void setFingerPrint(String print){
		fingerPrint=print;
	}
	
	public String getFingerPrint(){
		return fingerPrint;
	}

}
