// Stand-in for the replication host's GGException, which cannot be had outside the host.
package oracle.goldengate.util;

public class GGException extends RuntimeException
{
	public GGException(String message) { super(message); }

	public GGException(String message, Throwable cause) { super(message, cause); }
}
