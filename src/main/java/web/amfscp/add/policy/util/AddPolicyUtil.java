/*
 * Builds site links and localized messages, and registers an insurance policy to the signed-in
 * user, then moves that user from the "EMMA Guest" role to "Customer". addPolicyRegister is the
 * entry point for registration. Outside dev it calls the external single-login API and turns a
 * non-200 reply into typed exceptions. In dev it never calls the API and instead runs
 * testAddPolicyRegister, which writes local loyalty-account and policy records. assignRoleCustomer
 * is separate and reads the current user from the request's ThemeDisplay.
 */
package web.amfscp.add.policy.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.SingleLoginApiUtil;
import api.impl.amfscp.enums.GenderEnum;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.security.RandomUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import svc.amfscp.guest.registration.model.GuestEmail;
import svc.amfscp.guest.registration.service.GuestEmailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.add.policy.constants.AddPolicyConstants;
import web.amfscp.add.policy.constants.AddPolicyPortletKeys;

public class AddPolicyUtil {
	
	/**
	 * Shared by every static method here. Used for the API call markers and for the
	 * role-assignment error.
	 */
	private static Log log = LogFactoryUtil.getLog(AddPolicyUtil.class);

	/**
	 * Thrown for any API failure whose message matches neither the "not found" nor the
	 * "registered" case, and also when a non-dev call returns nothing.
	 */
	private static final String DEFAULT_API_ERROR =
			"No response or error retrieved from API addPolicyRegister";

	/**
	 * Delegates entirely to SiteURLUtil. isPrivate picks between the private and public site path.
	 */
	public static String getBasePath(
			PortletRequest portletRequest, boolean isPrivate) {

		return SiteURLUtil.getBasePath(portletRequest, isPrivate);
	}

	/**
	 * The dashboard is the private base path of the current site.
	 */
	public static String getDashboardUrl(PortletRequest portletRequest) {

		return getBasePath(portletRequest, true);
	}

	/**
	 * Looks the key up in this portlet's message bundle, filling in the arguments for the given
	 * locale.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale) {

	    return CommonUtil.getMessage(key, arguments, locale, AddPolicyPortletKeys.ADD_POLICY_WEB);
	}

	/**
	 * Returns normally only on success, meaning a reply whose trimmed code is "200" or a dev
	 * simulation that completes. Each failure is reported by throwing.
	 */
	public static void addPolicyRegister(PortletRequest request, PortletSession psession, String phoneNumber,
			String identityNo, String policyNumber, String dob, String gender, Locale locale) throws Exception {
		
		log.info("Calling API addPolicyRegister........");
		
        JSONObject jsonResponse = null;
        // In dev the API is skipped, so jsonResponse stays null and control reaches the simulated
        // registration in the else branch below.
        if (!CommonUtil.isDev(request)) {
        	jsonResponse = SingleLoginApiUtil.addPolicy(
        			phoneNumber, identityNo, policyNumber, dob, gender);
        }
        
        log.info("End Call API addPolicyRegister.......");

        if (Validator.isNotNull(jsonResponse)) {
            // The code is compared as trimmed text, so " 200 " counts as success.
            if (!jsonResponse.getString("code").trim().equals("200")) {
                String errorMessage = jsonResponse.getString("message").trim();
                // Errors are classified only by substring of the lower-cased message. "Not found"
                // is tested first, so a message containing both phrases is reported as not found.
                if (errorMessage.toLowerCase().contains("not found")) {
                    throw new CommonException(AddPolicyConstants.SC_POLICY_NOT_FOUND, errorMessage);
                } else if (errorMessage.toLowerCase().contains("registered")) {
                    throw new CommonException(AddPolicyConstants.SC_POLICY_REGISTERED, errorMessage);
                } else {
                    throw new Exception(DEFAULT_API_ERROR);
                }
            }
        } else {
            // A null reply outside dev means the API gave no usable response.
            if (!CommonUtil.isDev(request)) {
                throw new Exception(DEFAULT_API_ERROR);
            } else {
            	//Test Add Policy Register
            	testAddPolicyRegister(request,psession,phoneNumber,identityNo,policyNumber,locale);

            }
        }
    }
	
	public static void testAddPolicyRegister(PortletRequest request, PortletSession psession, String phoneNumber,
			String identityNo, String policyNumber, Locale locale) throws Exception {
		
		// A null or empty policy number, or this one fixed number, always produces the not-found
		// exception. That lets the dev flow reach the same error branch as the API.
		if (!Validator.isNotNull(policyNumber) || policyNumber.equals("100-1234567890")) {
			throw new CommonException(AddPolicyConstants.SC_POLICY_NOT_FOUND, "policy not found");
		}
		
		
		boolean isEmmaGuest = request.isUserInRole("EMMA Guest");
    	
    	if (isEmmaGuest) {
    		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
    		
    		
    	  	long userId = themeDisplay.getUserId();
    	  	User user = themeDisplay.getUser();
    	  	Date now = new Date();
    	  	
    	  	// The guest row is found by the user's screen name, and the identity number is saved
    	  	// on it before any loyalty data is written.
    	  	GuestEmail guest = GuestEmailLocalServiceUtil.findByScreenName(user.getScreenName());
    	  	guest.setIdentityNumber(identityNo);
    			guest = GuestEmailLocalServiceUtil.updateGuestEmail(guest);
    	  	
    	  	Calendar cal = Calendar.getInstance();
    		  // The Calendar splits the stored birthday into the year, month and day fields set
    		  // below.
    		  cal.setTime(user.getBirthday());
    		  
    		  // For an existing account, each of the five fields is passed to updateLoyaltyAccount
    		  // with its current value and null as the last argument, before a new account is
    		  // created.
    		  LoyaltyAccountDto oldLa = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(user.getScreenName());
    		  if (oldLa != null) {
    		  	LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "whatsappNumber", oldLa.getWhatsappNumber(), null);
    		  	LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "phoneNumber", oldLa.getPhoneNumber(), null);
    		  	LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "email", oldLa.getEmail(), null);
    		  	LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "userId", String.valueOf(oldLa.getUserId()), null);
    		  	LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "userName", oldLa.getUserName(), null);
    		  }
    		  
    		  //Create Loyalty Account
    		  LoyaltyAccountDto la = new LoyaltyAccountDto();
    		  // Ids come from the counter sequence keyed by the DTO class name, so loyalty
    		  // accounts and policies are numbered separately.
    		  long loyaltyAccountId = CounterLocalServiceUtil.increment(LoyaltyAccountDto.class.getName());
    		  la.setUuid(UUID.randomUUID().toString());
    		  la.setLoyaltyAccountId(loyaltyAccountId);
    		  la.setUserId(userId);
    		  la.setUserName(user.getScreenName());
    		  // Prefers the guest email when present. Otherwise it falls back to the portal
    		  // account email, matching the email update at the end.
    		  la.setEmail((guest!= null && Validator.isNotNull(guest.getEmail())) ? guest.getEmail() : user.getEmailAddress());
    		  // Phone and WhatsApp are "+" followed by the screen name. For example, screen name
    		  // 60123 gives "+60123".
    		  la.setPhoneNumber("+".concat(user.getScreenName()));
    		  la.setDob(user.getBirthday());
    		  la.setDobyear(cal.get(Calendar.YEAR));
    		  // Calendar.MONTH is zero-based, so one is added: a March birthday is stored as 3,
    		  // like day and year as shown.
    		  la.setDobmonth(cal.get(Calendar.MONTH) + 1);
    		  la.setDobday(cal.get(Calendar.DAY_OF_MONTH));
    		  la.setGender(GenderEnum.get(user.getMale()).getId());
    		  la.setFirstName(user.getFirstName());
    		  la.setMiddleName(user.getMiddleName());
    		  la.setLastName(user.getLastName());
    		  la.setWhatsappNumber("+".concat(user.getScreenName()));
    		  // RandomUtil.shuffle permutes the characters, so the address is a random ordering of
    		  // these 36 letters and digits.
    		  la.setAddress(RandomUtil.shuffle("1234567890qwertyuiopasdfghjklzxcvbnm"));
    		  la.setCreateDate(now);
    		  LoyaltyLocalServiceUtil.createLoyaltyAccount(la);
    		  
    		  // The stored account is read back so that its current card number and distribution
    		  // id can be passed in. Each is then given a shuffled ten-digit value.
    		  la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(user.getScreenName());
    		  LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "cardNumber", la.getCardNumber(), RandomUtil.shuffle("1234567890"));
    		  LoyaltyLocalServiceUtil.updateLoyaltyAccount(user.getScreenName(), "distributionId", la.getDistributionId(), RandomUtil.shuffle("1234567890"));
    		  
    		  la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(user.getScreenName());
    		  
    		  //Create Policy Account
    		  PolicyDto policy = new PolicyDto();
    		  // The policy is linked by portal user id and starts active, with creation and
    		  // effective dates both set to now.
    		  long policyId = CounterLocalServiceUtil.increment(PolicyDto.class.getName());
    		  policy.setPolicyId(policyId);
    		  policy.setPolicyNumber(policyNumber);
    		  policy.setUserId(userId);
    		  policy.setStatus("active");
    		  policy.setCreateDate(now);
    		  policy.setEffectiveDate(now);
    		  LoyaltyLocalServiceUtil.createPolicyAccount(policy);
    		  
    		//Update User email
    		  if (guest!= null && Validator.isNotNull(guest.getEmail())) {
    		  	user.setEmailAddress(guest.getEmail());
    		  	UserLocalServiceUtil.updateUser(user);
    		  }
    	}

	}

	/**
	 * Membership is checked before each add or delete, so calling this again adds no duplicate
	 * role or group rows.
	 */
	public static void assignRoleCustomer(PortletRequest request) throws Exception {
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);

			long companyId = themeDisplay.getCompanyId();
			long userId = themeDisplay.getUserId();

			User user = themeDisplay.getUser();
			// Both roles are looked up by name within the user's company.
			Role roleCustomer = RoleLocalServiceUtil.fetchRole(companyId, "Customer");
			Role roleEmmaGuest = RoleLocalServiceUtil.fetchRole(companyId, "EMMA Guest");

			boolean isCustomer = UserLocalServiceUtil.hasRoleUser(roleCustomer.getRoleId(),userId);
			boolean isEmmaGuest = UserLocalServiceUtil.hasRoleUser(roleEmmaGuest.getRoleId(),userId);

			if (!isCustomer) {
				UserLocalServiceUtil.addRoleUser(roleCustomer.getRoleId(), userId);
			}

			if (isEmmaGuest) {
				UserLocalServiceUtil.deleteRoleUser(roleEmmaGuest.getRoleId(), userId);
			}

			// Also makes the user a member of the group whose id is stored on the user record.
			if (!UserLocalServiceUtil.hasGroupUser(user.getGroupId(), userId)) {
				UserLocalServiceUtil.addGroupUser(user.getGroupId(), userId);
			}

			ServiceContext serviceContext = ServiceContextFactory.getInstance(
					User.class.getName(), request);
			// The user is reindexed when there is no service context or indexing is enabled, so
			// search results show the new roles.
			if (serviceContext == null || serviceContext.isIndexingEnabled()) {
				Indexer<User> indexer = IndexerRegistryUtil.nullSafeGetIndexer(
						User.class);

				indexer.reindex(user);
			}
		}catch(Exception e) {
			// Only the message is logged, and the original exception is rethrown to the caller.
			log.error("Error while assign role customer: " + e.getLocalizedMessage());
			throw e;
		}
	}

}
