package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.util.MapN;
import com.google.gson.Gson;
import com.sap.core.connectivity.api.authentication.AuthenticationHeader;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides utility methods to perform integration of PriroVio and SuccessFactor.
 * Contains the following methods
 *      getEmail : Fetches email address of the candidate
 *      getPdf : Fetches the offer letter PDF document from the SuccessFactor
 *      getToken : Fetches the Access Token Header of the Calling User to successfully authenticate the Adobe Acrobat Sign API call
 *      getExternalId : Fetches the External Id of the Acrobat Sign Agreement
 *      set_sf_application : Sets the Application Status of the Job Candidate in SuccessFactor
 *      get_appStatus : Fetches the Application Status of the Job Candidate in SuccessFactor
 *      get_CurrappStatus : Fetches the current Application Status of the Job Candidate  from SuccessFactor
 *      getApiUser : Fetches the first name of the Adobe Acrobat Sign user the token belongs to
 *      get_refresh_token : Fetches the Access Token key of the Calling User to successfully authenticate the Adobe Acrobat Sign API call
 *      get_pdf : Fetches the signed offer letter PDF document from the Adobe Acrobat Sign
 *      upload_sf_pdf : Sets the signed offer letter PDF document in SuccessFactor
 *      get_agreement : Fetches the agreement Id for an external Id
 *      get_agreement_status : Fetches the current status of the agreement
 *      get_signing_url : Fetches the Signing URL of the Acrobat Sign Agreement
 *      update_signing_url : Set the Signing URL of the Acrobat Sign Agreement
 *      check_candidate : Checks the status of the candidate in SuccessFactor if an error was encountered
 *      revoke_token : Revokes an access_token or a refresh_token.
 *      find_tenant : Identifies the API Server Tenant based on the OAuth Redirect Uri
 *
 */
public class PriroVioSf implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(PriroVioSf.class);

    private final List<String> priroVioDomainWhiteList;

    private final List<String> sfDomainWhiteList;


    private final Gson gson;
    private final Properties properties;
    private final SapConnectivityConfig sapConnectivityConfig;

    private DestinationConfiguration destConfiguration = null;
    private List<AuthenticationHeader> authenticationHeaders = null;

    private String apiClientId = null;

    boolean online;

    public PriroVioSf(final ServletContext sc) {
        Dependencies deps = ServletDependencies.of(sc);
        this.gson = deps.get(Gson.class);
        this.properties = deps.get(Properties.class);
        this.sapConnectivityConfig = deps.get(SapConnectivityConfig.class);
        this.apiClientId = addApiClientId(deps.get(Manifest.class));

        this.priroVioDomainWhiteList = Arrays.stream(properties.getProperty("ADOBE_SIGN_DOMAIN", "").split(";")).map(
                String::trim).filter(url -> !url.isEmpty()).collect(Collectors.toList());

        final String validOauthDomains = properties.getProperty("OAUTH_REDIRECT_URI_DOMAIN", "");
        final String validSapSfDomains = properties.getProperty("SAP_SF_URL_DOMAIN", "");
        this.sfDomainWhiteList = Arrays.asList(validSapSfDomains.concat(";").concat(validOauthDomains).split(";"));
    }

    /**
     * This method returns a list of authentication headers
     * @return authentication headers
     */
    public List<AuthenticationHeader> get_authenticationHeaders() {
        return new ArrayList<> (authenticationHeaders);
    }

    /**
     * This method returns true if the authenticationHeaders is NOT null
     * @return true if the authentication headers are set
     */
    public boolean is_instantiated() {
        if (this.authenticationHeaders == null)
            return false;
        else
            return true;
    }
    /**
     * This method picks all headers required for communication between SAP Cloud Platform and
     * SAP SuccessFactor systems using HTTP. It determines the authentication method (OAuth 2.0 SAML bearer
     * assertion or Basic Authentication) defined for the connection to the SAP SuccessFactor system.
     * Method getDestinationAuthenticationHeaders should be called before other methods of this class.
     *
     * @throws NamingException
     * @throws IOException
     */
    public void getDestinationAuthenticationHeaders(final boolean online, final String destinationName) throws NamingException, IOException {
        destConfiguration = sapConnectivityConfig.getConnectivityConfiguration().getConfiguration(destinationName);
        this.online = online;
        this.authenticationHeaders = getAuthenticationHeaders(destConfiguration);
        LOGGER.info("AdobeAcrobatSignSF : SuccessFactor Connection initialised");
    }

    /**
     * This method gets the email address of the intended candidate
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public void getEmail(final CandidateJobOfferInfo candidateJobOffer) throws IOException, ParserConfigurationException, SAXException {
        InputStream stream;
        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("JobApplication(")
                .append(candidateJobOffer.getJobApplicationId()).append(")?$expand=offerLetter")
                .toString();
        LOGGER.info("AdobeAcrobatSignSF : Candidate Details will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Accept", "application/atom+xml");
        connection.connect();
        checkStatus(connection);
        stream = connection.getInputStream();
        DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();  
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(stream);
        doc.getDocumentElement().normalize();
        NodeList nodeList = doc.getElementsByTagName("m:properties");
        Node node;
        Element element;
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            node = nodeList.item(temp);
            if (node.getNodeType() == Node.ELEMENT_NODE) { 
                element = (Element) node;
                try {
                    candidateJobOffer.setOfferLetterId(element.getElementsByTagName("d:offerLetterId").item(0).getTextContent());
                } catch (Exception e1) {
                    LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve offerLetterId from OData Api response: ", e1);
                }
            }
        }
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            node = nodeList.item(temp);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) node;
                try {
                    candidateJobOffer.setCandidateId(element.getElementsByTagName("d:candidateId").item(0).getTextContent());
                    candidateJobOffer.setJobReqId(element.getElementsByTagName("d:jobReqId").item(0).getTextContent());
                    candidateJobOffer.setContactEmail(element.getElementsByTagName("d:contactEmail").item(0).getTextContent());
                } catch (Exception e1) {
                    LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve candidateId or jobReqId or contactEmail from OData Api response : ", e1);
                }
            }
        }
        connection.disconnect();
    }

    /**
     * This is an internal method for this class. It validates the Status Code of response for each SAP SuccessFactor API
     * call and returns a Response.Status object
     * 
     * @param connection -- HttpURLConnection Object(assuming the response is available)
     * @throws IOException
     */
    private Response.Status checkStatus(HttpURLConnection connection) throws IOException {
        final Response.Status httpStatusCode = Response.Status.fromStatusCode(connection.getResponseCode());
        // Checking for client or server errors
        if (400 <= httpStatusCode.getStatusCode() && httpStatusCode.getStatusCode() <= 599) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            String responseBody = in.lines().collect(Collectors.joining());
            in.close();
            LOGGER.error("AdobeAcrobatSignSF : Error occurred while calling API {} : response {} ", connection.getURL(), responseBody);
            throw new RuntimeException("Http Connection failed with status " + httpStatusCode.getStatusCode() + " "
                    + httpStatusCode.toString());
        }
        return httpStatusCode;
    }

    /**
     * Method created to fetch the offer letter PDF From the SuccessFactor
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @return PDF file of the offer letter in byte array
     */
    public byte[] getPdf(final CandidateJobOfferInfo candidateJobOffer) throws IOException, ParserConfigurationException, SAXException {
        InputStream stream;
        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("OfferLetter(")
                .append(candidateJobOffer.getOfferLetterId()).append(")?$expand=offerLetterPDFmail")
                .toString();
        LOGGER.info("AdobeAcrobatSignSF : OfferLetter PDF document will be retrieved by calling {}", urlMetadata);
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Accept", "application/atom+xml");
        connection.connect();
        checkStatus(connection);
        stream = connection.getInputStream();
        DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();  
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(stream);
        doc.getDocumentElement().normalize();
        NodeList nodeList = doc.getElementsByTagName("m:properties");
        Node node;
        String pdf = null;
        byte [] bytes = new byte[0];
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            node = nodeList.item(temp);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                 Element element = (Element) node;
                 pdf = element.getElementsByTagName("d:fileContent").item(0).getTextContent();    
                 bytes = Base64.getMimeDecoder().decode(pdf);
                 connection.disconnect();
                 return bytes.clone();     
                } catch (Exception e1) {
                    LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve the fileContent from OData Api response : ", e1);
                }
            }
        }
        connection.disconnect();
        return bytes.clone();     
    }

    /**
     * Method to get the Access Token Header of the Calling User to successfully authenticate the Adobe Acrobat Sign API call 
     * @param refreshToken
     * @param clientId
     * @param clientSecret
     * @param apiPoint
     * @return Access Token Header
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public String getToken(final String refreshToken, final String clientId, final String clientSecret, final String apiPoint)
            throws IOException, ParserConfigurationException, SAXException, Exception {
        String output;
        final String refreshUrl = apiPoint + "/oauth/v2/refresh";
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign token will be refreshed by calling {}", refreshUrl);      

        String urlParam = "grant_type=refresh_token" + "&refresh_token=" + CommonUtils.encodeUri(refreshToken)
                + "&client_id=" + CommonUtils.encodeUri(clientId) + "&client_secret=" + CommonUtils.encodeUri(clientSecret);

        URL url = new URL(refreshUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();
        try (OutputStream ous = connection.getOutputStream()) {
            ous.write(urlParam.getBytes("UTF-8"));
        }
        checkStatus(connection);
        try (InputStream ins1 = connection.getInputStream()) {
            output = IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }
        Map<String, String> obj = gson.fromJson(output, Map.class);
        String token = obj.get("access_token");
        connection.disconnect();
        return token;
    }

    /**
     * Method to get the External Id of the Acrobat Sign Agreement 
     * @param apiPoint
     * @param tokenKey
     * @param agreementId
     * @return Agreement External Id
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public String getExternalId(final String apiPoint, final String tokenKey, final String agreementId) throws IOException {
        String output;

        final String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreementId;
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Agreement will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Access-Token", tokenKey);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();

        checkStatus(connection);
        try (InputStream ins1 = connection.getInputStream()) {
            output = IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }
        Map<String, Object> obj = gson.fromJson(output, Map.class);
        final Map<String, String> externalObj = (Map<String, String>) obj.get("externalId");
        return externalObj.get("id");
    }

    /**
     * Method to set the Application Status of the Job Candidate in SuccessFactor
     * @param appSetStatus
     * @param candidateJobOffer
     * @return String containing SuccessFactor API Response Message
     * @throws IOException
     */
    public String set_sf_application(final String appSetStatus, final CandidateJobOfferInfo candidateJobOffer) throws IOException {

        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("upsert")
                .toString();
        LOGGER.info("AdobeAcrobatSignSF : OfferLetter status will be updated by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setDoInput(true);

        Map<?, ?> parent = MapN.of("__metadata",
                MapN.of("type", "SFOData.JobApplication", "uri", "JobApplication(" + candidateJobOffer.getJobApplicationId() + ")"), "candidateId",
                candidateJobOffer.getCandidateId(), "jobReqId", candidateJobOffer.getJobReqId(), "appStatusSetItemId", appSetStatus);
        OutputStream os = connection.getOutputStream();
        try(Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
            writer.write(gson.toJson(parent));
        }
        os.flush();
        os.close();
        String line;
        StringBuilder sb = new StringBuilder();

        Response.Status status = checkStatus(connection);
        if (status == Response.Status.OK) {

            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }

            }
        }

        connection.disconnect();
        return sb.toString();
    }

    /**
     * Method to fetch the Application Status of the Job Candidate in SuccessFactor
     * @return Application Status in String
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public String get_appStatus() throws IOException, ParserConfigurationException, SAXException {
        InputStream stream;
        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/")
                .append("JobApplicationStatusLabel").toString();
        LOGGER.info("AdobeAcrobatSignSF : Status of Offer Accepted will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Accept", "application/atom+xml");
        connection.connect();
        checkStatus(connection);
        stream = connection.getInputStream();

        DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();  
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(stream);
        doc.getDocumentElement().normalize();
        final NodeList nodeList = doc.getElementsByTagName("m:properties");
        Node node;
        String appStatus = null;
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            node = nodeList.item(temp);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final Element element = (Element) node;
                try {
                    final String label = element.getElementsByTagName("d:statusLabel").item(0).getTextContent();
                    if (label.equals("Offer Accepted") || label.equals("Accepted")) {
                        appStatus = element.getElementsByTagName("d:appStatusId").item(0).getTextContent();
                    }
                } catch (Exception e1) {
                    LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve the statusLabel from OData Api response ", e1);
                }
            }
        }
        connection.disconnect();
        return appStatus;
    }

    /**
     * Method to fetch the current Application Status of the Job Candidate from SuccessFactor
     * @param candidateJobOffer
     * @return Current Application Status in String
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public String get_CurrappStatus(final CandidateJobOfferInfo candidateJobOffer) throws IOException, ParserConfigurationException, SAXException {
        InputStream stream;
        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("JobApplication").append("(")
                .append(candidateJobOffer.getJobApplicationId()).append(")")
                .toString();
        LOGGER.info("AdobeAcrobatSignSF : Current Offer letter status will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Accept", "application/atom+xml");
        connection.connect();
        checkStatus(connection);
        stream = connection.getInputStream();
        DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();  
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(stream);
        doc.getDocumentElement().normalize();
        NodeList nodeList = doc.getElementsByTagName("m:properties");
        Node node;
        String appStatus = null;
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            node = nodeList.item(temp);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                try {
                    appStatus = element.getElementsByTagName("d:appStatusSetItemId").item(0).getTextContent();
                } catch (Exception e1) {
                    LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve the appStatusSetItemId from OData Api response ", e1);
                }
            }
        }
        connection.disconnect();
        return appStatus;
    }

    /**
     * Method to fetch the first name of the Adobe Acrobat Sign user the token belongs to
     * @param token
     * @param apiPoint
     * @return first name of the API user
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public String getApiUser(final String token, final String apiPoint) throws IOException, ParserConfigurationException, SAXException, Exception {
        String output;

        final String urlMetadata = apiPoint + "/api/rest/v5/users/me";
        LOGGER.info("AdobeAcrobatSignSF : Calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Access-Token", token);
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();
        checkStatus(connection);
        try (InputStream ins1 = connection.getInputStream()) {
            output = IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }
        Map<String, String> obj = gson.fromJson(output, Map.class);
        String user = obj.get("firstName");
        connection.disconnect();
        return user;
    }

    /**
     * Method to fetch the Access Token key of the Calling User to successfully authenticate the Adobe Acrobat Sign API call 
     * @param authCode
     * @param clientId
     * @param clientSecret
     * @param redirectUri
     * @return token - Access_Token and Refresh_Token
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public Map get_refresh_token(String authCode, String clientId, String clientSecret, String redirectUri) throws IOException {
        String output;

        String tokenUrl = properties.getProperty("SIGN_OAUTH_URL") + "/oauth/v2/token";
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign token will be retrieved by calling {}", tokenUrl);      
        String urlParam = "grant_type=authorization_code" + "&code=" + CommonUtils.encodeUri(authCode) + "&client_id=" + CommonUtils.encodeUri(clientId)
                + "&client_secret=" + CommonUtils.encodeUri(clientSecret) + "&redirect_uri=" + CommonUtils.encodeUri(redirectUri);
        URL url = new URL(tokenUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();

        try (OutputStream ous = connection.getOutputStream()) {
            ous.write(urlParam.getBytes("UTF-8"));
        }
        checkStatus(connection);
        try (InputStream ins1 = connection.getInputStream()) {
            output = IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }
        Map<String, String> obj = gson.fromJson(output, Map.class);
        connection.disconnect();
        return obj;
    }

    /**
     * Method to fetch the signed offer letter PDF document from the Adobe Acrobat Sign
     * @param apiPoint
     * @param tokenKey
     * @param agreementId
     * @return Signed Offer Letter PDF of the Agreement in Bytes
     * @throws IOException
     */
    public byte [] get_pdf(final String apiPoint, final String tokenKey, final String agreementId) throws IOException {
        final String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreementId + "/combinedDocument";
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign document will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);


        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Access-Token", tokenKey);
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();

        checkStatus(connection);
        byte [] pdf;

        try (InputStream ins1 = connection.getInputStream()) {
            pdf = IOUtils.toByteArray(ins1);
        }
        connection.disconnect();
        return pdf;
    }

    /**
     * Method to upload the Signed Offer letter PDF document in SuccessFactor
     * @param pdf
     * @param candidateJobOffer
     * @return String containing SuccessFactor API Response Message
     * @throws IOException
     */
    public String upload_sf_pdf(final String pdf, final CandidateJobOfferInfo candidateJobOffer) throws IOException {

        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("upsert")
                .toString();
        LOGGER.info("AdobeAcrobatSignSF : Upload Signed Document in SuccessFactor by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        final String sfApiUser;
        final String destConfUser = destConfiguration.getProperty("User");
        if (destConfUser == null)
        {
            sfApiUser = "ExtensionServiceUser";
        }
        else
        {
            final String[] strArr = destConfUser.split("@");
            if (strArr.length > 0)
                sfApiUser = strArr[0];
            else
                sfApiUser = "ExtensionServiceUser";
        }

        Map<?, ?> parent = MapN.of("__metadata",
                MapN.of("type", "SFOData.JobApplication", "uri", "JobApplication(" + candidateJobOffer.getJobApplicationId() + ")"), "priroVioAttachment",
                MapN.of("description", "Offer Letter", "fileContent", pdf, "fileName", "Signed_OfferLetter.pdf", "documentCategory",
                        "OFFER_ATTACHMENT", "module", "RECRUITING", "documentEntityType", "OFFER_LETTER","userId",sfApiUser));

        OutputStream os = connection.getOutputStream();
        try(Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
            writer.write(gson.toJson(parent));
        }
        os.flush();
        os.close();
        String line;
        StringBuilder sb = new StringBuilder();

        Response.Status status = checkStatus(connection);
        if (status == Response.Status.OK) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
        }
        connection.disconnect();
        return sb.toString();
    }

    /**
     * Method to fetch the agreement Id for the given external Id
     * @param apiPoint
     * @param tokenKey
     * @param externalId
     * @return agreement Id
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public String get_agreement(final String apiPoint, final String tokenKey, final String externalId) throws IOException {
        String output;
        String agreement=null;

        final String urlMetadata = apiPoint + "/api/rest/v5/agreements?externalId=" + externalId;
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign agreement will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Access-Token", tokenKey);
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();
        try {
            checkStatus(connection);
        } catch (RuntimeException e) {
            LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the agreement: ", e);
            return "";
        }

        try (InputStream ins1 = connection.getInputStream()) {
            output=IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }
        if ("[]".equals(output)) {
            agreement="";
        } else {
            Map<String,Object> obj = gson.fromJson(output, Map.class);
            List<Object> ary=(List<Object>) obj.get("userAgreementList");
            Map<String,String> aryObj= ary.isEmpty() ? Map.of("agreementId", "") : (Map<String,String>) ary.get(0);
            agreement=aryObj.get("agreementId");
        }
        connection.disconnect();
        return agreement;
    }

    /**
     * Method to fetch the Signing URL of the Acrobat Sign Agreement
     * @param apiPoint
     * @param tokenKey
     * @param agreement
     * @return signing URL
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public String get_signing_url(final String apiPoint, final String tokenKey, final String agreement) throws IOException {
        String output;
        final String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreement + "/signingUrls";
        LOGGER.info("AdobeAcrobatSignSF : Signing URL will be retrieved by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Access-Token", tokenKey);
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();

        try {
            checkStatus(connection);
        } catch (RuntimeException e) {
            LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the signing Url: ", e);
            return "";
        }

        try (InputStream ins1 = connection.getInputStream()) {
            output=IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }

        Map<String,Object> obj = gson.fromJson(output, Map.class);
        List<Object> ary=(List<Object>) obj.get("signingUrlSetInfos");
        Map<String,Object> aryObj= (Map<String,Object>) ary.get(0);
        List<Object> urls=(List<Object>) aryObj.get("signingUrls");
        Map<String,String> urlObj= (Map<String,String>)urls.get(0);
        String signingUrl = urlObj.get("esignUrl");
        connection.disconnect();
        return signingUrl;
    }

    /**
     * Method to fetch the current status of the agreement 
     * @param apiPoint
     * @param tokenKey
     * @param agreement
     * @return agreementStatus
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public String get_agreement_status(final String apiPoint, final String tokenKey, final String agreement) throws IOException {

        String output;
        final String urlMetadata = apiPoint + "/api/rest/v5/agreements/" + agreement;
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Agreement status will be fetched by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Access-Token", tokenKey);
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();

        checkStatus(connection);

        try (InputStream ins1 = connection.getInputStream()) {
            output=IOUtils.toString(ins1, StandardCharsets.UTF_8);
        }

        Map<String,String> obj = gson.fromJson(output, Map.class);
        String agreementStatus = obj.get("status");
        connection.disconnect();
        return agreementStatus;
    }

    /**
     * Method to set the Signing URL in the SuccessFactor
     * @param signingUrl
     * @param candidateJobOffer
     * @return String containing SuccessFactor API Response Message
     * @throws IOException
     */
    public String update_signing_url(final String signingUrl, final CandidateJobOfferInfo candidateJobOffer)
            throws IOException {
        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("upsert").toString();
        LOGGER.info("AdobeAcrobatSignSF : Update Signing URL in SuccessFactor by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setDoInput(true);

        Map<?, ?> parent = MapN.of("__metadata",
                MapN.of("type", "SFOData.Candidate", "uri", "Candidate(" + candidateJobOffer.getCandidateId() + ")"), 
                        "cust_offerLetter", signingUrl.equals("") ? "[][]" : "[Sign Here][" + signingUrl + "]");

        OutputStream os = connection.getOutputStream();
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
            writer.write(gson.toJson(parent));
        }
        os.flush();
        os.close();

        String line;
        StringBuilder sb = new StringBuilder();

        Response.Status status = checkStatus(connection);
        if (status == Response.Status.OK) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
            LOGGER.info("AdobeAcrobatSignSF : Signing Url Updated");
        }
        connection.disconnect();
        return sb.toString();
    }

    /**
     * Method to revoke the token 
     * @param apiPoint
     * @param token
     * @throws IOException
     */
    public void revoke_token(final String apiPoint, final String token) throws IOException{
        final String revokeUrl = apiPoint + "/oauth/v2/revoke";
        LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Token will be revoked by calling {}", revokeUrl);      
        final String urlParam = "token=" + CommonUtils.encodeUri(token);
        final URL url = new URL(revokeUrl);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("x-api-client-id", apiClientId);
        connection.connect();
        try (OutputStream ous = connection.getOutputStream()) {
            ous.write(urlParam.getBytes("UTF-8"));
        }
        checkStatus(connection);           
        LOGGER.info("AdobeAcrobatSignSF : Token Revoked");
    }

    /**
     * This method checks if the correct user/tenant data is setup in SAP SuccessFactor
     * 
     * @param jobApplication
     * @return status message as String
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public String check_candidate(String jobApplication) throws IOException, ParserConfigurationException, SAXException {

        final String urlMetadata = new StringBuilder().append(destConfiguration.getProperty("URL")).append("/odata/v2/").append("upsert").toString();
        LOGGER.info("AdobeAcrobatSignSF : Candidate will be upserted in SuccessFactor by calling {}", urlMetadata);      
        URL url = new URL(urlMetadata);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        injectAuthenticationHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setDoInput(true);

        Map<?, ?> parent = MapN.of("__metadata", MapN.of("type", "SFOData.JobApplication", "uri", "JobApplication(" + jobApplication + ")"));
        OutputStream os = connection.getOutputStream();
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
            writer.write(gson.toJson(parent));
        }
        os.flush();
        os.close();
        final Response.Status status = checkStatus(connection);
        if (status == Response.Status.OK) {
            DocumentBuilderFactory dbFactory = getDocumentBuilderFactoryInstance();  
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();  
            Document doc = docBuilder.parse(connection.getInputStream());
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("m:properties");  
            Node node;
            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                node = nodeList.item(temp);
                if (node.getNodeType() == Node.ELEMENT_NODE) { 
                    Element element = (Element) node;
                    try {
                        String stat = element.getElementsByTagName("d:status").item(0).getTextContent();
                        if (stat.equals("OK")) {
                            return stat;
                        } else {
                            return "Error: " + element.getElementsByTagName("d:message").item(0).getTextContent();
                        }
                    } catch (Exception e1) {
                        LOGGER.warn("AdobeAcrobatSignSF : Failed to retrieve status from OData Api response: ", e1);
                    }
                }
            }
        }
        connection.disconnect();
        return "";    
    }

    /**
     * This method determines the authentication method defined for the connection to the SAP SuccessFactor system and
     * saves it's corresponding headers in a list
     * 
     * @param destinationConfiguration
     * @return list containing authentication headers
     * @throws IOException
     */
    private List<AuthenticationHeader> getAuthenticationHeaders(DestinationConfiguration destinationConfiguration) throws IOException {
        String authenticationType = destinationConfiguration.getProperty("Authentication");
        List<AuthenticationHeader> authenticationHeaders = new ArrayList<>();
        if ("OAuth2SAMLBearerAssertion".equals(authenticationType)) {
            if (online) {
                AuthenticationHeaderProvider headerProvider = sapConnectivityConfig.getAuthenticationHeaderProvider();
                authenticationHeaders.addAll(headerProvider.getOAuth2SAMLBearerAssertionHeaders(destinationConfiguration));
            } else
                authenticationHeaders = null;
        } else if ("BasicAuthentication".equals(authenticationType)) {
            StringBuilder userPass = new StringBuilder();
            userPass.append(destinationConfiguration.getProperty("User"));
            userPass.append(":");
            userPass.append(destinationConfiguration.getProperty("Password"));
            String encodedPassword = DatatypeConverter
                    .printBase64Binary(userPass.toString().getBytes(StandardCharsets.UTF_8));
            AuthenticationHeaderImpl basicAuthentication = new AuthenticationHeaderImpl("Authorization",
                    "Basic " + encodedPassword);
            authenticationHeaders.add(basicAuthentication);
        }

        return authenticationHeaders;
    }

    /**
     * Injects all authentication headers into the REST API OData call by <code>urlConnection</code>.
     * 
     * @param urlConnection
     */
    private void injectAuthenticationHeaders(HttpURLConnection urlConnection) {
        if (online) {
            for (AuthenticationHeader authenticationHeader : authenticationHeaders) {
                urlConnection.addRequestProperty(authenticationHeader.getName(), authenticationHeader.getValue());
            }
        } else {
            if (authenticationHeaders != null)
                for (AuthenticationHeader authenticationHeader : authenticationHeaders) {
                    urlConnection.addRequestProperty(authenticationHeader.getName(), authenticationHeader.getValue());
                }
        }
    }

    /**
     * Fetches the API Server Tenant based on the OAuth Redirect Uri
     * @param url
     * @return tenant_id
     */
    public String find_tenant(final String url) {
        String tnt = null;
        String tenant = null;
        final String[] parts = url.split("-");
        if (parts.length==1) {
            tenant="me";
            return tenant;
        }
        else
            tnt=parts[1];
        final String[] parts1 = tnt.split("\\.");
        tenant=parts1[0];
        return tenant;
    }

    /**
     * Obtain an instance of DocumentBuilderFactory with DOCTYPE declarations
     * and external entities disabled.
     * 
     */
    private DocumentBuilderFactory getDocumentBuilderFactoryInstance(){
        final String feature = "http://apache.org/xml/features/disallow-doctype-decl";
        final String feature1 = "http://xml.org/sax/features/external-general-entities";
        final String feature2 = "http://xml.org/sax/features/external-parameter-entities";
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try{

            dbFactory.setFeature(feature, true);
            dbFactory.setFeature(feature1, false);
            dbFactory.setFeature(feature2, false);

        }catch (ParserConfigurationException ex){
            LOGGER.error("AdobeAcrobatSignSF : Failed to add XXE checks ", ex);
            throw new RuntimeException(ex);
        }
        return dbFactory;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }


    public List<String> getSfDomainWhiteList() {
        return new ArrayList<> (this.sfDomainWhiteList);
    }

    public List<String> getPriroVioDomainWhiteList() {
        return new ArrayList<> (this.priroVioDomainWhiteList);
    }

    /**
     * Builds the API client id from the implementation vendor and version in the manifest
     * @param manifest
     * @return apiClientId
     */
    private String addApiClientId(Manifest manifest) {
        final Attributes appAttrs = manifest.getMainAttributes();

        return String.join(";",
                Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VENDOR)),
                Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VERSION)));
    }

}
