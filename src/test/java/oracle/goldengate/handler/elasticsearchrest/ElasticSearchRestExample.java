/*
 * Runs the caller's side of the client from start to finish: it connects to one node, sends a
 * batch of three inserts, then calls prepareBulk() and sends a second batch holding an update and
 * a delete, and finally closes the client.
 */
package oracle.goldengate.handler.elasticsearchrest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/** The caller's part, as the README runs it: args [host [port]], default localhost 9201. */
public class ElasticSearchRestExample
{
	public static void main(String[] args)
	{
	  String host = args.length > 0 ? args[0] : "localhost";
	  // The default port matches the HTTP port of the test node.
	  int port = args.length > 1 ? Integer.parseInt(args[1]) : 9201;

	  ElasticSearchRest es = new ElasticSearchRest();
	  es.setServerAddressList(Collections.singletonList(Pair.of(host, port)));
	  es.connect();
	  System.out.println("connected to " + host + ":" + port);

	  es.enqueueInsert("example", "_doc", "1", row("Ada", 36), null);
	  es.enqueueInsert("example", "_doc", "2", row("Grace", 45), null);
	  // Only document 3 carries a routing value, so a later update or delete of it would need the
	  // same value.
	  es.enqueueInsert("example", "_doc", "3", row("Linus", 21), "north");
	  es.executeBulkRequest();
	  System.out.println("inserted documents 1, 2 and 3 (3 with routing north)");

	  // Starts a new batch so that the three inserts are not sent again.
	  es.prepareBulk();
	  es.enqueueUpdate("example", "_doc", "1", row("Ada", 37), null);
	  es.enqueueDelete("example", "_doc", "2", null);
	  es.executeBulkRequest();
	  System.out.println("updated document 1, deleted document 2");

	  es.close();
	  System.out.println("closed");
	}

	static Map<String, Object> row(String name, int age)
	{
	  Map<String, Object> row = new HashMap<>();
	  row.put("name", name);
	  row.put("age", age);
	  return row;
	}
}
