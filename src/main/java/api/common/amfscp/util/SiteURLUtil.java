/*
 * Builds the site's friendly-URL base from the theme display: the private or public prefix,
 * followed by the site group's friendly URL.
 */
package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

public class SiteURLUtil {

	// The site's private (/group) or public (/web) path, e.g. "/group/guest".
	public static String getBasePath(PortletRequest request, boolean isPrivate) {
		// The theme display must be on the request, because it supplies both parts of the path.
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);

		String path = isPrivate ? themeDisplay.getPathFriendlyURLPrivateGroup() : themeDisplay.getPathFriendlyURLPublic();

		return path + themeDisplay.getSiteGroup().getFriendlyURL();
	}

}
