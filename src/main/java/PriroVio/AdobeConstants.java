/*
 * Holds the string and flag constants shared by the servlets in this package. They are HTTP header
 * and method names, MIME types, OData path fragments, and the keys under which values are stored
 * in the servlet context, session, request or configuration. Several constants do double duty:
 * CALLER is both a query parameter and a session attribute, and ENV_APP_ROUTER_URL is both an
 * environment variable and a context attribute. Because it is an interface, every field is
 * implicitly public, static and final.
 */
package PriroVio;

public interface AdobeConstants{
	// metadata related constants
	public static final String JOBAPPLICATION="JobApplication";
	public static final String HTTP_HEADER_ACCEPT="Accept";
	public static final String HTTP_HEADER_REFERER = "referer";
	public static final String HTTP_METHOD_PUT="PUT";
	public static final String HTTP_METHOD_POST="POST";
	public static final String HTTP_METHOD_GET="GET";
	public static final String HTTP_METHOD_DELETE="DELETE";
	/**
	 * JOB_APPLICATION_KEY and OFFER_LETTER_KEY end with an opening parenthesis, and
	 * EXPAND_OFFER_LETTER and EXPAND_OFFER_LETTER_PDF begin with the closing one. A key placed
	 * between them therefore forms a path such as JobApplication(42)?$expand=offerLetter.
	 */
	public static final String JOB_APPLICATION_KEY="JobApplication(";
	public static final String OFFER_LETTER_KEY="OfferLetter(";
	public static final String EXPAND_OFFER_LETTER=")?$expand=offerLetter";
	public static final String EXPAND_OFFER_LETTER_PDF=")?$expand=offerLetterPDFmail";
	public static final String UPSERT="upsert";
	public static final String ONBOARDING_CANDIDATE_INFO="OnboardingCandidateInfo";
	public static final String JOB_APPLICATION_STATUS_LABEL="JobApplicationStatusLabel";
	public static final String JOB_APPLICATION_ENTITY="JobApplication";
	public static final String ATTACHMENT="Attachment";
	public static final String HTTP_HEADER_CONTENT_TYPE="Content-Type";
   
	// mime-type constants
	public static final String APPLICATION_XML="application/xml";
	public static final String APPLICATION_JSON="application/json";
	public static final String APPLICATION_ATOM_XML="application/atom+xml";
	public static final String CONTENT_TYPE_HTML="text/html";
	
	// sap related constants
	public static final String SUCCESSFACTORS="sap_hcmcloud_core_odata";
	public static final String SUCCESSFACTORS_TECH="sap_hcmcloud_core_tech";
	/**
	 * Request attribute holding the message that AdobeError prints. It is set just before
	 * forwarding to ADOBEERROR.
	 */
	public static final String ERRORSF="ErrorSF";
	public static final String APPLICATION_FORM="application/x-www-form-urlencoded";
	/**
	 * Path segment of an OData version 2 service root.
	 */
	public static final String SEPARATOR="/odata/v2/";
	public static final boolean PRINT_RAW_CONTENT=true;
		
	// context related constants
	public static final String CLIENTID = "clientID";
	public static final String CLIENTSECRET = "clientSecret";
	public static final String REFRESHTOKEN = "refreshToken";
	public static final String APIPOINT = "api_point";
	/**
	 * Name of the default header that AdobeServletContextHelper adds to the API client. Its value
	 * is the vendor and version from the manifest, joined by a semicolon.
	 */
	public static final String X_API_CLIENT_ID =  "x-api-client-id";
	public static final String PRIROVIO="PriroVio";
	public static final String ADOBEERROR="/AdobeError";
	public static final String ACCESSTOKEN="Access-Token";
	public static final String APPLICATIONPDF="application/pdf";
	public static final String ADOBESIGNCALLBACK="PriroVioCallback";
	public static final String HELP = "https://helpx.adobe.com/sign/help/reference_guides.html#SuccessFactors";
	public static final String apiUser="ExtensionServiceUser";
	/**
	 * Passed to AdminDaoProps when no JNDI data source can be found.
	 */
	public static final String PROPERTY_FILE = "PriroVio";
	public static final String OAUTH_REFERRER_DOMAIN_KEY = "OAUTH_REDIRECT_URI_DOMAIN";
	public static final String SF_DOMAIN_KEY = "SAP_SF_URL_DOMAIN";
	public static final String ADOBE_SIGN_DOMAIN_KEY = "ADOBE_SIGN_DOMAIN";
	public static final String DOMAIN_ERROR_MESSAGE = "Not a Valid Domain";
	/**
	 * Used both as the query parameter that carries the SF page URL and as the session attribute
	 * that remembers it between the two OAuth requests.
	 */
	public static final String CALLER = "caller";
	public static final String NOT_CONNECTED = "Not connected";
	public static final String ENC_ALGORITHM = "AES";
	
	/**
	 * Standard OAuth 2.0 redirect query parameter names.
	 */
	public static final String QUERY_PARAM_CODE = "code";
	public static final String QUERY_PARAM_STATE = "state";
	public static final String QUERY_PARAM_ERROR = "error";
	
	public static final String INVALID_STATE = "Not a valid state";
	/**
	 * Separator used in the lists of allowed domains.
	 */
	public static final String DOMAIN_LIST_DELIMITER = ";";
	
	/**
	 * Read with System.getenv at startup and republished under the same name as a servlet-context
	 * attribute.
	 */
	public static final String ENV_APP_ROUTER_URL = "APP_ROUTER_URL";
	
	public static final String AGREEMENT_EXTERNAL_ID_PARAM = "externalId";
	/**
	 * Format string with two %s slots, filled positionally by String.format.
	 */
	public static final String AGREEMENT_EXTERNAL_ID_TEMPLATE = "urn:aseid:SuccessFactors:%s:%s";
	
	// Acrobat Sign Connector tenant prop
	public static final String SAP_TENANT_ID_KEY = "tenantid";
	
	public static final String OFFER_LETTER = "Images/Recruiting - Offer Letter.png";
	public static final String ADOBE_JOB_APPLICATION = "PriroVio?JobApplication";
}
