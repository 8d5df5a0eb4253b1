/*
 * Portlet identifiers: the display category and name, and the portlet name both components bind
 * to.
 */
package web.amfscp.add.policy.constants;

public class AddPolicyPortletKeys {

	public static final String CATEGORY = "AMFSCP Add Policy";
	public static final String ADD_POLICY_WEB = "amfscp_add_policy_web_portlet";
	public static final String ADD_POLICY_WEB_DISPLAY_NAME = "Add Policy Web";

}
