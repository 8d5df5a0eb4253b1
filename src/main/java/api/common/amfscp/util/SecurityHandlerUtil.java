package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.ResourceRequest;

public class SecurityHandlerUtil {

	// Refuses a user who is not signed in (unless guests are allowed), and a resource request
	// whose authToken parameter is not the session's token.
	public static void check(PortletRequest request, PortletResponse response, boolean allowGuest)
			throws SecurityCheckException {

		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);

		if (!allowGuest && (themeDisplay == null || !themeDisplay.isSignedIn())) {
			throw new SecurityCheckException("Please sign in to continue.");
		}

		if (request instanceof ResourceRequest && !CSRFValidationUtil.authToken(request).equals(
				request.getParameter(CSRFValidationUtil.AUTH_TOKEN))) {
			throw new SecurityCheckException("Your session has expired. Please reload the page and try again.");
		}
	}

}
