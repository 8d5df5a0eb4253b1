// Stands in for the Liferay portal, the host that loads this module and is not served by any
// registry here. It starts an embedded OSGi framework, answers the portal services that the
// module's code calls (users, roles and groups kept in memory, the module's tables in HSQLDB),
// signs users in and hands their requests to the module's own portlet and resource command.

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.xml.namespace.QName;

import org.apache.felix.framework.FrameworkFactory;
import org.hsqldb.jdbc.JDBCDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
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

	public static final long COMPANY_ID = 1;
	public static final List<Object> reindexed = new ArrayList<>();

	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());
	private static final Map<String, Role> roles = new HashMap<>();
	private static final Map<Long, Set<Object>> userRoles = new HashMap<>();
	private static final Map<Long, Set<Object>> userGroups = new HashMap<>();
	private static final Map<Long, PortletSession> sessions = new HashMap<>();
	private static final Group site = bean(Group.class, "groupId", 2L, "friendlyURL", "/guest");
	private static final Company company = bean(Company.class, "companyId", COMPANY_ID);
	private static Framework framework;
	private static MockPortletContext portletContext;
	private static AddPolicyWebPortlet portlet;

	// The framework that the portal kernel reaches through ServiceLoader.
	public static class SystemBundle implements SystemBundleProvider {

		public Bundle getSystemBundle() {
			return framework;
		}

		public int order() {
			return Integer.MAX_VALUE;
		}

	}

	// The portlet's configuration, as the portal hands it to MVCPortlet.
	static class PortletConfig extends MockPortletConfig implements LiferayPortletConfig {

		PortletConfig() {
			super(portletContext, AddPolicyPortletKeys.ADD_POLICY_WEB);
		}

		public com.liferay.portal.kernel.model.Portlet getPortlet() {
			return null;
		}

		public String getPortletId() {
			return getPortletName();
		}

		public boolean isCopyRequestParameters() {
			return false;
		}

		public boolean isWARFile() {
			return true;
		}

		public Enumeration<PortletMode> getPortletModes(String mimeType) {
			return Collections.enumeration(List.of(PortletMode.VIEW));
		}

		public Enumeration<WindowState> getWindowStates(String mimeType) {
			return Collections.enumeration(List.of(WindowState.NORMAL));
		}

		public Map<String, QName> getPublicRenderParameterDefinitions() {
			return Map.of();
		}

	}

	// Starts the portal once, with its database at the JDBC URL, and returns the initialized portlet.
	public static synchronized AddPolicyWebPortlet start(String jdbcUrl) throws Exception {
		if (portlet != null) {
			return portlet;
		}

		framework = new FrameworkFactory().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();

		BundleContext context = framework.getBundleContext();

		PropsUtil.setProps(proxy(Props.class, (m, a) -> m.equals("get") ? System.getProperty((String) a[0]) : null));
		new JSONFactoryUtil().setJSONFactory(proxy(JSONFactory.class, (m, a) -> !m.equals("createJSONObject") ? null
				: a == null ? new JSONObjectImpl() : uncheck(() -> new JSONObjectImpl((String) a[0]))));
		new ResourceActionsUtil().setResourceActions(proxy(ResourceActions.class, (m, a) -> null));
		context.registerService(ExpandoBridgeFactory.class, proxy(ExpandoBridgeFactory.class,
				(m, a) -> proxy(ExpandoBridge.class, (m2, a2) -> null)), null);
		context.registerService(IndexerRegistry.class, proxy(IndexerRegistry.class,
				(m, a) -> proxy(Indexer.class, (m2, a2) -> m2.equals("reindex") && reindexed.add(a2[0]))), null);

		for (String name : List.of("User", "Customer", "EMMA Guest")) {
			roles.put(name, bean(Role.class, "roleId", counter.incrementAndGet(), "name", name));
		}

		CounterLocalServiceUtil.setService(proxy(CounterLocalService.class, (m, a) -> counter.incrementAndGet()));
		GroupLocalServiceUtil.setService(proxy(GroupLocalService.class, (m, a) -> site));
		RoleLocalServiceUtil.setService(proxy(RoleLocalService.class, (m, a) -> roles.get(a[a.length - 1])));
		UserLocalServiceUtil.setService(proxy(UserLocalService.class, (m, a) -> {
			switch (m) {
				case "hasRoleUser": return members(userRoles, a[1]).contains(a[0]);
				case "addRoleUser": return members(userRoles, a[1]).add(a[0]);
				case "deleteRoleUser": return members(userRoles, a[1]).remove(a[0]);
				case "hasGroupUser": return members(userGroups, a[1]).contains(a[0]);
				case "addGroupUser": return members(userGroups, a[1]).add(a[0]);
				case "updateUser": return a[0];
				default: return null;
			}
		}));
		PortletLocalServiceUtil.setService(proxy(PortletLocalService.class, (m, a) -> !m.equals("getPortletApp") ? null
				: proxy(PortletApp.class, (m2, a2) -> m2.equals("isWARFile"))));
		new PortalUtil().setPortal(proxy(Portal.class, (m, a) -> {
			switch (m) {
				case "getHttpServletRequest":
					MockHttpServletRequest request = new MockHttpServletRequest();
					request.setAttribute(WebKeys.THEME_DISPLAY, ((PortletRequest) a[0]).getAttribute(WebKeys.THEME_DISPLAY));
					return request;
				case "getOriginalServletRequest": return a[0];
				case "getLiferayPortletRequest":
					return proxy(LiferayPortletRequest.class, (m2, a2) -> m2.equals("getPortletName") ? AddPolicyPortletKeys.ADD_POLICY_WEB : null);
				case "getPathFriendlyURLPrivateGroup": return "/group";
				case "getPathFriendlyURLPublic": return "/web";
				case "getPortletId": return AddPolicyPortletKeys.ADD_POLICY_WEB;
				default: return null;
			}
		}));

		JDBCDataSource dataSource = new JDBCDataSource();
		dataSource.setUrl(jdbcUrl);
		dataSource.setUser("SA");
		InfrastructureUtil.setDataSource(dataSource);

		try (Connection con = dataSource.getConnection()) {
			if (!con.getMetaData().getTables(null, null, "POLICY", null).next()) {
				String sql = new String(PortalStandIn.class.getResourceAsStream("/META-INF/sql/tables.sql").readAllBytes());

				for (String statement : sql.split(";")) {
					if (!statement.isBlank()) {
						con.createStatement().execute(statement);
					}
				}
			}
		}

		context.registerService(MVCResourceCommand.class, new AddPolicyWebResource(), new Hashtable<>(Map.of(
				"javax.portlet.name", AddPolicyPortletKeys.ADD_POLICY_WEB,
				"mvc.command.name", MVCCommandNames.SUBMIT_RESOURCE)));

		portletContext = new MockPortletContext("META-INF/resources");
		PortletConfig config = new PortletConfig();
		config.addInitParameter("template-path", "/");
		config.addInitParameter("view-template", MVCCommandNames.JSP_VIEW);
		portlet = new AddPolicyWebPortlet();
		portlet.init(config);

		return portlet;
	}

	// Signs in a user born on 15 March 1988, in role "EMMA Guest" with a guest registration, or in
	// role "User".
	public static User signIn(String screenName, boolean guest) throws Exception {
		long userId = counter.incrementAndGet();
		members(userRoles, userId).add(roles.get(guest ? "EMMA Guest" : "User").getRoleId());

		if (guest && GuestEmailLocalServiceUtil.findByScreenName(screenName) == null) {
			try (Connection con = InfrastructureUtil.getDataSource().getConnection()) {
				java.sql.PreparedStatement ps = con.prepareStatement("INSERT INTO GuestEmail (screenName, email) VALUES (?, ?)");
				ps.setString(1, screenName);
				ps.setString(2, screenName + "@guest.example.com");
				ps.executeUpdate();
			}
		}

		return bean(User.class, "userId", userId, "companyId", COMPANY_ID, "groupId", counter.incrementAndGet(),
				"screenName", screenName, "firstName", screenName, "middleName", "", "lastName", "Tester",
				"fullName", screenName + " Tester", "emailAddress", screenName + "@example.com", "male", true,
				"birthday", new GregorianCalendar(1988, Calendar.MARCH, 15).getTime());
	}

	// Readies a request of the user (null when nobody is signed in) on the host, as the portal would.
	public static <T extends MockPortletRequest> T request(T request, User user, String host) throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(company);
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
			request.setSession(sessions.computeIfAbsent(user.getUserId(), id -> new MockPortletSession(portletContext)));

			for (String role : roleNames(user)) {
				request.addUserRole(role);
			}
		}

		return request;
	}

	// Submits the add-policy form through the portlet, as the page does, and returns the JSON answer.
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
		List<String> names = new ArrayList<>();

		for (Role role : roles.values()) {
			if (members(userRoles, user.getUserId()).contains(role.getRoleId())) {
				names.add(role.getName());
			}
		}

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
		MockRenderRequest request = request(new MockRenderRequest(portletContext), user, host);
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

	interface Unchecked<T> {
		T get() throws Exception;
	}

	private static <T> T uncheck(Unchecked<T> supplier) {
		try {
			return supplier.get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// An object of the type whose get/is methods answer the properties given and whose set methods
	// change them.
	private static <T> T bean(Class<T> type, Object... properties) {
		Map<String, Object> values = new HashMap<>();

		for (int i = 0; i < properties.length; i += 2) {
			values.put((String) properties[i], properties[i + 1]);
		}

		return proxy(type, (m, a) -> {
			String name = m.replaceFirst("^(get|is|set)", "");
			name = Character.toLowerCase(name.charAt(0)) + name.substring(1);

			return m.startsWith("set") ? values.put(name, a[0]) : values.get(name);
		});
	}

	// An object of the type whose methods answer through the function (method name, arguments), and
	// with nothing, zero, false or an empty collection where it answers null.
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(PortalStandIn.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			Class<?> returnType = method.getReturnType();

			if (method.getName().equals("equals")) {
				return p == args[0];
			}
			else if (method.getName().equals("hashCode")) {
				return System.identityHashCode(p);
			}

			Object value = answer.apply(method.getName(), args);

			if (value != null && (returnType.isInstance(value) || returnType.isPrimitive())) {
				return value;
			}
			else if (returnType.isPrimitive() && returnType != void.class) {
				return Array.get(Array.newInstance(returnType, 1), 0);
			}
			else if (returnType.isArray()) {
				return Array.newInstance(returnType.getComponentType(), 0);
			}
			else if (returnType == List.class || returnType == Collection.class) {
				return List.of();
			}
			else if (returnType == Set.class) {
				return Set.of();
			}
			else if (returnType == Map.class) {
				return Map.of();
			}
			else if (returnType == Enumeration.class) {
				return Collections.emptyEnumeration();
			}

			return null;
		});
	}

}
