/*
 * Defines only public static final String constants and no behaviour, grouped as plain key names,
 * a few fixed values, URN forms of some keys and one error code. The URN constants are written out
 * as literals rather than built from URN_PREFIX, so each one must be kept in step by hand.
 */
package brileNex;

/**
 * Contains resource keys for http request handling and parsing.
 *
 */
public class GlobalResources
{
  /**
   * Each URN_ constant below except URN_SESSION_ID equals this prefix followed by a plain key
   * defined here. For example, URN_PREFIX + UNIQUE_DEVICE_NAMES spells URN_UNIQUE_DEVICE_NAMES.
   * Changing the prefix does not update them.
   */
  public static final String URN_PREFIX = "urn:ato:gov:au:ausid:";

  public static final String DEVICE_REQUEST_ID = "deviceRequestId";
  public static final String AUTHENTICATION_REQUEST_TIME = "authenticationRequestTime";

  public static final String STATUS = "status";
    /**
     * Values are capitalised, so "Success" here does not equal SUCCESS ("success") in a
     * case-sensitive comparison.
     */
    public static final String AUTHENTICATION_CANCEL = "Cancel";
    public static final String AUTHENTICATION_SUCCESS = "Success";

  public static final String AUTHENTICATION_REQUEST_ID = "authenticationRequestId";
  public static final String DEVICE_ID = "deviceId";
  public static final String DEVICE_TOKEN = "deviceToken";
  public static final String DEVICE_NAME = "deviceName";
  public static final String ACCOUNT_DEVICE_ID = "accountDeviceId";
  public static final String ACCOUNT_DEVICE_IDS = "accountDeviceIds";
  public static final String UNIQUE_DEVICE_NAME = "uniqueDeviceName";
  /**
   * The value is the short "udns", so searching for the spelled-out name will not find it in
   * payloads.
   */
  public static final String UNIQUE_DEVICE_NAMES = "udns";
  public static final String USER_ACCOUNT_NAME = "userAccountName";
  public static final String CREDENTIAL_ID = "credentialId";
  public static final String REFERENCE_CODE = "referenceCode";
  public static final String RETRY_COUNT = "retryCount";
  public static final String REFERENCE_CODE_FLAG = "referenceCodeFlag";
  public static final String AUDIT_DATA = "auditData";
  public static final String SIGNED_DATA = "signedData";
  public static final String REQUESTS = "requests";
  /**
   * Both PKCS constants hold short forms, "p7" and "p10", not the full standard names.
   */
  public static final String PKCS_7 = "p7";
  public static final String PKCS_10 = "p10";
  public static final String THUMBPRINT = "thumbprint";
  public static final String UAN = "UAN";
  public static final String SERVER_ADDRESS = "serverAddress";
  public static final String KEYSTORE_LOCATION = "keystoreLocation";
  public static final String NAME1 = "name1";
  public static final String NAME2 = "name2";
  public static final String DOB = "dob";
  /**
   * This key "devRegToken" is distinct from REGISTRATION_TOKEN ("registrationToken"); the two are
   * not interchangeable.
   */
  public static final String DEVICE_REGISTRAION_TOKEN = "devRegToken";
  public static final String SEND_PUSH_NOTIFICATION = "pushNotificationFlag";
  public static final String MINIMUM_LEVEL_OF_ASSURANCE = "minimumLevelOfAssurance";
  public static final String PUSH_NOTIFICATION_TOKEN = "pushNotificationToken";
  public static final String PUSH_NOTIFICATION_TOKEN_TYPE = "pushNotificationTokenType";
  public static final String TRANSACTION_NUMBER = "transactionNumber";
  public static final String SERIAL_NUMBER = "serialNumber";
  public static final String CA = "ca";
  public static final String OS = "os";
  public static final String OS_VERSION = "osVersion";
  public static final String REGISTRATION_TOKEN = "registrationToken";
  public static final String VALID = "valid";
  public static final String COMPLETE = "complete";
  /**
   * Lower-case counterpart of AUTHENTICATION_SUCCESS; URN_SUCCESS is built on this value.
   */
  public static final String SUCCESS = "success";
  public static final String AUSID_CA = "AUSid";
  public static final String AUSKEY_CA = "AUSkey";
  /**
   * These four short values match the registered JSON Web Token claim names for expiry, subject,
   * issuer and audience.
   */
  public static final String EXPIRY = "exp";
  public static final String SUBJECT = "sub";
  public static final String ISSUER = "iss";
  public static final String AUDIENCE = "aud";
  public static final String GIVEN_NAMES = "givenNames";
  public static final String FAMILY_NAME = "familyName";
  public static final String BIRTH_DATE = "birthDate";
  public static final String FRIENDLY_NAME = "friendlyName";
  public static final String EMAIL = "email";
  public static final String PHONE = "phone";
  public static final String LEVEL_OF_ASSURANCE = "levelOfAssurance";
  public static final String LEVEL_OF_ASSURANCE_REQUIRED = "levelOfAssuranceRequired";
  public static final String LEVEL_OF_ASSURANCE_REACHED = "levelOfAssuranceReached";
  public static final String RECOVERY_CODE = "recoveryCode";
  public static final String DOCUMENT_TYPE = "documentType";
  public static final String DOCUMENT_VALUE = "documentValue";
  /**
   * These two constants hold the same text "RecCode". Comparing against either gives the same
   * result, but changing one does not change the other.
   */
  public static final String DOCUMENT_TYPE_REC_CODE = "RecCode";
  public static final String RECOVERY_CODE_DOCUMENT_TYPE = "RecCode";

  /**
   * REST_DEL holds "DEL", not the HTTP method name "DELETE", so it cannot be passed straight to
   * setRequestMethod.
   */
  public static final String REST_OPERATION = "op";
  public static final String REST_PUT = "PUT";
  public static final String REST_GET = "GET";
  public static final String REST_DEL = "DEL";

  public static final String ERRORS = "errors";
    /**
     * The extra indentation of this block and the type values below is visual only; all are
     * top-level constants of the class.
     */
    public static final String CODE = "code";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String PARAMETER = "parameter";

    public static final String EXCEPTION_TYPE = "Exception";
    public static final String APPLICATION_TYPE = "Application";
    public static final String DATABASE_TYPE = "Database";

  //The following are URN versions of the resource keys
  public static final String URN_AUTHENTICATION_REQUEST_ID = "urn:ato:gov:au:ausid:authenticationRequestId";
  /**
   * Written as full literals, so a change to URN_PREFIX or to the matching plain key must be
   * repeated here.
   */
  public static final String URN_UNIQUE_DEVICE_NAMES = "urn:ato:gov:au:ausid:udns";
  public static final String URN_REFERENCE_CODE = "urn:ato:gov:au:ausid:referenceCode";
  public static final String URN_SEND_PUSH_NOTIFICATION = "urn:ato:gov:au:ausid:pushNotificationFlag";
  public static final String URN_MINIMUM_LEVEL_OF_ASSURANCE = "urn:ato:gov:au:ausid:minimumLevelOfAssurance";
  public static final String URN_REFERENCE_CODE_FLAG = "urn:ato:gov:au:ausid:referenceCodeFlag";
  public static final String URN_AUDIT_DATA = "urn:ato:gov:au:ausid:auditData";
  public static final String URN_SUCCESS = "urn:ato:gov:au:ausid:success";
  public static final String URN_SESSION_ID = "urn:ato:gov:au:ausid:sessionId";

  /**
   * Held as a String, so comparing it with an int status such as Response.code needs a conversion
   * first.
   */
  public static final String BASIC_ERROR_CODE = "400";
}
