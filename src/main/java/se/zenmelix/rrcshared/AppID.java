package se.zenmelix.rrcshared;

/** Define ID for all applications exchanging messages */
public class AppID
{
	/**
	 * Each client sends one of these ids in the "appid" field of a CallMessage, so the numbers
	 * must stay stable.
	 */
	public final static int RRC_NANO_SERVICE = 1;
	public final static int KENWOOD_CLIENT = 2;
	public final static int ELECRAFT_CLIENT = 3;
	public final static int ICOM_CLIENT = 4;
	public final static int YAESU_CLIENT = 5;
	public final static int ZENMELIX_END = 99;
}
