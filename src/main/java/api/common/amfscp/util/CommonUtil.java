package api.common.amfscp.util;

import com.liferay.portal.kernel.util.ResourceBundleUtil;

import java.util.Locale;

import javax.portlet.PortletRequest;

public class CommonUtil {

	// The key's text in the content.Language bundle of the portlet's module, with the args in its
	// placeholders; an unknown key comes back as it is.
	public static String getMessage(String key, String[] args, Locale locale, String portletName) {
		String message = ResourceBundleUtil.getString(
				ResourceBundleUtil.getBundle("content.Language", locale, CommonUtil.class),
				key, (Object[]) args);

		return message != null ? message : key;
	}

	// Dev is a portal reached as localhost.
	public static boolean isDev(PortletRequest request) {
		return "localhost".equals(request.getServerName());
	}

}
