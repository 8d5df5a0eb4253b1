/*
 * Renders the add-policy page. render runs a security check, then sets the request attributes the
 * view reads: a CSRF token, a time-of-day greeting key, the user's full name and whether the user
 * has the EMMA Guest role. It then adds either the user's policy count or a guest card id, and
 * delegates to MVCPortlet. doView includes the template named by an mvcPath request attribute,
 * falling back to the view-template init parameter. Any exception while building attributes is
 * logged, and the page still renders with whatever attributes were set before the failure.
 */
package web.amfscp.add.policy.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.guest.registration.model.GuestEmail;
import svc.amfscp.guest.registration.service.GuestEmailLocalServiceUtil;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.add.policy.constants.AddPolicyPortletKeys;
import web.amfscp.add.policy.constants.MVCCommandNames;

/**
 * Registered under the same portlet name that AddPolicyWebResource binds its submit command to.
 */
@Component(
		immediate = true,
		property = {
				"com.liferay.portlet.display-category=" + AddPolicyPortletKeys.CATEGORY,
				"com.liferay.portlet.header-portlet-css=/css/main.css",
				"com.liferay.portlet.instanceable=false",
				"javax.portlet.display-name=" + AddPolicyPortletKeys.ADD_POLICY_WEB_DISPLAY_NAME,
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=" + MVCCommandNames.JSP_VIEW,
				"javax.portlet.name=" + AddPolicyPortletKeys.ADD_POLICY_WEB,
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user",
				"javax.portlet.version=3.0"
		},
		service = Portlet.class
)
public class AddPolicyWebPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(AddPolicyWebPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		try {
			// If this throws, the remaining attributes are never set, but the catch block lets
			// rendering continue.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);

			ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(
					WebKeys.THEME_DISPLAY);
			String userName = themeDisplay.getUser().getScreenName();

			String authToken = CSRFValidationUtil.authToken(renderRequest);
			renderRequest.setAttribute("authToken", authToken);

			// HHmmss yields a six-digit number, so 14:30:05 becomes 143005 and the thresholds
			// below stand for 11:00, 17:00 and 21:00.
			Date now = new Date();
			String timeTxt = DateUtil.formatDate(now, "HHmmss", null);
			int time = Integer.valueOf(timeTxt);

			String greeting = "";
			// Tracing 143005: it is not below 110000 but is below 170000, so the greeting key is
			// good-afternoon; from 21:00 through midnight the key is good-night.
			if (time < 110000) {
				greeting = "good-morning";
			} else if (time < 170000) {
				greeting = "good-afternoon";
			} else if (time < 210000) {
				greeting = "good-evening";
			} else {
				greeting = "good-night";
			}

			boolean isEmmaGuest = renderRequest.isUserInRole("EMMA Guest");

			renderRequest.setAttribute("greeting", greeting);
			renderRequest.setAttribute("fullName", themeDisplay.getUser().getFullName());
			renderRequest.setAttribute("isEmmaGuest", isEmmaGuest);

			if (!isEmmaGuest) {
				// A null or empty list gives 0, so the view always receives a number for
				// guest-role-free users.
				List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUsername(userName);
				renderRequest.setAttribute("count", ListUtil.isNotEmpty(list) ? list.size() : 0);
			} else {
				GuestEmail guest = GuestEmailLocalServiceUtil.findByScreenName(userName);
				// guestCardId is set only when a guest record exists and its identity number is
				// non-empty; otherwise the attribute is absent.
				if (guest != null && Validator.isNotNull(guest.getIdentityNumber())) {
					renderRequest.setAttribute("guestCardId", guest.getIdentityNumber());
				}
			}
		} catch (Exception e) {
			log.error("Error while render add policy web page: " + e.getMessage(), e);
		}

		// Called outside the try block, so the view is produced even when attribute setup failed.
		super.render(renderRequest, renderResponse);
	}

	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		// The component properties set this init parameter to /view.jsp.
		String mvcPath = getInitParameter("view-template");

		Object newMvcPath = renderRequest.getAttribute("mvcPath");

		// A non-null mvcPath request attribute overrides the default template.
		if (newMvcPath != null) {
			mvcPath = (String) newMvcPath;
		}

		super.include(mvcPath, renderRequest, renderResponse);
	}
}
