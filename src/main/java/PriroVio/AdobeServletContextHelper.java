/*
 * Startup listener that builds the shared objects once and registers them in the servlet-context
 * dependency store, where servlets read them in init(). The registration order matters: the
 * Manifest must be stored before getSignApiClient, which reads it back from deps. Failures loading
 * the manifest or properties, or looking up connectivity, become IllegalStateException, which
 * aborts deployment. contextDestroyed removes the same keys and the app-router attribute again.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.jdbc.JdbcAccess;
import com.adobe.sign.partner.servlet.ServletDependencies;
import com.adobe.sign.partner.util.PropertiesUtil;
import com.adobe.sign.utils.ApiClient;
import com.adobe.sign.utils.Context;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sap.cloud.security.config.Environments;
import com.sap.cloud.security.config.OAuth2ServiceConfiguration;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class AdobeServletContextHelper implements ServletContextListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(PriroVio.class);
	/**
	 * LONG_OR_DOUBLE makes untyped JSON numbers parse as Long when they are integral and as Double
	 * otherwise, so 3 becomes 3L and 3.5 becomes 3.5d.
	 */
	static final Gson GSON_DEFAULT = new GsonBuilder()
														.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
														.create();
	
	static final String PROP_FILE_URL = "classpath:application.properties";
	private Manifest getApplicationManifest(ServletContext sc) {
		// Try-with-resources closes the manifest stream whether or not parsing succeeds.
		try(InputStream ins = sc.getResourceAsStream("/META-INF/MANIFEST.MF")) {
			return new Manifest(ins);
		} catch (IOException ex) {
			LOGGER.error("AdobeAcrobatSignSF : An error occurred related to the application manifest file : ", ex);
			throw new IllegalStateException(ex);
		}
	} 
	
	private ApiClient getSignApiClient(Dependencies deps) { 
		ApiClient result = Context.getDefaultApiClient();
		Attributes appAttrs = deps.get(Manifest.class).getMainAttributes();
		// Objects.toString turns an absent manifest attribute into the text "null". A missing
		// version therefore shows as "null" in both the header and the log.
		String pkgVersion = Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VERSION));
		
		// The header value has the form vendor;version, built from the two manifest attributes.
		result.addDefaultHeader(AdobeConstants.X_API_CLIENT_ID,  
				String.join(";", 
						Objects.toString(appAttrs.get(Attributes.Name.IMPLEMENTATION_VENDOR)),pkgVersion));
		LOGGER.info("AdobeAcrobatSignSF - ADOBE_ACROBAT_SIGN_PKG_VERSION :" +pkgVersion);
		return result;
	}
	
	private AdminDao getAdminDao(Dependencies deps) {
		AdminDao result;
		// The JNDI database is tried first. A NamingException, or an IllegalStateException from
		// building the JDBC-backed DAO, falls back to the properties-backed AdminDaoProps, while
		// any other exception still propagates.
		try {
			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/DefaultDB");
			result = new AdminDaoDb(new JdbcAccess(ds));
            
        } catch(IllegalStateException | NamingException ex) {
        	LOGGER.info("AdobeAcrobatSignSF : there's no useful database, try to load  Property file");
            result = new AdminDaoProps(deps, AdobeConstants.PROPERTY_FILE);
        }
		return result;
	}
	
	private Properties getProperties() { 
		try {
			return PropertiesUtil.loadFromURL(new Properties(), PROP_FILE_URL);
		} catch(IOException ex) {
			LOGGER.error("AdobeAcrobatSignSF : Couldn't load properties : ", ex);
			throw new IllegalStateException(ex);
		}
	}
	
	private SapConnectivityConfig getSapConnectivityConfig() {
		try {
			InitialContext context = new InitialContext();
			ConnectivityConfiguration configuration = (ConnectivityConfiguration)context.lookup(
					"java:comp/env/connectivityConfiguration");
			AuthenticationHeaderProvider authenticationHeaderProvider = (AuthenticationHeaderProvider)context.lookup(
					"java:comp/env/authenticationHeaderProvider");
			
			String sapTenantId = null;
			// The tenant id stays null when no XSUAA configuration is bound.
			OAuth2ServiceConfiguration serviceConfig = Environments.getCurrent().getXsuaaConfiguration();
			if (serviceConfig != null) {
				sapTenantId = serviceConfig.getProperty(AdobeConstants.SAP_TENANT_ID_KEY);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("AdobeAcrobatSignSF : Sap tenantid {} ", sapTenantId);
				}
			}
			
			return new SapConnectivityConfig(configuration, 
					authenticationHeaderProvider, sapTenantId);
		} catch (NamingException e) {
			LOGGER.error("AdobeAcrobatSignSF : Sap Connectivity configuration error : ", e);
			throw new IllegalStateException(e);
		}
	}
	
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();
		Dependencies deps = ServletDependencies.of(sc);
		
		deps.put(GSON_DEFAULT);
       	deps.put(getApplicationManifest(sc));
       	deps.put(getProperties());
       	// Must follow the Manifest put, because getSignApiClient reads the manifest from deps.
       	deps.put(getSignApiClient(deps));
       	deps.put(AdminDao.class, getAdminDao(deps));
       	// If the variable is unset the value is null, and by the Servlet API setting a null
       	// attribute acts as a remove.
       	sc.setAttribute(AdobeConstants.ENV_APP_ROUTER_URL, System.getenv(AdobeConstants.ENV_APP_ROUTER_URL));
       	
       	// Registered last, so a failed lookup throws after the earlier entries are already stored.
       	deps.put(SapConnectivityConfig.class, getSapConnectivityConfig());
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		ServletContext sc = sce.getServletContext();
		ServletDependencies deps = new ServletDependencies(sc);
		// Removes the entries in the reverse of their registration order.
		deps.remove(SapConnectivityConfig.class);
		deps.remove(AdminDao.class);
		deps.remove(ApiClient.class);
		deps.remove(Properties.class);
		deps.remove(Manifest.class);
		deps.remove(Gson.class);
		sc.removeAttribute(AdobeConstants.ENV_APP_ROUTER_URL);
	}
}
