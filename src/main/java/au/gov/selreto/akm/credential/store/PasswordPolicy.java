package au.gov.selreto.akm.credential.store;

import java.nio.CharBuffer;
import java.util.regex.Pattern;

/**
 * Abstract Password Policy class that defines validation rules for passwords
 */
abstract class PasswordPolicy {

    protected int PwdLength = 10;

    protected String Lower_Upper_DigitOrPunct_ASCII = "^(?!.*[^!-~])(?=.*[a-z])(?=.*[A-Z])((?=.*[0-9])|(?=.*[^\\w])|(?=.*_)).{" + PwdLength + ",}$";
    protected String Lower_Upper_DigitOrPunct_UNICODE = "^(?!.*[\\p{C}\\s])(?=.*\\p{Ll})(?=.*\\p{Lu})((?=.*\\p{N})|(?=.*[\\p{P}\\p{S}])).{" + PwdLength +",}$";
  
    protected String Lower_Upper_Digit_Punct_ASCII = "^(?!.*[^!-~])(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])((?=.*[^\\w])|(?=.*_)).{" + PwdLength + ",}$";
    protected String Lower_Upper_Digit_Punct_UNICODE = "^(?!.*[\\p{C}\\s])(?=.*\\p{Ll})(?=.*\\p{Lu})(?=.*\\p{N})(?=.*[\\p{P}\\p{S}]).{" + PwdLength + ",}$";
    

    /**
     * Private constructor prevents sub-classing of this class
     * outside of this class
     */
    private PasswordPolicy(){
    }
    /**
     * The default Password Policy for the ABR Credential Manager
     * @return the default Password Policy for the ABR Credential Manager
     */
    static final PasswordPolicy defaultPolicy(){
        return DEFAULT_POLICY;
    }
    /**
     * Default Password Policy.
     * A password must have minimum length 10 and contain:
     * (1) An uppercase character; (2) A lowercase character; and
     * (3) Either a number or a punctuation character.
     */
     private static final PasswordPolicy DEFAULT_POLICY =
        new PasswordPolicy(){
           protected  String doDescription()
           {
                return
                    "Passwords must have minimum length " + PwdLength + 
                    " and contain: (1) an uppercase character; " +
                    "(2) a lowercase character; and (3) either a number or a punctuation symbol.";
           }
           protected boolean doIsSatisfiedBy(char[] password, String p_UnicodeSupportOptionRegex){
               String pattern = Lower_Upper_DigitOrPunct_ASCII;

               if (p_UnicodeSupportOptionRegex != null) {

                   pattern = p_UnicodeSupportOptionRegex;
               }

                //use a regular expression to verify strong password
                return Pattern.matches(pattern, CharBuffer.wrap(password));
           }
           protected boolean doIsSatisfiedBy(char[] chars)
           {   
               return doIsSatisfiedBy(chars, null);

           }
      };

       
    /**
     * Tests whether the given <tt>chars</tt> satisfy this password policy.
     * @return <tt>true</tt> if the given <tt>chars</tt> satisfy this password policy; otherwise
     * returns <tt>false</tt>.
     */
     public final boolean isSatisfiedBy(char[] password)
     {
        return doIsSatisfiedBy(password);
     }

     /**
      * Provides a description of the password policy
      * @return a description of the password policy
      */
     public final String getDescription()
     {
        return doDescription();
     }
     /**
      * Provides a description of the password policy
      * @return a description of the password policy
      */
     protected abstract String doDescription();
     /**
      * Tests whether the given <tt>chars</tt> satisfy this password policy.
      * @return <tt>true</tt> if the given <tt>chars</tt> satisfy this password policy; otherwise
      * returns <tt>false</tt>.
      */
     protected abstract boolean doIsSatisfiedBy(char[] password);
}
