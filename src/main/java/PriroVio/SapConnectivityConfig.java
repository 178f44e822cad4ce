/*
 * Holds the SAP connectivity configuration, the authentication header provider and the tenant id,
 * so the three can be passed around together. All values are set once in the constructor and only
 * read back through getters, since no setters are shown.
 */
package PriroVio;

import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;

public class SapConnectivityConfig {
	
	private ConnectivityConfiguration connectivityConfiguration;
	private AuthenticationHeaderProvider authenticationHeaderProvider;
	/**
	 * Stored exactly as given; a null passed in is returned as null by its getter.
	 */
	private String sapTenantId;
	
	public SapConnectivityConfig(ConnectivityConfiguration connectivityConfiguration,
			AuthenticationHeaderProvider authenticationHeaderProvider, String sapTenantId) {
		this.connectivityConfiguration = connectivityConfiguration;
		this.authenticationHeaderProvider = authenticationHeaderProvider;
		this.sapTenantId = sapTenantId;
	}
	
	public ConnectivityConfiguration getConnectivityConfiguration() {
		return connectivityConfiguration;
	}
	
	public AuthenticationHeaderProvider getAuthenticationHeaderProvider() {
		return authenticationHeaderProvider;
	}
	
	public String getSapTenantId() {
		return sapTenantId;
	}

}
