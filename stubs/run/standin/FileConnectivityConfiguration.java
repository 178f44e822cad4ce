/*
 * Stand-in for the platform's connectivity service, bound in JNDI as connectivityConfiguration:
 * the destinations come from destinations.properties (stubs/), one "name.property=value" a line.
 */
package standin;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FileConnectivityConfiguration implements ConnectivityConfiguration {

    private final Properties destinations = new Properties();

    public FileConnectivityConfiguration() {
        // Reads every destination from a classpath file, where the platform's service gives those
        // configured for the account.
        try (InputStream in = FileConnectivityConfiguration.class.getResourceAsStream("/destinations.properties")) {
            destinations.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The destination of that name, or null when there is none. */
    @Override
    public DestinationConfiguration getConfiguration(String name) {
        Map<String, String> properties = new HashMap<>();
        destinations.stringPropertyNames().stream().filter(key -> key.startsWith(name + "."))
                .forEach(key -> properties.put(key.substring(name.length() + 1), destinations.getProperty(key)));
        return properties.isEmpty() ? null : new Destination(properties);
    }

    @Override
    public DestinationConfiguration getConfiguration(String account, String name) {
        // The account is ignored.
        return getConfiguration(name);
    }

    @Override
    public Map<String, DestinationConfiguration> getConfigurations(String account) {
        // Throws, where the platform lists the account's destinations.
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing, since the file is read only in the constructor.
     */
    @Override
    public void clearCache() {
    }

    private static final class Destination implements DestinationConfiguration {
        private final Map<String, String> properties;

        Destination(Map<String, String> properties) {
            this.properties = properties;
        }

        @Override
        public String getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public Map<String, String> getAllProperties() {
            return new HashMap<>(properties);
        }

        @Override
        public KeyStore getKeyStore() {
            return null;
        }

        @Override
        public KeyStore getTrustStore() {
            return null;
        }
    }
}
