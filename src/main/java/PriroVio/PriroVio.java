/*
 * Servlet that starts and then completes an e-signature agreement for a job application's offer
 * letter. GET finds the tenant, cuts the SF host out of the Referer and checks it against a
 * whitelist, then stores it in the session and the servlet context. It then fetches the
 * candidate's email and offer PDF, writes a link-stripped copy under the webapp root, trades the
 * stored refresh token for an access token, uploads the file and creates the agreement. It renders
 * the embedded code as an iframe with a form that posts back here. POST looks up that agreement by
 * external id, passes its signing URL to update_signing_url and redirects to the stored SF host.
 */
package PriroVio;

import com.adobe.sign.api.AgreementsApi;
import com.adobe.sign.api.TransientDocumentsApi;
import com.adobe.sign.model.agreements.AgreementCreationInfo;
import com.adobe.sign.model.agreements.AgreementCreationResponse;
import com.adobe.sign.model.agreements.DocumentCreationInfo;
import com.adobe.sign.model.agreements.ExternalId;
import com.adobe.sign.model.agreements.FileInfo;
import com.adobe.sign.model.agreements.InteractiveOptions;
import com.adobe.sign.model.agreements.RecipientInfo;
import com.adobe.sign.model.agreements.RecipientSetInfo;
import com.adobe.sign.model.transientDocuments.TransientDocumentResponse;
import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.xhtml.XmlUtil;
import com.adobe.sign.utils.ApiException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * get_agreement_adobe depends on this mapping: it rewrites a trailing PriroVio in the request URL
 * into the callback URL.
 */
@WebServlet("/PriroVio")
/**
 * The Class PriroVio is to initiate Adobe acrobat sign agreement for the candidate callback
 */
public class PriroVio extends HttpServlet {

	/** The Constant logger. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(PriroVio.class);
	private static final long serialVersionUID = 1L;
	
	/** The (SAP cloud connectivity) SapConnectivityConfig. */
	private SapConnectivityConfig sapConnectivityConfig;

	/** The adminDao. */
	private AdminDao adminDao;

	/** The properties. */
	private Properties properties = null;


	/**
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		// The collaborators are looked up once, from the Dependencies registry held in the servlet
		// context. Every request to this instance shares them.
		final Dependencies deps = ServletDependencies
				.of(getServletContext());
		this.adminDao = deps.get(AdminDao.class);
		this.properties = deps.get(Properties.class);
		this.sapConnectivityConfig = deps.get(SapConnectivityConfig.class);

	}



	/**
	 *  To initiate agreement creation process
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		// Assigned once, by get_agreement; each failure before that call returns early.
		final String embeddedCode;
		Admin admin = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : started agreement creation process");
		}

		response.setContentType("text/html");

		// Ensures a session exists so the SF host can be stored in it below and read back by
		// doPost.
		request.getSession(true);

		String jobApplication = request.getParameter("JobApplication");
		// Built before the null check further down, so a missing JobApplication is rejected only
		// after the domain and admin checks.
		CandidateJobOfferInfo candidateJobOffer = new CandidateJobOfferInfo(jobApplication);

		LOGGER.info("AdobeAcrobatSignSF : Job Application = " + jobApplication);
		
		String call = request.getRequestURL().toString();
		PriroVioSf tn = new PriroVioSf(this.getServletContext());
		// The tenant is derived from the request URL, not from a parameter.
		String tenantId = tn.find_tenant(call);
		
	    // Each rejection in this method forwards here with an ErrorSF message.
	    RequestDispatcher dispatcher = request.getRequestDispatcher("/AdobeError");
		
		
		
		// getting the SF Host Name from the URL:
		String sfUrl = Objects.toString(request.getHeader("referer"), ""); // "Referer";
		int i;
		// looking for .com
		if ((i = sfUrl.indexOf(".com")) > 0) 
			i = i + 4;
			else // No .com in url, looking for .eu
				if ((i = sfUrl.indexOf(".eu")) > 0)
					i = i + 3;
					else // No .eu in url, looking for .cn
						if ((i = sfUrl.indexOf(".cn")) > 0)
							i = i + 3;
							else	
								if ((i = sfUrl.indexOf(".cloud.sap")) > 0) //SAP cloud platform
							i = i + 10;
		// When every lookup fails, i holds the -1 from the last indexOf, and Math.max clamps it to
		// 0.
		sfUrl = sfUrl.substring(0, Math.max(i, 0)); //cut the URL to get the SF Host Name, none if no suffix was found

		// The host must be on the SF whitelist before it is stored anywhere or used for a
		// redirect.
		if (!CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), sfUrl)) {
			request.setAttribute("sap_hcmcloud_core_odata", sfUrl);
			request.setAttribute("ErrorSF", "Not a Valid Domain");
			dispatcher.forward(request, response);
			return;
		}

		final ServletContext servletContext = getServletContext();
		// Stored in two places. doPost prefers the session copy and falls back to this context
		// copy, which every user of the application shares.
		servletContext.setAttribute("sap_hcmcloud_core_odata", sfUrl);
		request.getSession(true).setAttribute("sap_hcmcloud_core_odata", sfUrl);
		
		try {
			admin = adminDao.selectAdmin(tenantId);
		}catch (IllegalStateException e) {
			LOGGER.error("AdobeAcrobatSignSF : Error occurred during agreement creation while retrieving Acrobat Sign Admin Details from the datasource : ", e);
			request.setAttribute("ErrorSF", e.getMessage());
			dispatcher.forward(request, response);
			return;
		}


		// Without a refresh token no access token can be obtained, so no agreement is attempted.
		if ( admin.get_refreshToken() == null) {
			request.setAttribute("ErrorSF",  "Error: Please connect to PriroVio!\r\n");
			dispatcher.forward(request, response);
			return;
		}

		if(jobApplication == null) {
			request.setAttribute("ErrorSF",  "JobApplication ID is empty, wrong call!\r\n");
			dispatcher.forward(request, response);
			return;
		}

		// For SAP tenant id T and application 123 this gives urn:aseid:SuccessFactors:T:123.
		// doPost recovers the application id from it through CommonUtils.
		final String externalId = String.format("urn:aseid:SuccessFactors:%s:%s", sapConnectivityConfig.getSapTenantId(), jobApplication);

		try {
			embeddedCode = get_agreement(candidateJobOffer, admin, request, externalId);
		} catch (ParserConfigurationException | SAXException e) {

			LOGGER.error("AdobeAcrobatSignSF : Error occurred while creating agreement : ", e);
			request.setAttribute("ErrorSF", e.getMessage());
			dispatcher.forward(request, response);
			return;
		}

		// get_agreement returns an error text starting with Error, a message from the candidate
		// check, or the embedded code. Only a result containing script is treated as embedded
		// code.
		if (embeddedCode.startsWith("Error")) {
			request.setAttribute("ErrorSF", embeddedCode);
			dispatcher.forward(request, response);
			return;
		} else {
			if(!embeddedCode.contains("script")) {
				request.setAttribute("ErrorSF", embeddedCode);
				dispatcher.forward(request, response);
				return;

			}

		}

		// Turns the embed script tag into an iframe. Every script becomes iframe, the first embed/
		// is dropped, and sizing attributes are inserted just before src=.
		String iframe = embeddedCode.replaceAll("script", "iframe");
		iframe = iframe.replaceFirst("embed/", "");
		int index = iframe.indexOf("src=");
		iframe = iframe.substring(0, index) + " " +
				"width=\"900\" height=\"1080\" frameborder=\"0\" style=\"border: 0; overflow: hidden; min-height: 500px; min-width: 600px;\" " +
				iframe.substring(index);
		
		// Encoded because it is placed inside a single-quoted HTML attribute value below.
		String encodedExternalId = XmlUtil.encodeValue(externalId);

		      
		PrintWriter out = response.getWriter();
		
		out.println(iframe);
		out.println("<p>Please click on the below button to return to SF</p>");

		// The form posts the external id back to this same servlet, which handles it in doPost.
		out.print("<form action=\"");
		out.print(response.encodeURL("PriroVio"));
		out.print("\" ");
		out.println("method=POST>");
		out.println("<a id=\"successf\" name=\"successf\" href=\"#\" onclick=\"document.forms[0].submit();return false;\" TITLE=\"Back to SF\"><img alt=\"Back to SF\" src=\"" + request.getContextPath() + "/Images/successfactors.png\" width=\"177\" height=\"30\"/></a>");
		out.print("<input type='hidden' name='externalId' value='" + encodedExternalId + "'>");
		out.println("</form>");
		out.println("<br/>");

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : ended executing create agreement process");
		}
	}

	/**
	 * Handles the return from the signing page. Unlike doGet, failures before the token step throw
	 * RuntimeException instead of forwarding to the error page.
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AdobeAcrobatSignSF : started agreement retrieval process");
		}
		String tokenKey = null;
		Admin admin = null;
		// The request URL is used here only to find the tenant.
		String redirectUri = request.getRequestURL().toString();
				
		PriroVioSf tn = new PriroVioSf(this.getServletContext());
		String tenantId = tn.find_tenant(redirectUri);
		
		final String externalId = request.getParameter("externalId");


		try {
			admin = adminDao.selectAdmin(tenantId);
		} catch (final IllegalStateException e) {
			LOGGER.error("AdobeAcrobatSignSF : Error occurred during agreement retrieval while retrieving PriroVio Admin details from the datasource: ", e);
			throw new RuntimeException(e);
		}

		PriroVioSf sf = new PriroVioSf(this.getServletContext());
		
		try {
			// The return value is discarded; as in get_agreement, this runs before the SF calls
			// below.
			sf.getDestinationAuthenticationHeaders(true,"sap_hcmcloud_core_odata");
		} catch (final NamingException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : Failed to initialize SuccessFactor Connection while retrieving Acrobat Sign agreement: ", e);
			throw new RuntimeException(e);
		}

		// An absent externalId parameter reaches this call as null.
		final String jobApplication = CommonUtils.extractJobApplicationFromExternalId(externalId);
		CandidateJobOfferInfo candidateJobOffer = new CandidateJobOfferInfo(jobApplication);

		try {
			sf.getEmail(candidateJobOffer);
		} catch (final ParserConfigurationException | SAXException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : An error was encountered while attempting toretrieve candidate details during the agreement retrieval process : ",
					e);
			throw new RuntimeException(e);
		}

		final String apiPoint = admin.get_api_point();
		
		// The access point is checked against the sign whitelist before the refresh token and
		// client secret are sent to it.
		if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {
		
				// get the access token using the refresh token:
			try {
				tokenKey = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), apiPoint);
			} catch (final Exception e1) {
				LOGGER.warn(
						"AdobeAcrobatSignSF : Failed while attempting to retrieve a token during the agreement retrieval process: ",
						e1);
				request.setAttribute("ErrorSF", "Error: " + e1.getMessage() + "\r\n");
				request.getRequestDispatcher("/AdobeError").forward(request, response);
				return;
			}
			// get the agreement
			try {
				
				String agreement = "";
				
				// Up to three lookups, one second apart; an empty string means the agreement is
				// not found yet. After three misses the signing URL step is skipped, but the
				// redirect below still runs.
				for(int i=0 ; i<3 ; i++) {
					agreement = sf.get_agreement(apiPoint, tokenKey, externalId);

					if (!agreement.equals("")) {
						break;
					}

					TimeUnit.SECONDS.sleep(1);
				}

				if (!agreement.equals("")) {
					String signingUrl = "";
					
					// Same retry. If all three attempts return empty, update_signing_url is still
					// called with an empty string.
					for(int i=0 ; i<3 ; i++) {
						signingUrl = sf.get_signing_url(apiPoint, tokenKey, agreement);
						if (!signingUrl.equals("")) {
							break;
						}

						// sleep for 1 second and try again;
						TimeUnit.SECONDS.sleep(1);
					}
					
					sf.update_signing_url(signingUrl, candidateJobOffer);
				}
			} catch (final InterruptedException e) {
				// An interrupted sleep is only logged, and the method goes on to the redirect.
				LOGGER.warn(
						"AdobeAcrobatSignSF : Failed while attempting to update signing URL during the agreement retrieval process: ",
						e);
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("AdobeAcrobatSignSF : ended executing agreement retrieval process");
			}

			final HttpSession session = request.getSession(false);
			// getSession(false) does not create a session. Without a session or its attribute, the
			// context copy written by the most recent GET is used.
			final Object sessionSfUrl = session != null ? session.getAttribute("sap_hcmcloud_core_odata") : null;
			final String sfUrl = sessionSfUrl != null ? (String) sessionSfUrl
					: (String) getServletContext().getAttribute("sap_hcmcloud_core_odata");

			if (CommonUtils.isValidDomain(tn.getSfDomainWhiteList(),sfUrl)) {
					// The stored host is whitelisted again and stripped of CRLF before it goes
					// into the Location header.
					response.sendRedirect(response.encodeRedirectURL(sfUrl.replace("\r\n", "")));
				}	
				else
				{
					RequestDispatcher dispatcher = request.getRequestDispatcher("/AdobeError");
					request.setAttribute("sap_hcmcloud_core_odata", sfUrl);
					request.setAttribute("ErrorSF", "Not a Valid Domain");
					dispatcher.forward(request, response);
				}
			
		} else {
			// Reached when the access point is not whitelisted: no token is requested and no
			// agreement lookup runs.
			request.setAttribute("ErrorSF", "Error: Invalid Adobe Acrobat Sign API Access Point !\r\n");
			request.getRequestDispatcher("/AdobeError").forward(request, response);
		}
		return;

	}


	/**
	 * To get the agreement creation for the job application ID
	 *
	 * @param candidateJobOffer the job application for which agreement has to be created
	 * @param admin Details of the Tenant
	 * @param request HTTP servlet request
	 * @param externalId External reference of the job application
	 * @return The agreement embedded code or error message
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws SAXException SAXException Encapsulate a general SAX error or warning
	 * @throws ParserConfigurationException Indicates a serious configuration error in document parser
	 */

	private String get_agreement(final CandidateJobOfferInfo candidateJobOffer, final Admin admin, final HttpServletRequest request, final String externalId)
			throws IOException, ParserConfigurationException, SAXException {

		final String apiPoint;
		String tokenKey = null;
		String email = null;
		String embeddedCode = null;

		// Each call builds its own PriroVioSf from the servlet context.
		PriroVioSf sf = new PriroVioSf(this.getServletContext());
		
		try {
			sf.getDestinationAuthenticationHeaders(true,"sap_hcmcloud_core_odata");

		} catch (final NamingException | IOException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : Failed to initialize SuccessFactor Connection during PriroVio agreement Creation : ", e);

			embeddedCode = "Error: " + e.getMessage() + "\r\n";

			return embeddedCode;
		}

		try {
			sf.getEmail(candidateJobOffer);
			// getEmail fills candidateJobOffer, and the email and offer letter id are read from it
			// afterwards.
			email = candidateJobOffer.getContactEmail();
		} catch ( final IOException | ParserConfigurationException | SAXException e) {
			LOGGER.error(
					"AdobeAcrobatSignSF : An error was encountered while attempting to retrieve candidate details during the agreement creation process : ",
					e);

			embeddedCode = "Error: " + e.getMessage() + "\r\n";

			return embeddedCode;
		}

		// Checked before any call to the sign service, so nothing is uploaded without a saved
		// offer letter.
		if (candidateJobOffer.getOfferLetterId() == null) {
			embeddedCode = "Error: Please save the OfferLetter before sending for ESignature to PriroVio!\r\n";
			return embeddedCode;
		} else {
			// the candidate check returns "OK" or a message to show instead of the agreement
			final String candidateOk = sf.check_candidate(candidateJobOffer.getJobApplicationId());
			// The message goes back to doGet, which shows it on the error page unless it contains
			// script.
			if (!candidateOk.equals("OK")) {
				return candidateOk;
			}

			final byte[] pdf;

			try {
				pdf = sf.getPdf(candidateJobOffer);

			} catch (final ParserConfigurationException | SAXException e) {
				LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the OfferLetter PDF document from SuccessFactor: ", e);
				embeddedCode = "Error: " + e.getMessage() + "\r\n";

				return embeddedCode;
			} catch (final IOException e) {
				LOGGER.error("AdobeAcrobatSignSF : Failed to retrieve the OfferLetter PDF document from SuccessFactor: ", e);
				embeddedCode = "Error: " + e.getMessage() + "\r\n";

				return embeddedCode;
			}

			final String fileName = "OfferLetter_" + email + ".pdf";
			// getRealPath of the separator yields the webapp root directory, and the file name is
			// appended directly to it.
			final String contextPath = getServletContext().getRealPath(File.separator);
			final Path path = Paths.get(contextPath + fileName).normalize(); //this holds Path from root to file name

			// Convert the Path to a File
			final File file = path.toFile();

			// Use getCanonicalPath() method to verify
			if (!file.getCanonicalPath().startsWith(contextPath)) {
				// Rejects a name, such as one holding ../, whose canonical path leaves the root.
				return "Error: Invalid email";
			}

			try {
				// Writes the link-stripped PDF to file; from the domain check onward each return
				// deletes it.
				generateDocument(pdf, file);
			} catch (final DocumentException e) {
				LOGGER.error("AdobeAcrobatSignSF : Failed to generate PDF document : ", e);

				embeddedCode = "Error: " + e.getMessage() + "\r\n";

				return embeddedCode;
			}

			apiPoint = admin.get_api_point();
			
			// The file is already written, so each branch below deletes it, whether the token,
			// upload or creation succeeds or not.
			if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {
			
			try {
				tokenKey = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), apiPoint);
			} catch (final Exception e1) {
				LOGGER.error(
						"AdobeAcrobatSignSF : An error was encountered while attempting to retrievea token during the agreement creation process: ", e1);

				embeddedCode = "Error: " + e1.getMessage() + "\r\n";
				file.delete();

				return embeddedCode;
			}

			// Uploads the PDF and returns the id used by the agreement's file info.
			final String documentId = get_transient(tokenKey, file);

			embeddedCode = get_agreement_adobe(email, tokenKey, request, externalId, documentId);

			file.delete();

			return embeddedCode;
			} 
			// Reached only when the access point fails the whitelist; execution then falls through
			// to the error text below.
			file.delete();
		}
		embeddedCode = "Error: Invalid Adobe Acrobat Sign API Access Point !\r\n";

		return embeddedCode;

	}

	/**
	 * To create agreement with the provided details
	 *
	 *@param email candidate's email
	 * @param  tokenKey AdobeAcrobatSign access token key
	 * @param request HTTP servlet request
	 * @param externalId External reference of the job application
	 * @param documentId agreement document ID
	 * @return the agreement embedded code or an error message
	 *
	 */
	private String get_agreement_adobe(final String email, final String tokenKey, final HttpServletRequest request, final String externalId, final String documentId) {
		String embeddedCode = null;

		// One signer set whose single member is the candidate's email.
		final List<RecipientInfo> recipientSetMemberInfos = new ArrayList<>();

		final RecipientInfo recipientInfo = new RecipientInfo();
		recipientInfo.setEmail(email);

		recipientSetMemberInfos.add(recipientInfo);

		final RecipientSetInfo recipientSetInfo = new RecipientSetInfo();

		recipientSetInfo.setRecipientSetMemberInfos(recipientSetMemberInfos);
		recipientSetInfo.setRecipientSetRole(RecipientSetInfo.RecipientSetRoleEnum.SIGNER);

		final List<RecipientSetInfo> recipientSetInfos = new ArrayList<>();

		recipientSetInfos.add(recipientSetInfo);

		final FileInfo fileInfo = new FileInfo();
		fileInfo.setTransientDocumentId(documentId);

		final List<FileInfo> fileInfos = new ArrayList<>();
		fileInfos.add(fileInfo);

		final DocumentCreationInfo documentCreationInfo = new DocumentCreationInfo();
		documentCreationInfo.setName("Offer Letter");
		documentCreationInfo.setFileInfos(fileInfos);
		documentCreationInfo.setRecipientSetInfos(recipientSetInfos);

		documentCreationInfo.setSignatureType(DocumentCreationInfo.SignatureTypeEnum.ESIGN);
		documentCreationInfo.setSignatureFlow(DocumentCreationInfo.SignatureFlowEnum.SENDER_SIGNATURE_NOT_REQUIRED);

		final ExternalId externalIdObj = new ExternalId();
		externalIdObj.setId(externalId);

		// This id lets doPost find the agreement again through get_agreement.
		documentCreationInfo.setExternalId(externalIdObj);

		String callback = request.getRequestURL().toString();
		// A URL ending in /PriroVio becomes /PriroVioCallback; a URL with any other ending is used
		// unchanged.
		callback = callback.replaceAll("PriroVio$", "PriroVioCallback");
		documentCreationInfo.setCallbackInfo(callback);

		final AgreementCreationInfo agreementCreationInfo = new AgreementCreationInfo();
		agreementCreationInfo.setDocumentCreationInfo(documentCreationInfo);

		final InteractiveOptions options = new InteractiveOptions();
		// These options shape the embedded code returned below, which doGet rewrites into an
		// iframe.
		options.setSendThroughWeb(true);
		options.setAuthoringRequested(true);
		options.setAutoLoginUser(true);
		options.setNoChrome(true);

		agreementCreationInfo.setOptions(options);

		final MultivaluedMap headers = new MultivaluedMapImpl();
		// The access token is sent as the Access-Token header on each API call.
		headers.put("Access-Token", tokenKey);

		final AgreementsApi agreementApi = new AgreementsApi();

		final AgreementCreationResponse agreementCreationResponse;
		try {
			agreementCreationResponse = agreementApi.createAgreement(headers, agreementCreationInfo);

		} catch (final ApiException e) {
			LOGGER.error("AdobeAcrobatSignSF : Agreement Creation Failed in Acrobat Sign : ", e);

			embeddedCode = "Error: " + e.getMessage() + "\r\n";
			return embeddedCode;
		}

		// Returned as is; doGet looks for script in it to tell it apart from error text.
		embeddedCode = agreementCreationResponse.getEmbeddedCode();

		LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Agreement created");

		return embeddedCode;
	}


	/**
	 * To create a transient document with provided token key
	 *
	 * @param token AdobeAcrobatSign access token key
	 * @param inputFile Generated PDF file
	 * @return the transient document id
	 *
	 */
	private String get_transient(final String token, final File inputFile) {
		// Uploads inputFile under its own name as application/pdf.
		final MultivaluedMap headers = new MultivaluedMapImpl();
		headers.put("Access-Token", token);

		final TransientDocumentsApi tda = new TransientDocumentsApi();

		final TransientDocumentResponse tdr;
		try {
			tdr = tda.createTransientDocument(headers, inputFile.getName(), inputFile.getAbsoluteFile(), "application/pdf");
		} catch (final ApiException e) {
			LOGGER.error("AdobeAcrobatSignSF : Transient document Failed in AcrobatSign: ", e);

			return e.getMessage();
		}

		// On success, this id is what get_agreement_adobe puts into the agreement's file info.
		final String documentId = tdr.getTransientDocumentId();

		LOGGER.info("AdobeAcrobatSignSF : Transient Acrobat Sign document {} created", documentId);

		return documentId;
	}

	/**
	 * To Generate PDF document
	 *
	 * @param inputPdf the input byte array stream
	 * @param file the output stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws DocumentException the document exception
	 */
	protected void generateDocument(final byte[] inputPdf, final File file) throws IOException, DocumentException {
		// Copies the PDF into file through a stamper, dropping link annotations whose URI contains
		// either pattern. Other annotations are kept.
		PdfReader reader = new PdfReader(inputPdf);
		// Create a PDF stamper to modify the PDF
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(file));

		// Define the URL patterns you want to remove
		List<String> subUrl = Arrays.asList("Images/Recruiting - Offer Letter.png", "PriroVio?JobApplication");

		// Process each page in the document
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			// Pages are numbered from 1 to getNumberOfPages inclusive.
			PdfDictionary pageDict = reader.getPageN(i);
			PdfArray annotsArray = pageDict.getAsArray(PdfName.ANNOTS);

			if (annotsArray != null) {
				// Iterate over all annotations on the current page
				for (int j = 0; j < annotsArray.size(); j++) {
					// getDirectObject resolves an indirect reference, so the instanceof test sees
					// the annotation itself.
					PdfObject annot = annotsArray.getDirectObject(j);
					if (annot instanceof PdfDictionary) {
						PdfDictionary linkDict = (PdfDictionary) annot;
						if(linkDict.contains(PdfName.A)) {
							PdfObject action = linkDict.get(PdfName.A);
							if (action instanceof PdfDictionary) {
								PdfDictionary actionDict = (PdfDictionary) action;
								if (actionDict.contains(PdfName.URI)) {
									PdfString urI = actionDict.getAsString(PdfName.URI);

									// For example, a link to .../PriroVio?JobApplication=42
									// matches and is removed. Its successor then sits at index j,
									// and the j-- makes the loop check it.
									if (urI != null && subUrl.stream().anyMatch(s -> urI.toString().contains(s))) {
										// remove the link
										annotsArray.remove(j);
										// Decrement the index because the array has shifted
										j--;
									}
								}
							}
						}
					}
				}
			}
		}

		// Cleanup and save changes
		stamper.close();
		// The stamper is closed first, because closing it writes the output, which still reads
		// from the reader.
		reader.close();
	}
	

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
	    // Plain default serialization of the non-transient fields.
	    stream.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	    // Plain default deserialization; init, not this method, sets the DAO, config and
	    // properties.
	    stream.defaultReadObject();
	}
	
}
