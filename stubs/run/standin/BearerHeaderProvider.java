/*
 * Plain stand-in for the platform's authentication header provider (a sign-in service, not rebuilt
 * here), bound in JNDI as authenticationHeaderProvider: the OAuth 2 SAML bearer header is
 * "Authorization: Bearer <the destination's clientKey>", which the SF stub accepts.
 */
package standin;

import com.sap.core.connectivity.api.authentication.AuthenticationHeader;
import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.util.List;

/**
 * Sends the clientKey itself as the token, where the platform's provider fetches one from the
 * destination's token service.
 */
public class BearerHeaderProvider implements AuthenticationHeaderProvider {

    static String bearer(DestinationConfiguration destination) {
        return "Bearer " + destination.getProperty("clientKey");
    }

    @Override
    public List<AuthenticationHeader> getOAuth2SAMLBearerAssertionHeaders(DestinationConfiguration destination) {
        String value = bearer(destination);
        return List.of(new AuthenticationHeader() {
            @Override
            public String getName() {
                return "Authorization";
            }

            @Override
            public String getValue() {
                return value;
            }
        });
    }

    @Override
    public AuthenticationHeader getAppToAppSSOHeader(String url) {
        // Throws, as do the four methods below, where the platform's provider builds a header.
        throw new UnsupportedOperationException();
    }

    @Override
    public AuthenticationHeader getApptoAppSSOHeader(String url, DestinationConfiguration destination) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AuthenticationHeader getPrincipalPropagationHeader() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AuthenticationHeader getSAPAssertionHeader(DestinationConfiguration destination) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AuthenticationHeader getOAuth2ClientCredentialsHeader(DestinationConfiguration destination) {
        throw new UnsupportedOperationException();
    }
}
