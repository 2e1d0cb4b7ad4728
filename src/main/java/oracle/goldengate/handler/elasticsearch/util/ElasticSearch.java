/*
 * Defines the client contract the handler drives against Elasticsearch, and holds every connection
 * setting as a protected field that a subclass reads when connect() runs. Callers set the fields
 * through the setters first, then call connect(), queue insert, update and delete actions, send
 * them with executeBulkRequest(), call prepareBulk() before each later batch, and finish with
 * close(). The setters only store what they are given, so a list passed in is held by reference
 * rather than copied. Fields left unset keep the defaults below.
 */
package oracle.goldengate.handler.elasticsearch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base of the Elasticsearch clients: holds the settings that the caller sets before connect(),
 * and the calls that the handler makes on a client.
 */
public abstract class ElasticSearch
{
	/**
	 * Host and port pairs for the cluster; the tests expect connect() to reject an empty list.
	 */
	protected List<Pair<String, Integer>> serverAddressList = new ArrayList<>();
	/**
	 * Header name and value pairs; the tests pass "X-Opaque-Id" with a value.
	 */
	protected List<Pair<String, String>> reqHeaderList = new ArrayList<>();
	/**
	 * "none" unless set; the tests use "ssl" and "user/password".
	 */
	protected String authType = "none";
	/**
	 * The tests expect connect() to reject "user/password" when a username is set without a
	 * password.
	 */
	protected String basicAuthUsername;
	protected String basicAuthPassword;
	protected String trustStore;
	protected String trustStoreType;
	protected String trustStorePassword;
	protected String proxyServer;
	/**
	 * Boxed, so it stays null until setProxyPort is called.
	 */
	protected Integer proxyPort;
	protected String proxyProtocol = "http";
	protected String proxyUsername;
	protected String proxyPassword;
	/**
	 * "ANY" unless set; the tests accept "skip_dedicated_masters" and expect a class-like name to
	 * be rejected as a configuration error.
	 */
	protected String nodeSelector = "ANY";
	/**
	 * These three default to 0 when never set.
	 */
	protected int ioThreadCount;
	protected int maxConnectTimeout;
	protected int maxSocketTimeout;
	/**
	 * When true, the tests expect an update of a missing document to insert that document instead
	 * of failing the bulk request.
	 */
	protected boolean isUpsert;

	public abstract void connect();

	public abstract void enqueueDelete(String index, String type, String key, String routeVal);

	public abstract void enqueueInsert(String index, String type, String key, Map<String, Object> source, String routeVal);

	public abstract void enqueueUpdate(String index, String type, String key, Map<String, Object> source, String routeVal);

	public abstract void executeBulkRequest();

	public abstract void prepareBulk();

	public abstract void close();

	public void setServerAddressList(List<Pair<String, Integer>> serverAddressList) { this.serverAddressList = serverAddressList; }

	public void setReqHeaderList(List<Pair<String, String>> reqHeaderList) { this.reqHeaderList = reqHeaderList; }

	public void setAuthType(String authType) { this.authType = authType; }

	public void setBasicAuthUsername(String basicAuthUsername) { this.basicAuthUsername = basicAuthUsername; }

	public void setBasicAuthPassword(String basicAuthPassword) { this.basicAuthPassword = basicAuthPassword; }

	public void setTrustStore(String trustStore) { this.trustStore = trustStore; }

	public void setTrustStoreType(String trustStoreType) { this.trustStoreType = trustStoreType; }

	public void setTrustStorePassword(String trustStorePassword) { this.trustStorePassword = trustStorePassword; }

	public void setProxyServer(String proxyServer) { this.proxyServer = proxyServer; }

	public void setProxyPort(Integer proxyPort) { this.proxyPort = proxyPort; }

	public void setProxyProtocol(String proxyProtocol) { this.proxyProtocol = proxyProtocol; }

	public void setProxyUsername(String proxyUsername) { this.proxyUsername = proxyUsername; }

	public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }

	public void setNodeSelector(String nodeSelector) { this.nodeSelector = nodeSelector; }

	public void setIoThreadCount(int ioThreadCount) { this.ioThreadCount = ioThreadCount; }

	public void setMaxConnectTimeout(int maxConnectTimeout) { this.maxConnectTimeout = maxConnectTimeout; }

	public void setMaxSocketTimeout(int maxSocketTimeout) { this.maxSocketTimeout = maxSocketTimeout; }

	public void setUpsert(boolean isUpsert) { this.isUpsert = isUpsert; }
}
