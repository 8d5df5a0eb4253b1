/*
 * Shared constants for the add-policy portlet: a date pattern, the time limit for the registration
 * call, page paths, status codes, role names and a permission resource name.
 */
package web.amfscp.add.policy.constants;

public class AddPolicyConstants {

	public static final String DEF_AJAX_ERROR =
			"RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
	public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Read as minutes by the resource command when it waits for the policy registration call, so
	 * the wait is one minute.
	 */
	public static final long RESPONSE_TIMEOUT = 1;

	public static final String DASHBOARD_URL = "/summary";
	public static final String LOGIN_URL = "/login";
	public static final String ADD_POLICY_FORM = "addPolicyForm";

	public static final int SC_POLICY_NOT_FOUND = 510;
	public static final int SC_POLICY_REGISTERED = 511;

	public static final String ROLE_VIEW = "VIEW";
	public static final String ROLE_UPDATE = "UPDATE";

	public static final String PERMISSION_RESOURCES_NAME = "add.policy";
	
}
