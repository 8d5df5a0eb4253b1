/*
 * Drives the add-policy portlet through PortalStandIn. The portal starts once for the class on an
 * in-memory HSQLDB database, users or guests are signed in by screen name, and pages are rendered
 * so the test can read the request attributes the view receives. The form is then posted as a
 * resource request that carries the page's authToken. All tests share that database and the users
 * held in memory, so each test uses its own screen names and account ids. The dev tests use the
 * host localhost, which CommonUtil.isDev checks for; the live test uses another host and a local
 * HTTP server at the Single Login API URL.
 */
import static org.junit.Assert.*;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.model.User;
import com.sun.net.httpserver.HttpServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import svc.amfscp.guest.registration.service.GuestEmailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.add.policy.portlet.AddPolicyWebPortlet;
import web.amfscp.add.policy.util.AddPolicyUtil;

public class AddPolicyWebTest {

	/**
	 * The answer expected when a live submit fails without a coded reason, that is, an empty
	 * identity number or an API that cannot be reached.
	 */
	private static final String FAILED = "{\"errorMessage\":\"We could not add your policy. Please try again later.\",\"status\":500}";
	private static AddPolicyWebPortlet portlet;

	@BeforeClass
	public static void startPortal() throws Exception {
		// start builds the portal only once per JVM and returns the same portlet on later calls.
		portlet = PortalStandIn.start("jdbc:hsqldb:mem:portal");
	}

	@Test
	public void renderShowsTheUsersPolicyCountOrTheGuestsCardId() throws Exception {
		User user = PortalStandIn.signIn("601", false);
		assertEquals(0, render(user).getAttribute("count"));
		LoyaltyAccountDto la = new LoyaltyAccountDto();
		la.setLoyaltyAccountId(1);
		la.setUserId(user.getUserId());
		la.setUserName("601");
		LoyaltyLocalServiceUtil.createLoyaltyAccount(la);

		// Two policies linked to the account through userId make the count 2.
		for (long id : new long[] {1, 2}) {
			PolicyDto policy = new PolicyDto();
			policy.setPolicyId(id);
			policy.setUserId(user.getUserId());
			LoyaltyLocalServiceUtil.createPolicyAccount(policy);
		}

		MockRenderRequest page = render(user);
		assertEquals(2, page.getAttribute("count"));
		assertEquals("601 Tester", page.getAttribute("fullName"));
		assertTrue(List.of("good-morning", "good-afternoon", "good-evening", "good-night").contains(page.getAttribute("greeting")));
		assertNotNull(page.getAttribute("authToken"));

		User guest = PortalStandIn.signIn("602", true);
		MockRenderRequest guestPage = render(guest);
		// A guest's page has no count, and it has no card id until an identity number is recorded.
		assertNull(guestPage.getAttribute("guestCardId"));
		assertNull(guestPage.getAttribute("count"));
		assertEquals("{\"status\":200}", submit(guest, "localhost", "300-1", "ID602"));
		// A new sign-in under the same screen name finds ID602 through the guest registration kept
		// under that name.
		assertEquals("ID602", render(PortalStandIn.signIn("602", true)).getAttribute("guestCardId"));

		// With nobody signed in, the view still renders, but without a greeting.
		assertNull(render(null).getAttribute("greeting"));
	}

	@Test
	public void devSubmitRecordsTheGuestAndMakesItACustomer() throws Exception {
		// An older account, id 3, already holds the user name 603 and the phone number +603.
		LoyaltyAccountDto old = new LoyaltyAccountDto();
		old.setLoyaltyAccountId(3);
		old.setUserName("603");
		old.setPhoneNumber("+603");
		old.setDob(new Date());
		LoyaltyLocalServiceUtil.createLoyaltyAccount(old);
		User guest = PortalStandIn.signIn("603", true);

		assertEquals("{\"status\":200}", submit(guest, "localhost", "300-3", "ID603"));

		LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername("603");
		assertEquals("+603", la.getPhoneNumber());
		assertEquals("+603", la.getWhatsappNumber());
		assertEquals(3, la.getDobmonth());
		assertEquals(15, la.getDobday());
		assertTrue(la.getCardNumber().matches("\\d{10}") && la.getDistributionId().matches("\\d{10}"));
		assertEquals("300-3", LoyaltyLocalServiceUtil.getPolicyByUsername("603").get(0).getPolicyNumber());
		assertEquals("ID603", GuestEmailLocalServiceUtil.findByScreenName("603").getIdentityNumber());
		// The guest's User object takes its e-mail address from the guest registration.
		assertEquals("603@guest.example.com", guest.getEmailAddress());

		try (Connection con = DataAccess.getConnection();
				ResultSet rs = con.createStatement().executeQuery("SELECT phoneNumber, userName FROM LoyaltyAccount WHERE loyaltyAccountId = 3")) {
			// The older account 3 ends with its phone number and user name cleared, so only the
			// new account holds them.
			assertTrue(rs.next() && rs.getString(1) == null && rs.getString(2) == null);
		}

		// The EMMA Guest role is replaced by Customer.
		assertEquals(List.of("Customer"), PortalStandIn.roleNames(guest));
		assertEquals(1, render(guest).getAttribute("count"));
	}

	@Test
	public void devSubmitRejectsATestPolicyAndRecordsNothingForAUser() throws Exception {
		User user = PortalStandIn.signIn("604", false);
		String notFound = "{\"code\":510,\"errorMessage\":\"Policy not found. Please check the policy number.\",\"status\":500}";
		// On the dev path, an empty policy number and 100-1234567890 are both refused with code
		// 510.
		assertEquals(notFound, submit(user, "localhost", "", "ID604"));
		assertEquals(notFound, submit(user, "localhost", "100-1234567890", "ID604"));
		assertEquals("{\"status\":200}", submit(user, "localhost", "300-4", "ID604"));
		// For a signed-in User, an accepted policy creates no loyalty account and leaves the User
		// role unchanged.
		assertNull(LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername("604"));
		assertEquals(List.of("User"), PortalStandIn.roleNames(user));
	}

	@Test
	public void liveSubmitAnswersFromTheSingleLoginApi() throws Exception {
		// Port 0 lets the system pick a free port, and the stub is started with the pair 400-1 and
		// ID605, which the first submit matches.
		HttpServer api = SingleLoginApiStub.start(0, "400-1:ID605");
		// SingleLoginApiUtil reads this URL through PropsUtil, which PortalStandIn answers from
		// system properties.
		System.setProperty("single.login.api.url", "http://127.0.0.1:" + api.getAddress().getPort() + "/");
		User user = PortalStandIn.signIn("605", false);

		assertEquals("{\"status\":200}", submit(user, "portal.example", "400-1", "ID605"));
		assertEquals("{\"code\":511,\"errorMessage\":\"Policy already registered\",\"status\":500}", submit(user, "portal.example", "400-1", "ID605"));
		assertEquals("{\"code\":510,\"errorMessage\":\"Policy not found\",\"status\":500}", submit(user, "portal.example", "400-2", "ID605"));
		// An empty identity number gives the generic failure rather than a coded one.
		assertEquals(FAILED, submit(user, "portal.example", "400-1", ""));
		api.stop(0);
		// With the API server stopped, the send fails, and the generic failure comes back instead
		// of an exception.
		assertEquals(FAILED, submit(user, "portal.example", "400-1", "ID605"));
	}

	@Test
	public void submitRefusesAWrongTokenOrNobodySignedIn() throws Exception {
		User user = PortalStandIn.signIn("606", false);
		assertEquals("{\"errorMessage\":\"Your session has expired. Please reload the page and try again.\",\"status\":500}",
				PortalStandIn.submit(user, "localhost", "wrong", "300-6", "ID606"));
		// With nobody signed in, the sign-in check fails first, before any token is compared.
		assertEquals("{\"errorMessage\":\"Please sign in to continue.\",\"status\":500}",
				PortalStandIn.submit(null, "localhost", "", "300-6", "ID606"));
	}

	@Test
	public void pageHelpersGiveTheDashboardAndMessages() throws Exception {
		// The private prefix /group, followed by the site's /guest.
		assertEquals("/group/guest", AddPolicyUtil.getDashboardUrl(render(PortalStandIn.signIn("607", false))));
		assertEquals("Good Morning", AddPolicyUtil.getMessage("good-morning", null, Locale.US));
		assertEquals("no-such-key", AddPolicyUtil.getMessage("no-such-key", null, Locale.US));
	}

	private static MockRenderRequest render(User user) throws Exception {
		MockRenderRequest request = PortalStandIn.request(new MockRenderRequest(), user, "localhost");
		MockRenderResponse response = new MockRenderResponse();
		portlet.render(request, response);
		assertEquals("/view.jsp", response.getIncludedUrl());
		return request;
	}

	private static String submit(User user, String host, String policyNo, String identityNo) throws Exception {
		// The token comes from a fresh render of the user's page, so it matches the token kept in
		// that user's session.
		return PortalStandIn.submit(user, host, (String) render(user).getAttribute("authToken"), policyNo, identityNo);
	}

}
