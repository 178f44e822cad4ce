/*
 * Servlet that drives one tenant's admin connection to the signing service, resolving the tenant
 * from the request URL through PriroVioSf. A GET completes an OAuth callback, shows an error page,
 * shows a connected page with the user's email, or starts the OAuth login, checked in that order.
 * A POST signs out or redirects to a help page. The tenant's record is read and written through
 * the AdminDao taken from the servlet context's dependencies. Token exchange, user lookup and
 * revocation go through PriroVioSf and CommonUtils, and endpoints are first checked against domain
 * whitelists. Pages are written as inline HTML forms that post back to this servlet.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.xhtml.XmlUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@WebServlet("/AdobeAdminRecruiting")
public class AdobeAdminRecruiting extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(AdobeAdminRecruiting.class);

    /**
     * Set once in init and shared by every request this servlet instance handles.
     */
    private AdminDao adminDao;
    /**
     * Supplies SIGN_OAUTH_URL for the login redirect in doGet.
     */
    private Properties properties = null;

    /**
     * Both lookups need the Dependencies registered on the servlet context before this servlet
     * initializes.
     */
    @Override
    public void init() throws ServletException {
        super.init();
        Dependencies deps = ServletDependencies.of(getServletContext());
        this.adminDao = deps.get(AdminDao.class);
        this.properties = deps.get(Properties.class);

    }

    /**
     * A record is made to exist first; after that the first matching case decides the response: a
     * code parameter, an error parameter, a stored refresh token, and otherwise a login redirect.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("AdobeAcrobatSignSF : started executing Acrobat Sign admin process");
        }

        Admin admin = null;
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        // Read up front but tested only after the code branch, so a request carrying both code and
        // error goes through the token exchange.
        String errTitle = request.getParameter("error");

        // getRequestURL excludes the query string, so the $ anchor below matches the servlet name
        // at the end of the path: ".../app/AdobeAdminRecruiting" becomes ".../app/PriroVioOauth".
        String redirectUri = request.getRequestURL().toString();
        PriroVioSf tn = new PriroVioSf(getServletContext());
        // The tenant is resolved from the full URL before the rewrite changes it.
        String tenantId = tn.find_tenant(redirectUri);
        redirectUri = redirectUri.replaceAll("AdobeAdminRecruiting$", "PriroVioOauth");

        try {
            admin = adminDao.selectAdmin(tenantId);
        } catch (IllegalStateException e) {
            LOGGER.error("AdobeAcrobatSignSF : Error occurred during Admin Tile while retrieving Acrobat Sign Admin Details from the datasource : ", e);
            throw new RuntimeException(e);
        }

        // No client id means selectAdmin found no entry, so one is created with this redirect URI
        // and read back, which gives the decrypted credentials the later steps use.
        if (admin == null || admin.get_clientId() == null) {
            try {
                LOGGER.info("AdobeAcrobatSignSF : Inserting Acrobat Sign Admin Details in the datasource");
                adminDao.initialInsert(redirectUri, tenantId);
                admin = adminDao.selectAdmin(tenantId);
            } catch (IllegalStateException e) {
                LOGGER.error("AdobeAcrobatSignSF : An error occurred while inserting Acrobat Sign Admin Details in the datasource : ", e);
                throw new ServletException(e);
            }
        }

        String authCode = request.getParameter("code");

        // OAuth callback: exchange the code with the returned state, store the token, reread the
        // record, then redirect to this URL mapped through APP_ROUTER_URL when it passes the
        // whitelist; the method returns either way, so this branch prints no page.
        if (authCode != null) {
            String oauthState = request.getParameter("state");

            try {
                admin = CommonUtils.get_refresh_token(admin, tn, authCode, oauthState);
                adminDao.updateAdmin(admin, tenantId);
                LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign token is successfully generated");
                admin = adminDao.selectAdmin(tenantId);
            } catch (Exception e) {
                LOGGER.error("AdobeAcrobatSignSF : Error occurred while retrieving Acrobat Sign refresh token : ", e);
                throw new ServletException(e);
            }

            String caller = request.getRequestURL().toString();
            if (CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), caller)) {
                response.sendRedirect(CommonUtils.replaceWithAppRouterUrl(caller,getServletContext().getAttribute("APP_ROUTER_URL")));
            }
            return;
        }

        // An error parameter shows only the error page; the login is not restarted.
        if (errTitle != null) {

            print_error_state(out, request, response);
            return;
        }

        // A stored refresh token means the tenant is connected; if the user lookup fails, the page
        // is still printed with user left null.
        if (admin.get_refreshToken() != null) {
            String user = null;
            try {
                user = get_user(admin, tn);

            } catch (Exception e) {
                LOGGER.warn("AdobeAcrobatSignSF : Unable to retrieve user: ", e);
            }

            // Escaped here because print_connected_state inserts the value into the HTML as is.
            String escapedUser = XmlUtil.encodeValue(user);
            print_connected_state(out, request, response, escapedUser);
            LOGGER.info("AdobeAcrobatSignSF : Already connected! Successfully signed");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdobeAcrobatSignSF : ended executing Acrobat Sign admin process");
            }
            return;
        }

        // When signOauthRedirect returns false, this method writes nothing more; otherwise a new
        // state is generated and stored before sign_login, so the state handed to the login is
        // already in the record.
        if (CommonUtils.signOauthRedirect(request, response, redirectUri, getServletContext().getAttribute("APP_ROUTER_URL"))) {
            admin = CommonUtils.generateState(admin);
            LOGGER.info("AdobeAcrobatSignSF : Updating oauth state for tenantId {}", tenantId);
            try {
                adminDao.updateAdmin(admin, tenantId);
            } catch (IllegalStateException ex) {
                LOGGER.error("AdobeAcrobatSignSF : Error occurred while updating oauth state in the datasource: ", ex);
                throw new RuntimeException(ex);
            }

            CommonUtils.sign_login(request, response, admin, properties.getProperty("SIGN_OAUTH_URL"));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdobeAcrobatSignSF : ended executing Acrobat Sign admin process");
            }
        }
    }

    /**
     * Handles only the signout and learn parameters, which the buttons on the connected page send;
     * a POST with neither gets an empty response.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("AdobeAcrobatSignSF : started executing signout process");
        }

        Admin admin = null;

        String redirectUri = request.getRequestURL().toString();
        PriroVioSf tn = new PriroVioSf(getServletContext());
        String tenantId = tn.find_tenant(redirectUri);

        if (request.getParameter("signout") != null) {

            try {
                // Any failure while reading the record aborts sign-out before any token or field
                // is touched.
                admin = adminDao.selectAdmin(tenantId);
            } catch (Exception e) {
                LOGGER.error("AdobeAcrobatSignSF : Error occurred during signOut while retrieving Acrobat Sign Admin details from the datasource : ", e);
                throw new RuntimeException(e);
            }

            // Revocation runs only for a record with an API endpoint; its failure is only logged,
            // so the stored tokens are still cleared below.
            if (admin.get_api_point() != null) {
                try {
                    revoke_token(admin);
                } catch (Exception e) {
                    LOGGER.warn("AdobeAcrobatSignSF : Unable to revoke the Acrobat Sign token : ", e);
                }
            }
            LOGGER.info("AdobeAcrobatSignSF : Acrobat Sign Token is successfully revoked for tenantId {}", tenantId);
            // Built before the web point is cleared: "host/" becomes "host/public/logout", "host"
            // becomes "host/public/logout", and no web point gives null.
            String url = admin.get_web_point() == null ? null : admin.get_web_point().concat(admin.get_web_point().endsWith("/") ? "public/logout" : "/public/logout");

            // After updateAdmin, the stored token and both endpoints are null, while the
            // credentials, redirect URI and OAuth state in the entry are left as they were.
            admin.set_api_point(null);
            admin.set_refreshToken(null);
            admin.set_web_point(null);

            try {
                adminDao.updateAdmin(admin, tenantId);
            } catch (IllegalStateException ex) {
                LOGGER.error("AdobeAcrobatSignSF : Couldn't update Acrobat Sign Admin Details in the datasource while logout : ", ex);
                throw new ServletException(ex);
            }
            // Redirects only when the logout URL passes the whitelist; otherwise the response body
            // stays empty.
            if (CommonUtils.isValidDomain(tn.getPriroVioDomainWhiteList(), url)) {
                response.sendRedirect(url);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdobeAcrobatSignSF : ended executing signout process");
            }
            return;

        } else if (request.getParameter("learn") != null) {
            // Sends the browser to a fixed help page; nothing in the record changes.
            response.sendRedirect("https://helpx.adobe.com/sign/help/reference_guides.html#SuccessFactors");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AdobeAcrobatSignSF : ended executing signout process");
            }
            return;
        }
    }

    /**
     * method help to get the email of the connected Acrobat Sign user.
     * @param admin
     * @param sf
     * @return String email
     * @throws ParserConfigurationException, SAXException, Exception
     */
    private String get_user(Admin admin, PriroVioSf sf) throws ParserConfigurationException, SAXException, Exception {
        // Returns null without any remote call when the API endpoint is not whitelisted; otherwise
        // it trades the refresh token and client credentials for an access token and asks that
        // endpoint for the user.
        String email = null;
        String token = null;
        String apiPoint = admin.get_api_point();

        if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {

            token = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), apiPoint);
            email = sf.getApiUser(token, apiPoint);
        }
        return email;
    }

    /**
     * method is used to revoke the Acrobat access token
     *
     * @param admin
     * @return void
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws Exception
     */
    private void revoke_token(Admin admin) throws ParserConfigurationException, SAXException, Exception {
        // Uses its own PriroVioSf; like get_user it first gets an access token from the refresh
        // token, and it does nothing when the API endpoint fails the whitelist.
        String token = null;
        PriroVioSf sf = new PriroVioSf(getServletContext());
        String apiPoint = admin.get_api_point();

        if (CommonUtils.isValidDomain(sf.getPriroVioDomainWhiteList(), apiPoint)) {

            token = sf.getToken(admin.get_refreshToken(), admin.get_clientId(), admin.get_clientSecret(), apiPoint);
            sf.revoke_token(apiPoint, token);
        }
    }

    /**
     * method prints the connected state of the admin tile.
     */
    private void print_connected_state(PrintWriter out, HttpServletRequest request, HttpServletResponse response, String user) {
        // The form posts to this servlet through encodeURL; the two buttons have no type, so as
        // form buttons they submit their name, which gives doPost its learn or signout parameter.
        out.print("<form action=");
        out.print("\"");
        out.print(response.encodeURL("AdobeAdminRecruiting"));
        out.print("\" ");
        out.println("method=POST>");
        out.println("<div style=\"width:1274px;\">"); //1274
        out.println("<div style=\"margin:auto;width:30%;text-align:center;\" >"); // 30%

        out.println("<div id=\"image\" style=\"float:left;\">");
        // Image paths start from the context path, so they resolve under whatever path the
        // application is deployed at.
        out.println("<img src=\"" + response.encodeURL(request.getContextPath()) + "/Images/128px_Adobe_Sign.png\"      style=\"height: 50px ; width: 50px; margin: 7.5px 0px 0px 60px; border-radius:10px\"/>");
        out.println("</div><div id=\"image\" style=\"float:left;\">");
        out.println("<p style=\"text-align:left;color: #1A1A1A; font-size: 34px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
        out.println("</div>");
        out.println("<img src=\"" + response.encodeURL(request.getContextPath()) + "/Images/Adobe_Sign_Confirmation.svg\" style=\"height: 245.1px ; width: 245.1px; margin: 137px 0px 0px -123px\"/>");
        out.println("</div><div style=\"margin:auto;width: 30%; \">"); //30%
        // user is already escaped by doGet; a null user comes out here as the text "null".
        out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 18px;  margin: 30px 0px 0px 0px\">Successfully signed in as " + user + "</p>");
        out.println("</div><div style=\"margin:auto;width: 39%;text-align:center;\">");
        out.println("<p style=\"text-align:center;color: #8E8E8E; font-size: 14px;  margin: 9px 0px 0px 0px\">Close this tab to get started with SuccessFactors</p>");
        out.println("<button id=\"learn\" name=\"learn\" style=\"width: 104px; height: 32px; border: 0px; border-radius: 23px; background:#1473E6; cursor:pointer; margin: 40px 40px 0 40px\">");
        out.println("<p style=\"color: #FFFFFF; font-size: 15px; font-weight: bold; margin: 0px 0px 0px 0px\">Learn More</p>");
        out.println("</button></div><div style=\"margin:auto;width: 30%;text-align:center; \">"); //30%
        out.println("<button id=\"signout\" name=\"signout\" style=\"width: 104px; height: 32px; border: 0px; border-radius: 23px; background:#FFFFFF; cursor:pointer; margin: 14px 40px 0 40px\">");
        out.println("<p style=\"color: #707070; font-size: 15px; font-weight: bold; margin: 0px 0px 0px 0px\">Sign Out</p>");
        out.println("</button></div></div></form>");
    }

    /**
     * method prints the error state of the admin tile
     */
    private void print_error_state(PrintWriter out, HttpServletRequest request, HttpServletResponse response) {
        // Same form shell as the connected page but with no buttons, so it never posts learn or
        // signout; its image paths are not passed through encodeURL.
        out.print("<form action=");
        out.print("\"");
        out.print(response.encodeURL("AdobeAdminRecruiting"));
        out.print("\" ");
        out.println("method=POST>");
        out.println("<div style=\"width:1274px;\">"); //1274px

        out.println("<div style=\"margin:auto;width:25%;text-align:center;\">");

        out.println("<div id=\"image\" style=\"float:left;\">");
        out.println("<img src=\"" + request.getContextPath() + "/Images/128px_Adobe_Sign.png\" style=\"height: 50px ; width: 50px; margin: 7.5px 0px 0px 40px; border-radius:10px\"/>");
        out.println("</div><div id=\"image\" style=\"float:left;\">");
        out.println("<p style=\"text-align:left;color: #1A1A1A; font-size: 34px;  margin: 11.47px 0px 0px 9.52px\">Adobe Sign</p>");
        out.println("</div></div>");
        // Negative left margin pulls the image back over the header block above it.
        out.println("<img src=\"" + request.getContextPath() + "/Images/unauthorized.svg\" style=\"height: 104.6px ; width: 110.1px; margin: 137px 0px 0px -150px\"/>");
        out.println("<div style=\"margin:auto;width: 44%;\">");
        out.println("<p style=\"text-align:center;color: #2C2C2C; font-size: 28px;  margin: 30px 0px 0px 0px\">You need to be a paid subscriber of Adobe Sign to use this integration with SuccessFactors.</p>");
        out.println("</div><div style=\"margin:auto;width: 39%;\">");
        out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 20px 0px 0px 0px\">Please contact your IT administrator to use this functionality in your workflow</p>");
        out.println("<p style=\"font-style: italic;text-align:center;color: #8E8E8E; font-size: 14px;  margin: 0px 0px 0px 0px\">Learn more about these tools by visiting the <a style=\"font-style: italic;text-decoration:none\" href=\"#\">Document Cloud</a> site.</p>");
        out.println("</div></div></form>");
    }
    /**
     * Delegates to the standard field serialization; the static logger and the serialVersionUID
     * are not part of it.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }
}
