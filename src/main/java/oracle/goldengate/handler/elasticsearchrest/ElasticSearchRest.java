/*
 * Sends change operations to an Elasticsearch cluster through the REST high-level client, batching
 * index, update and delete requests into one bulk request. connect turns inherited handler
 * settings into hosts, credentials, a TLS context, request headers and a node selector, builds the
 * client, checks it with an info call and starts an empty batch. Callers then enqueue operations,
 * send them with executeBulkRequest, and call prepareBulk before the next batch; close releases
 * the client. Setup problems surface as ConfigException and runtime failures as GGException.
 */
package oracle.goldengate.handler.elasticsearchrest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import oracle.goldengate.handler.elasticsearch.util.ElasticSearch;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchRest extends ElasticSearch
{
	/**
	 * Created in connect; every later call except prepareBulk goes through it, so connect must run
	 * first.
	 */
	private RestHighLevelClient client;
	/**
	 * The batch being built; it is not cleared after execution, so prepareBulk replaces it.
	 */
	private BulkRequest bulkRequest;
	/**
	 * Stays DEFAULT unless configured headers exist; used for both the info check and every bulk
	 * call.
	 */
	private RequestOptions requestOptions = RequestOptions.DEFAULT;
	/**
	 * Null until basic auth or proxy credentials are set, in which case it is shared by both.
	 */
	private CredentialsProvider credentialsProvider;
	/**
	 * Set only when authType is "ssl"; read later by the HTTP client callback.
	 */
	private SSLContext sslContext;
	private HttpHost[] serverHosts;
	
    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchRest.class);
 
	/**
	 * Establish a connection to the Elasticsearch cluster
	 */
    @Override
	public void connect()
	{
      // The order matters: initAuthParams scopes credentials to serverHosts, so initHosts must run
      // first, and headers must be set before executeInfoMethod uses requestOptions.
      logger.info("**BEGIN Elasticsearch REST client settings**");      
	  initHosts();
	  initAuthParams();
      setRequestHeaders();
	   
	  RestClientBuilder restClientBuilder = RestClient.builder(serverHosts)
	   .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback()
	   {
	     public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder)
	     {
	       if (authType.equals("ssl"))
	         httpClientBuilder.setSSLContext(sslContext);	      
	         
	       // A count of zero or less leaves the library's default I/O thread count.
	       if (ioThreadCount > 0)
	       {
	         IOReactorConfig ioConfig = IOReactorConfig.custom().setIoThreadCount(ioThreadCount).build();
	         httpClientBuilder.setDefaultIOReactorConfig(ioConfig);	         
	       }
	       
	       // Proxy credentials go into the same provider as the server credentials, scoped to the
	       // proxy host, and may create it when authType is "none"; this block must stay before
	       // the provider check below or those credentials would not be installed.
	       if ((proxyServer != null) && (proxyPort != null))
	       {
	         HttpHost proxyHost = new HttpHost(proxyServer, proxyPort, proxyProtocol);
	         httpClientBuilder.setProxy(proxyHost);	         
	         if ((proxyUsername != null) && (proxyPassword != null))
	         {
	           setBasicCredentialProvider(proxyUsername, proxyPassword, new HttpHost[] {proxyHost});	           
	         }
	       }
	       if (credentialsProvider != null)
	         httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
	       
	       return httpClientBuilder;
	     }
	   })
     .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback()
     {
       public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder)
       {
         // Zero or negative timeouts keep the library defaults.
         if (maxConnectTimeout > 0)
         {
       	  logger.info("Setting the max connect timeout to [" + maxConnectTimeout + "] milliseconds.");
           requestConfigBuilder.setConnectTimeout(maxConnectTimeout);
         }
         
         if (maxSocketTimeout > 0)
         {
           logger.info("Setting the max socket timeout to [" + maxSocketTimeout + "] milliseconds.");
           requestConfigBuilder.setSocketTimeout(maxSocketTimeout);
         }
         return requestConfigBuilder;
       }
     }).setNodeSelector(getNodeSelector());   
	    
	  // Creating the client does not prove the cluster is reachable, hence the info call before
	  // the first batch is allocated.
	  this.client = new RestHighLevelClient(restClientBuilder);
	  executeInfoMethod();
	    
	  this.bulkRequest = Requests.bulkRequest();
	  logger.info("**END Elasticsearch REST client settings**");
	}	
	
    /**
     * Initializes the Elasticsearch host members with the configured
     * server addresses.
     *
     * @throws ConfigException if no server address is configured
     */
    private void initHosts()
    {
      // An empty list fails here instead of building a client with no hosts.
      if (serverAddressList.isEmpty())
      {
        logger.error("Host Server config is missing. Please check handler properties.");
        throw new ConfigException("Host Server config is missing. Please check handler properties.");
      }

      String httpScheme = this.authType.equals("ssl") ? "https" : "http";
      logger.info("Setting Elasticsearch connectivity scheme to [" + httpScheme + "].");

      int i = 0;
      this.serverHosts = new HttpHost[serverAddressList.size()];
      for (Pair<String, Integer> serverAddress : serverAddressList)
      {
        String host = serverAddress.getKey();
        Integer port = serverAddress.getValue();
        this.serverHosts[i++] = new HttpHost(host, port, httpScheme);
        logger.info("Connecting to Server [{}] Port [{}]", host, port);
      }
    }

    /**
     * Initializes the authentication parameters used in connecting to an Elasticsearch cluster.
     * The different authentication types supported are:
     * <ul>
     * <li>none</li>
     * <li>user/password</li>
     * <li>ssl (with user/password)</li>
     * </ul>
     *
     * @throws ConfigException if credentials or trust store settings are missing or cannot be loaded.
     */
    private void initAuthParams()
    {
      logger.info("Auth type has been set to [" + authType + "].");

      // Any authType other than "none" needs a username and password, including "ssl";
      // unrecognised values are treated as plain basic auth.
      if (authType.equals("none"))      
        return;
      
      if ((basicAuthUsername == null) || (basicAuthPassword == null))
      {
        logger.error("Credentials are missing. Please check handler property configuration");
        throw new ConfigException("Credentials are missing. Please check handler property configuration");
      }
      
      // The same credentials are registered for each server host.
      setBasicCredentialProvider(basicAuthUsername, basicAuthPassword, this.serverHosts);      
 
      if (authType.equals("ssl"))
      {	   
    	if ((trustStore == null) || (trustStore.isEmpty()))
        {
          logger.error("Configuration not provided for the trust store. Please check handler properties");
          throw new ConfigException("Configuration not provided for the trust store. Please check handler properties");
        }
        try
        {
          // An unset truststore type falls back to "jks".
          if ((trustStoreType == null) || (trustStoreType.isEmpty()))          
        	trustStoreType = "jks";          
          
          logger.info("Loading trust certificates from truststore [" + trustStore + "].");
          logger.info("Truststore type is [" + trustStoreType + "].");
         
          KeyStore truststore = KeyStore.getInstance(trustStoreType);
          try (InputStream is = Files.newInputStream(Paths.get(trustStore)))
          {
            truststore.load(is, trustStorePassword.toCharArray());
            // Only trust material is loaded, so the server certificate is checked against this
            // truststore and no client certificate is presented.
            this.sslContext = SSLContexts.custom().loadTrustMaterial(truststore, null).build();
          }
        } 
        catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException ex) {
          logger.error("Unable to get truststore certificates. Check handler properties.", ex);
          throw new ConfigException("Unable to get truststore certificates. Please check handler properties.", ex);
        }
      }
    }

	/**
	 * Lazily creates the shared provider and maps one credential pair to each given host; calling
	 * again for a host already present replaces its credentials.
	 */
	private void setBasicCredentialProvider(String username, String password, HttpHost... hosts)
	{	  
	  if (credentialsProvider == null)
	    credentialsProvider = new BasicCredentialsProvider();

	  UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
	  for (HttpHost host : hosts)
	    credentialsProvider.setCredentials(new AuthScope(host), creds);
	}

	private NodeSelector getNodeSelector()
	{
	  NodeSelector instance;
	  
	  // The two built-in selectors match case-insensitively; any other value is taken as a fully
	  // qualified class name with a public no-argument constructor.
	  if (nodeSelector.equalsIgnoreCase("ANY"))
	    instance = NodeSelector.ANY;	  
	  else if (nodeSelector.equalsIgnoreCase("SKIP_DEDICATED_MASTERS"))
	    instance = NodeSelector.SKIP_DEDICATED_MASTERS;	  
	  else {
	    try 
	    {
	      // A missing class, a failed constructor or a class that is not a NodeSelector all land
	      // in the catch below and become a ConfigException.
	      instance = (NodeSelector)Class.forName(nodeSelector).newInstance();
	      logger.debug("Class {} Loaded and instance created", nodeSelector);	      
	    } 
	    catch (Exception ex) {
	      logger.error("Failed to create Node Selector class. Please check handler properties.", ex);
	      throw new ConfigException("Failed to create Node Selector class. Please check handler properties.", ex);
	    }
	  }
	  return instance;
	}
  
	private void setRequestHeaders() {
	  // With no headers the shared DEFAULT options are kept unchanged.
	  if (!reqHeaderList.isEmpty()) {
	    // RequestOptions is immutable, so headers are added to a copy that replaces the field.
	    RequestOptions.Builder builder = this.requestOptions.toBuilder();
	    for (Pair<String, String> header : reqHeaderList) {
	      builder.addHeader(header.getKey(), header.getValue());
	      logger.info("Adding Header to Requests - Key: [{}], Value: [{}] ", header.getKey(), header.getValue());
	    }
	    this.requestOptions = builder.build();
	  }
	}

	@Override
	public void enqueueDelete(String index, String type, String key, String routeVal)
	{      
	  // A null routing value leaves routing to Elasticsearch's default, which is based on the id;
	  // the same applies in the insert and update methods.
	  DeleteRequest deleteRequest = Requests.deleteRequest(index).id(key);
	  if (routeVal != null)
	    deleteRequest.routing(routeVal);	 
	  this.bulkRequest.add(deleteRequest);
	}

	@Override
	public void enqueueInsert(String index, String type, String key, Map<String, Object> source, String routeVal)
	{
	  // Indexing with an existing id overwrites the whole document.
	  IndexRequest indexRequest = Requests.indexRequest(index).id(key).source(source);
	  if (routeVal != null)
	    indexRequest.routing(routeVal);	  
	  this.bulkRequest.add(indexRequest);
	}

	@Override
	public void enqueueUpdate(String index, String type, String key, Map<String, Object> source, String routeVal)
	{
	  // Only the fields in source are merged into the stored document; when isUpsert is true a
	  // missing document is created from source instead of the update failing.
	  UpdateRequest updateRequest = new UpdateRequest().index(index).id(key).doc(source).docAsUpsert(this.isUpsert);
	  if (routeVal != null)
	    updateRequest.routing(routeVal);	  
	  this.bulkRequest.add(updateRequest);
	}

	@Override
	public void executeBulkRequest()
	{
	  try 
		{
	      // All queued operations go in one round trip; individual item failures do not throw
	      // here, so the response is checked below.
	      BulkResponse bulkResponse = this.client.bulk(this.bulkRequest, this.requestOptions);	    
      
	      if (logger.isDebugEnabled())
            logger.debug("Bulk execute status: failures:[{}] buildFailureMessage:[{}] ", 
        	  bulkResponse.hasFailures(), bulkResponse.buildFailureMessage());
   
	      // This GGException is caught by the block below and rethrown wrapped, so callers always
	      // see "Unable to execute bulk request." with the per-item failure text in the cause.
	      if (bulkResponse.hasFailures())
	        throw new GGException("Bulk execute has failures. " + bulkResponse.buildFailureMessage());
      
		} catch (Exception e) {
		  logger.error("Unable to execute bulk request.", e);
		  throw new GGException("Unable to execute bulk request.", e);
	    }  
	}

	@Override
	public void prepareBulk() {
	  // Must be called after each execution; otherwise the old operations remain queued and would
	  // be sent again.
	  this.bulkRequest = Requests.bulkRequest();	
	}

	@Override
	public void close()
	{
	  try {
	    // Any failure while closing is rethrown as a GGException instead of being ignored.
	    this.client.close();      
	  } catch (Exception ex) {
	    logger.error("The Elasticsearch REST client threw an exception on close.", ex);
	    throw new GGException("The Elasticsearch REST client threw an exception on close.", ex);
	  }
	}
	
    /**
     * Utility method that does a simple info call to Elasticsearch to verify
     * that communication has been established. The info method is looked up
     * and invoked through reflection.
     */
    private void executeInfoMethod() 
    {
      Method infoMethod = null;
   
      try {
    	  // A lookup failure and a call failure are caught separately so the log tells which step
    	  // failed.
    	  infoMethod = RestHighLevelClient.class.getMethod("info", RequestOptions.class);
      } catch (Exception e) {
    	  logger.error("Failed to find the info method on the RestHighLevelClient class.", e);
    	  throw new GGException("Failed to find the info method on the RestHighLevelClient class.", e);
      }
      
      try {
    	  // Network and authentication errors from the cluster reach the catch below as the cause
    	  // of the reflective call's exception.
    	  infoMethod.invoke(client, this.requestOptions);
      } catch (Exception e) {
    	  logger.error("Unable to establish a connection to Elasticsearch. " +
    					"Check handler properties and client settings configuration.", e);
    	  throw new GGException("Unable to establish a connection to Elasticsearch. " +
    							"Check handler properties and client settings configuration.", e);      
      }
      logger.info("Successfully connected to Elasticsearch cluster.");     
    }	
}
