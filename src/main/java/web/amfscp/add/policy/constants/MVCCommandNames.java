/*
 * The submit command name and the JSP paths the portlet renders.
 */
package web.amfscp.add.policy.constants;

public class MVCCommandNames {

	public static final String SUBMIT_RESOURCE = "/submit";

	public static final String JSP_VIEW = "/view.jsp";
	public static final String JSP_ERROR = "/error.jsp";
	
}
