/*
 * Servlet that renders a small HTML error page. The message comes from the ERRORSF request
 * attribute, which is set by a servlet that forwards here such as PriroVioOauth. The back link
 * uses the URL stored in the servlet context under SUCCESSFACTORS, and POST is handled exactly
 * like GET.
 */
package PriroVio;

import com.adobe.sign.partner.util.MapN;
import com.adobe.sign.partner.xhtml.XmlAppender;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/AdobeError")
public class AdobeError extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    public AdobeError() {
        super();
    }
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		ServletContext servletContext=getServletContext();
		// This value is application-wide, so every visitor sees the same back link.
		String caller=(String) servletContext.getAttribute(AdobeConstants.SUCCESSFACTORS);
		String error=(String) request.getAttribute(AdobeConstants.ERRORSF);
		
		XmlAppender out = new XmlAppender(response.getWriter());
		
		// The two final close() calls end the inner image and the enclosing anchor, in that order.
		out
			.open("img", MapN.of("src", request.getContextPath()+"/Images/128px_Adobe_Sign.png")).close()
			.append("br").append("br")
			.open("p").append("b",error).close()
			.append("br").append("br")
			.append("p"," Please click on the below button to return to SF ")
			.open("a", MapN.of("href", caller, "target","_top","title","Back to SF"))
			.open("img", MapN.of("alt","Back to SF", "src", 
				request.getContextPath()+"/Images/successfactors.png", "width","177","height","30"))
			.close().close();

	}
	/**
	 * Delegates to GET so that forwards from POST requests render the same page.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
