/*
 * Callback endpoint that the signing service calls with a query string about an agreement. It
 * resolves the tenant from the request URL, loads that tenant's admin credentials, and for a fixed
 * set of completion statuses fetches an access token and re-reads the agreement's status. When the
 * agreement is SIGNED and the SF application status differs from the target status, it downloads
 * the signed PDF, uploads it base64-encoded to SF, sets the new status and clears the signing URL.
 * The SF connection is initialised before the candidate lookup and before the status reads, and
 * most failures only log and return an empty response.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.xhtml.XmlUtil;
import com.adobe.sign.utils.OAuthUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Properties;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@WebServlet("/PriroVioCallback")
public class PriroVioCallback extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(PriroVioCallback.class);
    /**
     * Set once in init() from the dependency store that AdobeServletContextHelper fills. It is
     * shared by all requests.
     */
    private AdminDao adminDao;
    private static final String DOC="documentKey";
    private static final String STATUS="status";

    private Properties properties = null;
    
    @Override
    public void init() throws ServletException {
        super.init();
        Dependencies deps = ServletDependencies.of(getServletContext());
        adminDao = deps.get(AdminDao.class);
        properties = deps.get(Properties.class);
    }
    
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (LOGGER.isDebugEnabled()) {       	
        	LOGGER.debug("AdobeAcrobatSignSF : started executing Acrobat Sign status update of the candidate");
        }
        
        PrintWriter out = response.getWriter();

		String param = request.getQueryString();
		String jobApplication = null;
		String agreementStatus = null;
		String tokenKey = null;
		Admin admin = null;
		String tenantId = null;
		
		String redirectUri = request.getRequestURL().toString();		
		PriroVioSf tn = new PriroVioSf(getServletContext());
		
		// The tenant is derived from the full URL this request arrived on.
		tenantId = tn.find_tenant(redirectUri);
		
	    try {
	    	// A DAO IllegalStateException is rethrown unchecked, which fails the request.
	    	admin=adminDao.selectAdmin(tenantId);
	    } catch(IllegalStateException e) {
	    	LOGGER.error("AdobeAcrobatSignSF : Error occurred during Acrobat Sign status update while retrieving Acrobat Sign Admin details from the datasource : ", e);
	    	throw new RuntimeException(e);
	    }
      
		
		if (param != null) {
			// String.matches must cover the whole query, so it has to start with "documentKey=".
			// For example, "documentKey=abc&status=SIGNED" passes, while
			// "status=SIGNED&documentKey=abc" is silently ignored.
			String regex="documentKey=(.*)";
			if (param.matches(regex)) {
				String[] pairs = param.split("&");
				String status=OAuthUtils.getValueByKey(pairs,STATUS);
				String agreementId=OAuthUtils.getValueByKey(pairs,DOC);
				// Any status outside this list ends the request with no output.
				if ( (status.equals("SIGNED")) || (status.equals("ESIGNED")) 
						|| (status.equals("DIGSIGNED")) || (status.equals("APPROVED")) 
						|| (status.equals("ACCEPTED")) || (status.equals("DELIVERED")) 
						|| (status.equals("FORM_FILLED")) || (status.equals("OFFLINE_SYNC")) 
						|| (status.equals("UPLOADED_BY_SENDER")) || (status.equals("FAXED_BY_SENDER"))) {

					PriroVioSf sf=new PriroVioSf(getServletContext());
					
					String apiPoint=admin.get_api_point();
					// The API point from the stored admin record must be on the allowed list
					// before credentials are sent to it. Otherwise the request returns with no
					// output.
					if (!CommonUtils.isValidDomain(tn.getPriroVioDomainWhiteList(), apiPoint)) {
						return;
					}
		   
				    try {
				    	 tokenKey=sf.getToken(admin.get_refreshToken(),admin.get_clientId(),admin.get_clientSecret(), apiPoint);
				    } catch (Exception e) {
				    	LOGGER.error("AdobeAcrobatSignSF : Error occurred when trying to retrieve token during Acrobat Sign status update", e);
				    	return;
				    }
				    // The callback's status is only a trigger. The agreement status is fetched
				    // again from the service, and only SIGNED continues.
				    agreementStatus=sf.get_agreement_status(apiPoint,tokenKey, agreementId);
				    
				    if (agreementStatus.equals("SIGNED")) {
				    	
				    	LOGGER.info("AdobeAcrobatSignSF : Status of Agreement {} is Signed.", agreementId);
				    	// The job application is taken from the agreement's external id, not from
				    	// the callback query.
				    	jobApplication = CommonUtils.extractJobApplicationFromExternalId(sf.getExternalId(apiPoint, tokenKey, agreementId));
						CandidateJobOfferInfo candidateJobOffer = new CandidateJobOfferInfo(jobApplication);
							
				    	try {
				    		// Initialises the SF connection, which the candidate and status calls
				    		// below depend on. A lookup failure ends the request.
				    		sf.getDestinationAuthenticationHeaders(true, AdobeConstants.SUCCESSFACTORS_TECH);
				    	} catch (NamingException e1) {
				    		LOGGER.error("AdobeAcrobatSignSF : Failed to initialize SuccessFactor Connection: ",e1);
				    		return;
				    	}
				    	
				    	try {
				    		sf.getEmail(candidateJobOffer);
				    	} catch (ParserConfigurationException | SAXException e) {
				    		LOGGER.error("AdobeAcrobatSignSF : An error was encountered while attempting to retrieve candidate details during Acrobat Sign status update: ", e);
				    		return;
				    	} 
				    	
						String appStatus = null;
					    String currentStatus=null;
					    
					    LOGGER.info("AdobeAcrobatSignSF : AdobeAcrobatSignSF : Retrieving offer letter status for the candidate {}", candidateJobOffer.getCandidateId());
					    try {
					    	// appStatus is the target status and currentStatus is the
					    	// application's present one. A parse failure only logs a warning and
					    	// leaves currentStatus null, which skips the update below.
					    	appStatus=sf.get_appStatus();
					    	currentStatus=sf.get_CurrappStatus(candidateJobOffer);
					    	
					    } catch (ParserConfigurationException | SAXException e1) {
					    	LOGGER.warn("AdobeAcrobatSignSF : Failed while attempting to retrieve offer letter status: ",e1);
					    }
					    
					    // Once the application already carries appStatus, a repeated callback does
					    // nothing, so the PDF is not uploaded twice.
					    if (currentStatus!=null && !currentStatus.equals(appStatus)) {
					    
					    	byte[] signedPdf = null;
							try { 
								signedPdf = sf.get_pdf(apiPoint,tokenKey, agreementId);
							} catch(IOException e) {
								LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the Acrobat Sign agreement : ",e);
								return;
							}
							
							// The PDF bytes are base64-encoded into a string for the SF upload.
							String signedPdfStr = Base64.getEncoder().encodeToString(signedPdf);
							String result=sf.upload_sf_pdf(signedPdfStr,candidateJobOffer);
	
							String res=null;
							// With a null target status the PDF is still uploaded, but no status
							// is set and res stays null.
							if(appStatus!=null){
								res=sf.set_sf_application(appStatus,candidateJobOffer);
							}
							
							//Sanitize the result and res to avoid injection of arbitrary HTML/JavaScript
							String escapedResult = XmlUtil.encodeValue(result);
							String escapedRes = XmlUtil.encodeValue(res);
							
							out.println(escapedResult+escapedRes);
							// Runs only after the upload and the status step, and resets the
							// signing URL to an empty string.
							sf.update_signing_url("",candidateJobOffer);
					    }
				    }
				}
			}
		} else {
			// Reached only when the request has no query string at all.
			out.println("Wrong Call!");
        }   
	}
    
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * Both serialization hooks only apply default field handling.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }
 
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

}
