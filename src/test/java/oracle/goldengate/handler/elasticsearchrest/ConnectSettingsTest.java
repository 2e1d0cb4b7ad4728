/*
 * Runs the Elasticsearch REST client against real local processes: an nginx front end on port 9443
 * serving HTTPS with basic auth, and tinyproxy on port 8899. Before any test runs, the class setup
 * writes both configs, a users file, a self-signed localhost certificate and a trust store into
 * target/servers, then starts both servers and waits until their ports accept connections. The
 * tests then cover the ssl and proxy connection paths, update with and without upsert, and which
 * bad settings make connect() throw ConfigException rather than plain GGException.
 */
package oracle.goldengate.handler.elasticsearchrest;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** connect()'s auth, proxy and upsert branches and its error paths, against nginx and tinyproxy on loopback. */
public class ConnectSettingsTest extends NodeTest
{
	static final Path DIR = Paths.get("target/servers").toAbsolutePath();
	static Process nginx, tinyproxy;

	@BeforeClass
	public static void startServers() throws Exception
	{
	  Files.createDirectories(DIR);
	  for (String conf : new String[] {"nginx.conf", "tinyproxy.conf"})
	    Files.copy(Paths.get("src/test/resources", conf), DIR.resolve(conf), StandardCopyOption.REPLACE_EXISTING);
	  // Basic-auth user "es" with password "secret", which sslClient sends.
	  Files.write(DIR.resolve("users"), "es:{PLAIN}secret\n".getBytes(StandardCharsets.UTF_8));
	  // Removed first so that keytool builds a new store instead of importing into the one left by
	  // an earlier run.
	  Files.deleteIfExists(DIR.resolve("trust.jks"));
	  run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
	    "-days", "2", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost").waitFor();
	  run("keytool", "-importcert", "-noprompt", "-file", "cert.pem", "-keystore", "trust.jks", "-storetype", "jks",
	    "-storepass", "changeit").waitFor();
	  // The prefix ends in "/" so that relative paths in nginx.conf resolve inside DIR.
	  nginx = run("nginx", "-p", DIR + "/", "-c", "nginx.conf");
	  // -d keeps tinyproxy in the foreground, so destroy() in stopServers reaches it and its
	  // output lands in tinyproxy.log.
	  tinyproxy = run("tinyproxy", "-d", "-c", "tinyproxy.conf");
	  awaitPort(9443);
	  awaitPort(8899);
	}

	@AfterClass
	public static void stopServers()
	{
	  nginx.destroy();
	  tinyproxy.destroy();
	}

	static Process run(String... command) throws Exception
	{
	  // Each process writes stdout and stderr to DIR/<program>.log and runs with DIR as its
	  // working directory, so files named without a path, such as key.pem and cert.pem, are read
	  // and written there.
	  File log = DIR.resolve(command[0] + ".log").toFile();
	  return new ProcessBuilder(command).directory(DIR.toFile()).redirectErrorStream(true)
	    .redirectOutput(log).start();
	}

	static void awaitPort(int port) throws Exception
	{
	  // Makes up to 101 connection attempts with a 100 ms pause between them, about 10 seconds in
	  // all, and rethrows the last connection error if none succeeds.
	  for (int i = 0; ; i++) {
	    try (Socket socket = new Socket("127.0.0.1", port)) {
	      return;
	    } catch (Exception e) {
	      if (i == 100)
	        throw e;
	      Thread.sleep(100);
	    }
	  }
	}

	static ElasticSearchRest sslClient(String password, String trustStore)
	{
	  ElasticSearchRest es = client("localhost", 9443);
	  es.setAuthType("ssl");
	  es.setBasicAuthUsername("es");
	  es.setBasicAuthPassword(password);
	  es.setTrustStore(trustStore);
	  es.setTrustStorePassword("changeit");
	  return es;
	}

	static void assertConnectThrows(Class<? extends GGException> expected, ElasticSearchRest es)
	{
	  // assertThrows accepts any GGException subclass, so the assertEquals on the exact class
	  // keeps a ConfigException from passing where a plain GGException is expected, and the
	  // reverse.
	  assertEquals(expected, assertThrows(GGException.class, es::connect).getClass());
	}

	@Test
	public void sslWithBasicAuthThroughNginx()
	{
	  ElasticSearchRest es = sslClient("secret", DIR.resolve("trust.jks").toString());
	  es.connect();
	  es.enqueueInsert("ssl", "_doc", "1", doc("over https"), null);
	  es.executeBulkRequest();
	  es.close();
	  assertTrue(get("ssl", "1", null).isExists());

	  // A wrong password is expected to fail as GGException and not ConfigException, which means
	  // connect() reaches the server and does not only check settings.
	  assertConnectThrows(GGException.class, sslClient("wrong", DIR.resolve("trust.jks").toString()));
	}

	@Test
	public void proxyWithCredentialsThroughTinyproxy() throws Exception
	{
	  ElasticSearchRest es = client("localhost", PORT);
	  es.setProxyServer("127.0.0.1");
	  es.setProxyPort(8899);
	  es.setProxyUsername("proxyuser");
	  es.setProxyPassword("proxypass");
	  es.connect();
	  es.enqueueInsert("proxied", "_doc", "1", doc("via proxy"), null);
	  es.executeBulkRequest();
	  es.close();
	  assertTrue(get("proxied", "1", null).isExists());
	  // The log proves the bulk POST went through the proxy as an absolute-URI request rather than
	  // straight to the node.
	  assertTrue(new String(Files.readAllBytes(DIR.resolve("tinyproxy.log")), StandardCharsets.UTF_8)
	    .contains("POST http://localhost:" + PORT + "/_bulk"));
	}

	@Test
	public void updateOfMissingDocumentFailsUnlessUpsert()
	{
	  ElasticSearchRest es = client("localhost", PORT);
	  es.connect();
	  es.enqueueUpdate("upsert", "_doc", "1", doc("missing"), null);
	  // Without upsert, the update of a document that does not exist makes the whole bulk request
	  // fail.
	  assertThrows(GGException.class, es::executeBulkRequest);
	  es.close();

	  es = client("localhost", PORT);
	  es.setUpsert(true);
	  es.connect();
	  es.enqueueUpdate("upsert", "_doc", "1", doc("inserted"), null);
	  es.executeBulkRequest();
	  es.close();
	  assertEquals("inserted", get("upsert", "1", null).getSource().get("name"));
	}

	@Test
	public void connectRejectsBadSettings()
	{
	  ElasticSearchRest es = client("localhost", PORT);
	  es.setServerAddressList(Collections.emptyList());
	  assertConnectThrows(ConfigException.class, es);

	  es = client("localhost", PORT);
	  // A username with no password must fail.
	  es.setAuthType("user/password");
	  es.setBasicAuthUsername("es");
	  assertConnectThrows(ConfigException.class, es);

	  // Both an empty trust store path and a path to a file that does not exist count as
	  // configuration errors.
	  assertConnectThrows(ConfigException.class, sslClient("secret", ""));
	  assertConnectThrows(ConfigException.class, sslClient("secret", DIR.resolve("absent.jks").toString()));

	  es = client("localhost", PORT);
	  es.setNodeSelector("no.such.NodeSelector");
	  assertConnectThrows(ConfigException.class, es);

	  // Nothing listens on port 1, so this is a connection failure and not a configuration error.
	  assertConnectThrows(GGException.class, client("localhost", 1));
	}
}
