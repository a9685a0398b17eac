/*
 * Lists the status codes of server responses and of client-side failures, each with a short
 * message. The get method turns an integer code into its constant, using a static map built lazily
 * on the first call. toString renders code and message together for logs.
 */
package tw.cymevia.atlas.consts;

import java.util.HashMap;
import java.util.Map;

public enum ServerStatus {
	// Server Status Code Constant
	SUCCESS(200, "Success"), FAIL(403, ""),

	SERVER_UM(510, "server is under maintenance."),

	PARSEERROR(9501, "json parse error."),
	IOERROR(9502, "IOException"),
	UNAUTHORIZED(9503, "Unauthorized develop token."),
	NO_DEVICE_TOKEN(9504, "Device token required."),
	CONNECTION_TIMEOUT(9505, "Connection timeout or No HttpResponse"),
	UNKNOWN_ERROR(9598, "Unknown Error"),
	SERVER_ERROR(9599, "Server Error"),

	ACCOUNT_CONFLICT(409, "Account Conflict"),
	ACCOUNT_PASSWORD_ERROR(401, "Account or password error"),
	ACCOUNT_CLOSED(410, "Account closed"),
	ACCOUNT_SUSPENDED(420, "Account suspended"),
	ACCOUNT_WRONG_DOMAIN(503, "Account worng domain!"),

	ERROR_DEPOSIT(100, "error_Deposit_Action");

	private static Map<Integer, ServerStatus> codeToStatusMap;
	private int code;
	private String msg;

	ServerStatus(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	/**
	 * Returns null for any code with no constant, e.g. get(404).
	 */
	public static ServerStatus get(int code) {
		if (codeToStatusMap == null) {
			initMap();
		}
		return codeToStatusMap.get(code);
	}

	/**
	 * Keys are the codes, so two constants sharing a code would leave only the later one
	 * reachable. All codes listed here are distinct.
	 */
	private static void initMap() {
		codeToStatusMap = new HashMap<Integer, ServerStatus>();

		for (ServerStatus status : ServerStatus.values()) {
			codeToStatusMap.put(status.code, status);
		}
	}

	/**
	 * SUCCESS, for example, renders as "Status{code=200, message=Success}".
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Status");
		sb.append("{");
		sb.append("code=").append(code);
		sb.append(", message=").append(msg);
		sb.append("}");
		return sb.toString();
	}
}
