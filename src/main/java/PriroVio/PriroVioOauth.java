/*
 * Relays the browser between SF and the OAuth flow in two requests. The first request carries a
 * caller URL: if it is on the SF allowed list, it is saved in the session and the browser is sent
 * to its app-router form with fromAdobe=1. The later request, without caller, reads that URL back
 * from the session and redirects the whole query string to it. If the stored URL is not allowed,
 * the request is forwarded to AdobeError with the domain error message.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.servlet.ServletDependencies;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/PriroVioOauth")
public class PriroVioOauth extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(PriroVioOauth.class);
	/**
	 * Loaded in init() but not read by doGet.
	 */
	private Properties properties = null;
    @Override
    public void init() throws ServletException {
        super.init();
        Dependencies deps = ServletDependencies.of(getServletContext());
        properties = deps.get(Properties.class);
    }
    
    public PriroVioOauth() {
        super();        
    }
    
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	if (LOGGER.isDebugEnabled()) {       	
        	LOGGER.debug("AdobeAcrobatSignSF : started oauth process");
        }
    	
        PrintWriter out = response.getWriter();
        String param = request.getQueryString();
        String caller = request.getParameter(AdobeConstants.CALLER); 
        PriroVioSf tn = new PriroVioSf(getServletContext());
        String referrer = null;
        
        // A caller that is not on the allowed list ends the request with an empty response.
        if(caller != null) {
        	if(CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), caller)) {
        		String url = caller;
        		// Stored before the redirect so that the later OAuth return can find it.
        		// getSession() creates the session if none exists.
        		request.getSession().setAttribute(AdobeConstants.CALLER, url);
        		String query = "fromAdobe=1";
        		// The app-router URL attribute was published by AdobeServletContextHelper at
        		// startup.
        		StringBuilder builder = new StringBuilder().append(CommonUtils.replaceWithAppRouterUrl(url, getServletContext().getAttribute(AdobeConstants.ENV_APP_ROUTER_URL)));
        		builder.append('?').append(query);
        		String finalUrl = builder.toString();
        		// Removing CRLF pairs keeps line breaks out of the Location header.
        		response.sendRedirect(response.encodeRedirectURL(finalUrl.replace("\r\n", "")));
        	}
        	
        	return;
        } else {
        	// getSession(false) does not create a session. Without one, referrer stays null and is
        	// passed to the domain check as null.
        	HttpSession session = request.getSession(false);
        	if (session != null) {
        		referrer = (String)session.getAttribute(AdobeConstants.CALLER);
        	}
        }
        
        if (param != null) {
        	if(CommonUtils.isValidDomain(tn.getSfDomainWhiteList(), referrer)) {
        		StringBuilder builder = new StringBuilder().append(CommonUtils.replaceWithAppRouterUrl(referrer, getServletContext().getAttribute(AdobeConstants.ENV_APP_ROUTER_URL)));
        		// The original query, for example code and state, is passed on unchanged.
        		builder.append('?').append(param);
        		String finalURL = builder.toString();
        		response.sendRedirect(response.encodeRedirectURL(finalURL.replace("\r\n", "")));
        	} else {
        		RequestDispatcher dispatcher = request.getRequestDispatcher(AdobeConstants.ADOBEERROR);
       	     	// AdobeError prints this attribute as its message.
       	     	request.setAttribute(AdobeConstants.ERRORSF, AdobeConstants.DOMAIN_ERROR_MESSAGE);
    			dispatcher.forward(request, response);
    		    return;
        	}
   
        } else {
            // Reached when neither caller nor any query string was given.
            out.println("Wrong Call!");        	
        }
        
        if (LOGGER.isDebugEnabled()) {       	
        	LOGGER.debug("AdobeAcrobatSignSF : ended oauth process");
        }
    }
    
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
