// Stand-in for the replication host's ConfigException, which cannot be had outside the host.
package oracle.goldengate.util;

public class ConfigException extends GGException
{
	public ConfigException(String message) { super(message); }

	public ConfigException(String message, Throwable cause) { super(message, cause); }
}
