package api.common.amfscp.util;

import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class CSRFValidationUtil {

	public static final String AUTH_TOKEN = "authToken";

	// The session's token, made once at random and kept for the whole portlet session.
	public static String authToken(PortletRequest request) {
		PortletSession session = request.getPortletSession();

		synchronized (session) {
			String token = (String) session.getAttribute(AUTH_TOKEN, PortletSession.APPLICATION_SCOPE);

			if (token == null) {
				token = UUID.randomUUID().toString();
				session.setAttribute(AUTH_TOKEN, token, PortletSession.APPLICATION_SCOPE);
			}

			return token;
		}
	}

}
