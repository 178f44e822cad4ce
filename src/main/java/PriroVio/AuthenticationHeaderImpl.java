package PriroVio;

import com.sap.core.connectivity.api.authentication.AuthenticationHeader;

/**
 * A plain HTTP authentication header, as PriroVioSf builds it for BasicAuthentication.
 */
public class AuthenticationHeaderImpl implements AuthenticationHeader {

    private final String name;
    private final String value;

    public AuthenticationHeaderImpl(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
