// Stands in for the Liferay portal, the host that loads this module and is not served by any
// registry here. It starts an embedded OSGi framework, answers the portal services that the
// module's code calls (users, roles and groups kept in memory, the module's tables in HSQLDB),
// signs users in and hands their requests to the module's own portlet and resource command.

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.*;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.apache.felix.framework.FrameworkFactory;
import org.hsqldb.jdbc.JDBCDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.*;

import svc.amfscp.guest.registration.service.GuestEmailLocalServiceUtil;

import web.amfscp.add.policy.constants.AddPolicyPortletKeys;
import web.amfscp.add.policy.constants.MVCCommandNames;
import web.amfscp.add.policy.portlet.AddPolicyWebPortlet;
import web.amfscp.add.policy.resource.AddPolicyWebResource;

public class PortalStandIn {

	private static final String NAME = AddPolicyPortletKeys.ADD_POLICY_WEB;
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());
	private static final Map<String, Role> roles = new LinkedHashMap<>();
	private static final Map<Long, Set<Object>> userRoles = new HashMap<>();
	private static final Map<Long, Set<Object>> userGroups = new HashMap<>();
	private static final Map<Long, PortletSession> sessions = new HashMap<>();
	private static final Group site = bean(Group.class, "groupId", 2L, "friendlyURL", "/guest");
	private static Framework framework;
	private static MockPortletContext portletContext;
	private static AddPolicyWebPortlet portlet;

	// The framework that the portal kernel finds through ServiceLoader.
	public static class SystemBundle implements SystemBundleProvider {

		public Bundle getSystemBundle() {
			return framework;
		}

		public int order() {
			return Integer.MAX_VALUE;
		}

	}

	static class PortletConfig extends MockPortletConfig implements LiferayPortletConfig {

		PortletConfig() {
			super(portletContext, NAME);
			addInitParameter("template-path", "/");
			addInitParameter("view-template", MVCCommandNames.JSP_VIEW);
		}

		/**
		 * This stub answers null here, whereas Liferay's portlet config gives the portlet's model.
		 */
		public Portlet getPortlet() {
			return null;
		}

		public String getPortletId() {
			return NAME;
		}

		public boolean isCopyRequestParameters() {
			return false;
		}

		public boolean isWARFile() {
			return true;
		}

		/**
		 * This stub answers null for modes, window states and public render parameters, whereas
		 * the Portlet API gives the ones the portlet declares.
		 */
		public Enumeration<javax.portlet.PortletMode> getPortletModes(String mimeType) {
			return null;
		}

		public Enumeration<javax.portlet.WindowState> getWindowStates(String mimeType) {
			return null;
		}

		public Map<String, javax.xml.namespace.QName> getPublicRenderParameterDefinitions() {
			return null;
		}

	}

	// Starts the portal once, with its database at the JDBC URL, and returns the module's portlet.
	public static synchronized AddPolicyWebPortlet start(String jdbcUrl) throws Exception {
		if (portlet != null) {
			return portlet;
		}

		framework = new FrameworkFactory().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
		framework.start();

		// Props.get reads Java system properties here instead of the portal's properties files
		// such as portal-ext.properties, and every other Props method answers null or empty.
		PropsUtil.setProps(proxy(Props.class, (m, a) -> m.equals("get") ? System.getProperty((String) a[0]) : null));
		// Only createJSONObject is answered; every other JSONFactory method gives null here.
		new JSONFactoryUtil().setJSONFactory(proxy(JSONFactory.class, (m, a) -> !m.equals("createJSONObject") ? null
				: a == null ? new JSONObjectImpl() : new JSONObjectImpl((String) a[0])));
		new ResourceActionsUtil().setResourceActions(proxy(ResourceActions.class, (m, a) -> null));
		// Expando bridges and indexers do nothing in this stub: their methods answer null, zero,
		// false or empty, so no custom attribute is stored and nothing is indexed.
		framework.getBundleContext().registerService(ExpandoBridgeFactory.class, proxy(ExpandoBridgeFactory.class,
				(m, a) -> proxy(ExpandoBridge.class, (m2, a2) -> null)), null);
		framework.getBundleContext().registerService(IndexerRegistry.class, proxy(IndexerRegistry.class,
				(m, a) -> proxy(Indexer.class, (m2, a2) -> null)), null);

		for (String name : List.of("User", "Customer", "EMMA Guest")) {
			roles.put(name, bean(Role.class, "roleId", counter.incrementAndGet(), "name", name));
		}

		// Every counter call gives the next number of one shared sequence, whatever counter name
		// is passed, whereas Liferay keeps a separate sequence for each name.
		CounterLocalServiceUtil.setService(proxy(CounterLocalService.class, (m, a) -> counter.incrementAndGet()));
		// Every group call gives the one site, whatever id or key is asked for, whereas Liferay
		// looks the group up and throws when none matches.
		GroupLocalServiceUtil.setService(proxy(GroupLocalService.class, (m, a) -> site));
		// The last argument is taken as the role name, and an unknown name gives null, whereas
		// Liferay's getRole throws NoSuchRoleException.
		RoleLocalServiceUtil.setService(proxy(RoleLocalService.class, (m, a) -> roles.get(a[a.length - 1])));
		UserLocalServiceUtil.setService(proxy(UserLocalService.class, (m, a) -> {
			if (!m.matches("(has|add|delete)(Role|Group)User")) {
				// updateUser returns its argument without storing it, so changes live only in that
				// User object. Every other user method outside role and group membership answers
				// null, zero or false.
				return m.equals("updateUser") ? a[0] : null;
			}

			Set<Object> members = members(m.contains("Group") ? userGroups : userRoles, a[1]);
			return m.startsWith("has") ? members.contains(a[0]) : m.startsWith("add") ? members.add(a[0]) : members.remove(a[0]);
		}));
		PortletLocalServiceUtil.setService(proxy(PortletLocalService.class,
				(m, a) -> proxy(PortletApp.class, (m2, a2) -> m2.equals("isWARFile"))));
		new PortalUtil().setPortal(proxy(Portal.class, (m, a) -> {
			switch (m) {
				case "getHttpServletRequest":
					// This stub returns a fresh servlet request that carries only the theme
					// display, whereas Liferay gives the servlet request underlying the portlet
					// request.
					MockHttpServletRequest request = new MockHttpServletRequest();
					request.setAttribute(WebKeys.THEME_DISPLAY, ((PortletRequest) a[0]).getAttribute(WebKeys.THEME_DISPLAY));
					return request;
				case "getOriginalServletRequest": return a[0];
				case "getLiferayPortletRequest": return proxy(LiferayPortletRequest.class, (m2, a2) -> NAME);
				case "getPathFriendlyURLPrivateGroup": return "/group";
				case "getPathFriendlyURLPublic": return "/web";
				case "getPortletId": return NAME;
				default: return null;
			}
		}));

		JDBCDataSource dataSource = new JDBCDataSource();
		dataSource.setUrl(jdbcUrl);
		dataSource.setUser("SA");
		InfrastructureUtil.setDataSource(dataSource);

		try (Connection con = dataSource.getConnection()) {
			if (!con.getMetaData().getTables(null, null, "POLICY", null).next()) {
				for (String sql : new String(PortalStandIn.class.getResourceAsStream("/META-INF/sql/tables.sql").readAllBytes()).split(";")) {
					if (!sql.isBlank()) {
						con.createStatement().execute(sql);
					}
				}
			}
		}

		framework.getBundleContext().registerService(MVCResourceCommand.class, new AddPolicyWebResource(),
				new Hashtable<>(Map.of("javax.portlet.name", NAME, "mvc.command.name", MVCCommandNames.SUBMIT_RESOURCE)));

		portletContext = new MockPortletContext("META-INF/resources");
		portlet = new AddPolicyWebPortlet();
		portlet.init(new PortletConfig());

		return portlet;
	}

	// Signs in a new user born on 15 March 1988: an "EMMA Guest" with a guest registration, or a "User".
	public static User signIn(String screenName, boolean guest) throws Exception {
		long userId = counter.incrementAndGet();
		members(userRoles, userId).add(roles.get(guest ? "EMMA Guest" : "User").getRoleId());

		if (guest && GuestEmailLocalServiceUtil.findByScreenName(screenName) == null) {
			try (Connection con = InfrastructureUtil.getDataSource().getConnection();
					PreparedStatement ps = con.prepareStatement("INSERT INTO GuestEmail (screenName, email) VALUES (?, ?)")) {
				ps.setString(1, screenName);
				ps.setString(2, screenName + "@guest.example.com");
				ps.executeUpdate();
			}
		}

		return bean(User.class, "userId", userId, "companyId", 1L, "groupId", counter.incrementAndGet(),
				"screenName", screenName, "firstName", screenName, "middleName", "", "lastName", "Tester",
				"fullName", screenName + " Tester", "emailAddress", screenName + "@example.com", "male", true,
				"birthday", new GregorianCalendar(1988, Calendar.MARCH, 15).getTime());
	}

	// Readies a request of the user (null: nobody signed in) to the portal reached as the host.
	public static <T extends MockPortletRequest> T request(T request, User user, String host) throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(bean(Company.class, "companyId", 1L));
		themeDisplay.setUser(user);
		themeDisplay.setSignedIn(user != null);
		themeDisplay.setSiteGroupId(site.getGroupId());
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setTimeZone(TimeZone.getDefault());
		themeDisplay.setServerName(host);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setServerName(host);

		if (user != null) {
			request.setSession(sessions.computeIfAbsent(user.getUserId(), id -> new MockPortletSession()));
			roleNames(user).forEach(request::addUserRole);
		}

		return request;
	}

	// Submits the add-policy form to the portlet, as the page does, and returns the JSON answer.
	public static String submit(User user, String host, String authToken, String policyNo, String identityNo)
			throws Exception {
		MockResourceRequest request = request(new MockResourceRequest(MVCCommandNames.SUBMIT_RESOURCE), user, host);
		request.setParameter("authToken", authToken);
		request.setParameter("policyNo", policyNo);
		request.setParameter("identityNo", identityNo);
		MockResourceResponse response = new MockResourceResponse();
		portlet.serveResource(request, response);
		return response.getContentAsString().trim();
	}

	public static List<String> roleNames(User user) {
		List<String> names = new ArrayList<>(roles.keySet());
		names.removeIf(name -> !members(userRoles, user.getUserId()).contains(roles.get(name).getRoleId()));
		return names;
	}

	// Arguments: screen name, guest or user, policy number, identity number, host name.
	public static void main(String[] args) throws Exception {
		start("jdbc:hsqldb:file:target/portal/db;hsqldb.write_delay=false");

		try {
			User user = signIn(args[0], args[1].equals("guest"));
			MockRenderRequest page = render(user, args[4]);
			System.out.println("submit: " + submit(user, args[4], (String) page.getAttribute("authToken"), args[2], args[3]));
			System.out.println("roles: " + roleNames(user));
			render(user, args[4]);
		}
		finally {
			framework.stop();
		}
	}

	private static MockRenderRequest render(User user, String host) throws Exception {
		MockRenderRequest request = request(new MockRenderRequest(), user, host);
		MockRenderResponse response = new MockRenderResponse();
		portlet.render(request, response);
		System.out.println("render: " + response.getIncludedUrl());

		for (String name : Collections.list(request.getAttributeNames())) {
			if (!name.equals(WebKeys.THEME_DISPLAY)) {
				System.out.println("  " + name + " = " + request.getAttribute(name));
			}
		}

		return request;
	}

	private static Set<Object> members(Map<Long, Set<Object>> members, Object userId) {
		return members.computeIfAbsent((Long) userId, id -> new HashSet<>());
	}

	// An object whose get and is methods answer the properties and whose set methods change them.
	private static <T> T bean(Class<T> type, Object... properties) {
		Map<String, Object> values = new HashMap<>();

		for (int i = 0; i < properties.length; i += 2) {
			values.put((String) properties[i], properties[i + 1]);
		}

		return proxy(type, (m, a) -> {
			String name = m.replaceFirst("^(get|is|set)(.)", "$2");
			name = name.substring(0, 1).toLowerCase() + name.substring(1);
			return m.startsWith("set") ? values.put(name, a[0]) : values.get(name);
		});
	}

	interface Answer {

		Object apply(String method, Object[] args) throws Exception;

	}

	// An object whose methods answer through the function, with nothing, zero, false or an empty
	// collection where it answers null or a value of another type.
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(PortalStandIn.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			Class<?> returnType = method.getReturnType();

			if (method.getName().equals("equals") || method.getName().equals("hashCode")) {
				return method.getName().equals("equals") ? p == args[0] : System.identityHashCode(p);
			}

			Object value = answer.apply(method.getName(), args);

			if (returnType == void.class) {
				return null;
			}

			Object empty = returnType.isPrimitive() ? Array.get(Array.newInstance(returnType, 1), 0)
					: returnType.isArray() ? Array.newInstance(returnType.getComponentType(), 0)
					: returnType == List.class ? List.of() : returnType == Map.class ? Map.of()
					: returnType == Set.class ? Set.of() : returnType == Enumeration.class ? Collections.emptyEnumeration() : null;

			return (returnType.isPrimitive() ? empty.getClass() : returnType).isInstance(value) ? value : empty;
		});
	}

}
