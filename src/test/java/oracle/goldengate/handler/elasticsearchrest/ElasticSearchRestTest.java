/*
 * Checks each client job against a real one-node cluster: connecting with every client setting
 * set, one mixed bulk batch with routing, starting a second batch with prepareBulk(), and writing
 * after close().
 */
package oracle.goldengate.handler.elasticsearchrest;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import oracle.goldengate.util.GGException;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

/** One test a job: connect, write a batch, start the next batch, close. */
public class ElasticSearchRestTest extends NodeTest
{
	@Test
	public void connectsWithAllClientSettings()
	{
	  ElasticSearchRest es = new ElasticSearchRest();
	  // Two addresses that both reach the same node.
	  es.setServerAddressList(Arrays.asList(Pair.of("localhost", PORT), Pair.of("127.0.0.1", PORT)));
	  es.setIoThreadCount(1);
	  es.setMaxConnectTimeout(2000);
	  es.setMaxSocketTimeout(10000);
	  es.setNodeSelector("skip_dedicated_masters");
	  es.setReqHeaderList(Collections.singletonList(Pair.of("X-Opaque-Id", "connect-test")));
	  es.connect();
	  es.close();
	}

	@Test
	public void writesInsertsUpdatesAndDeletesWithRouting()
	{
	  // several shards, so that a delete sent without its routing would miss the document
	  runner.createIndex("batch", Settings.builder().put("index.number_of_shards", 4).build());
	  ElasticSearchRest es = client("localhost", PORT);
	  es.connect();
	  es.enqueueInsert("batch", "_doc", "1", doc("one"), null);
	  es.enqueueInsert("batch", "_doc", "2", doc("two"), "r2");
	  es.enqueueInsert("batch", "_doc", "3", doc("three"), "r3");
	  // The update and the delete reuse the routing that was used at insert time, so each one
	  // reaches the shard holding its document.
	  es.enqueueUpdate("batch", "_doc", "2", doc("two updated"), "r2");
	  es.enqueueDelete("batch", "_doc", "3", "r3");
	  es.executeBulkRequest();
	  es.close();

	  assertEquals("one", get("batch", "1", null).getSource().get("name"));
	  GetResponse two = get("batch", "2", "r2");
	  assertEquals("two updated", two.getSource().get("name"));
	  // The stored _routing shows that the routing value given in the insert and update reached
	  // the node.
	  assertEquals("r2", two.getField("_routing").getValue());
	  assertFalse(get("batch", "3", "r3").isExists());
	}

	@Test
	public void prepareBulkStartsAnEmptyBatch()
	{
	  ElasticSearchRest es = client("localhost", PORT);
	  es.connect();
	  es.enqueueInsert("next", "_doc", "1", doc("first"), null);
	  es.executeBulkRequest();
	  es.prepareBulk();
	  es.enqueueInsert("next", "_doc", "2", doc("second"), null);
	  es.executeBulkRequest();
	  es.close();

	  // Version 1 shows that document 1 was indexed only once; if the second executeBulkRequest
	  // had sent the first insert again, the version would be 2.
	  assertEquals(1, get("next", "1", null).getVersion());
	  assertTrue(get("next", "2", null).isExists());
	}

	@Test
	public void closedClientWritesNothing()
	{
	  ElasticSearchRest es = client("localhost", PORT);
	  es.connect();
	  es.close();
	  es.enqueueInsert("closed", "_doc", "1", doc("late"), null);
	  // After close() the bulk request fails, and no index is created.
	  assertThrows(GGException.class, es::executeBulkRequest);
	  assertFalse(runner.indexExists("closed"));
	}
}
