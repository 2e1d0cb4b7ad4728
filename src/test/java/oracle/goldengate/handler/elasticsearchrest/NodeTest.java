package oracle.goldengate.handler.elasticsearchrest;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.get.GetResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts a real one-node Elasticsearch (HTTP on 9201) for a test class and removes it after. */
public abstract class NodeTest
{
	static final int PORT = 9201;
	static ElasticsearchClusterRunner runner;

	@BeforeClass
	public static void startNode()
	{
	  runner = new ElasticsearchClusterRunner();
	  // Node data goes under target/es-test; stopNode() cleans it up.
	  runner.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).basePath("target/es-test").disableESLogger());
	  // Yellow, not green: a single node cannot hold replicas, so green would never come.
	  runner.ensureYellow();
	}

	@AfterClass
	public static void stopNode() throws Exception
	{
	  runner.close();
	  runner.clean();
	}

	/** A client configured as the handler does, for one host; connect() is left to the test. */
	static ElasticSearchRest client(String host, int port)
	{
	  ElasticSearchRest es = new ElasticSearchRest();
	  es.setServerAddressList(Collections.singletonList(Pair.of(host, port)));
	  return es;
	}

	static Map<String, Object> doc(String name)
	{
	  return Collections.<String, Object>singletonMap("name", name);
	}

	static GetResponse get(String index, String id, String routing)
	{
	  // Routing must match what the document was written with. A null routing routes by id.
	  return runner.client().prepareGet(index, "_doc", id).setRouting(routing).get();
	}
}
