/*
 * The local run (README): starts the sign stub, the SF stub and a Tomcat that deploys
 * target/PriroVio.war at /PriroVio with the platform's JNDI entries bound to stand-ins, and
 * jdbc/DefaultDB to an H2 database under target/ unless the store "file" is asked for.
 * The ports come from the system properties app.port, sign.port and sf.port (set in pom.xml).
 */
package standin;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.jdbcx.JdbcDataSourceFactory;

public final class Start {

    public static final String H2_URL = "jdbc:h2:file:" + new File("target/h2/DefaultDB").getAbsolutePath();

    public final SignStub sign;
    public final SfStub sf;
    private final Tomcat tomcat;

    private Start(boolean withDefaultDb) throws Exception {
        int signPort = Integer.getInteger("sign.port");
        System.setProperty("sign.api.basePath", "http://localhost:" + signPort + "/api/rest/v5");
        sign = new SignStub(signPort, System.getenv("clientID"), System.getenv("clientSecret"));
        sf = new SfStub(Integer.getInteger("sf.port"));

        File baseDir = new File("target/tomcat").getAbsoluteFile();
        new File(baseDir, "webapps").mkdirs();
        tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getPath());
        tomcat.setPort(Integer.getInteger("app.port"));
        tomcat.getConnector();
        tomcat.enableNaming();
        Context context = tomcat.addWebapp("/PriroVio", new File("target/PriroVio.war").getAbsolutePath());
        context.setParentClassLoader(Start.class.getClassLoader());
        bind(context, "connectivityConfiguration", FileConnectivityConfiguration.class.getName(), "org.apache.naming.factory.BeanFactory");
        bind(context, "authenticationHeaderProvider", BearerHeaderProvider.class.getName(), "org.apache.naming.factory.BeanFactory");
        if (withDefaultDb) {
            ContextResource db = bind(context, "jdbc/DefaultDB", JdbcDataSource.class.getName(), JdbcDataSourceFactory.class.getName());
            db.setProperty("url", H2_URL);
            db.setProperty("user", "sa");
            db.setProperty("password", "");
            db.setProperty("description", "DefaultDB");
            db.setProperty("loginTimeout", "0");
        }
        tomcat.start();
        if (!context.getState().isAvailable()) {
            stop();
            throw new IllegalStateException("PriroVio did not start");
        }
    }

    /** Starts all three; the admin store is DefaultDB (H2) or, without it, the file PriroVio. */
    public static Start start(boolean withDefaultDb) throws Exception {
        return new Start(withDefaultDb);
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        sign.stop();
        sf.stop();
    }

    private static ContextResource bind(Context context, String name, String type, String factory) {
        ContextResource resource = new ContextResource();
        resource.setName(name);
        resource.setType(type);
        resource.setAuth("Container");
        resource.setProperty("factory", factory);
        context.getNamingResources().addResource(resource);
        return resource;
    }

    public static void main(String[] args) throws Exception {
        boolean withDefaultDb = !(args.length > 0 && "file".equals(args[0]));
        Start start = start(withDefaultDb);
        System.out.println("PriroVio runs at http://localhost:" + Integer.getInteger("app.port")
                + "/PriroVio/AdobeAdminRecruiting, admin store: " + (withDefaultDb ? "DefaultDB (H2)" : "the file PriroVio"));
        start.tomcat.getServer().await();
    }
}
