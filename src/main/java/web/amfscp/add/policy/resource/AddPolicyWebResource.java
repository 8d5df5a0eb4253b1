/*
 * Handles the submit resource request of the add-policy portlet and answers with JSON.
 * serveResource checks security, then takes phone number, birth date and gender from the user's
 * loyalty account, or from the portal user when no account exists. It passes these to
 * callAddPolicyRegister, which runs the registration on a separate thread and waits up to
 * RESPONSE_TIMEOUT minutes. The worker reports success or its exception through fields the caller
 * reads after a shared latch is released. Users with the EMMA Guest role get the customer role
 * after a successful registration, and failures become a status 500 body with a localized message.
 */
package web.amfscp.add.policy.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.DateUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.enums.GenderEnum;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.add.policy.constants.AddPolicyConstants;
import web.amfscp.add.policy.constants.AddPolicyPortletKeys;
import web.amfscp.add.policy.constants.MVCCommandNames;
import web.amfscp.add.policy.util.AddPolicyUtil;

@Component(
		immediate = true,
		property = {
				"javax.portlet.name=" + AddPolicyPortletKeys.ADD_POLICY_WEB,
				"mvc.command.name=" + MVCCommandNames.SUBMIT_RESOURCE
		},
		service = MVCResourceCommand.class
)
public class AddPolicyWebResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(AddPolicyWebResource.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException {

		// Declared outside the try so the finally block can flush and close it on both outcomes.
		PrintWriter pw = null;

		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// Read before the try because the error branch needs the locale to localize messages.
		Locale locale = themeDisplay.getLocale();

		try {
			resourceResponse.setContentType("application/json");

			if (Validator.isNotNull(resourceResponse)) {
				pw = resourceResponse.getWriter();
			}

			// Any exception here jumps to the catch block; a SecurityCheckException message is
			// sent back unchanged.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);

			User user = themeDisplay.getUser();
			String userName = user.getScreenName();

			PortletSession psession = resourceRequest.getPortletSession();

			String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
			String identityNo = ParamUtil.getString(resourceRequest, "identityNo");

			String phoneNumber = null;
			String dob = null;
			String gender = null;

			boolean isEmmaGuest = resourceRequest.isUserInRole("EMMA Guest");

			LoyaltyAccountDto dto = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(userName);
			// Example: an account phone of " +6512345678 " is trimmed and loses the plus sign,
			// giving "6512345678".
			if (dto != null) {
				phoneNumber = dto.getPhoneNumber().trim().replace("+", "");

				dob = DateUtil.formatDate(dto.getDob(),
						AddPolicyConstants.SIMPLE_DATE_FORMAT, null);
				gender = dto.getGender();
			} else {
				// Without a loyalty account, the screen name stands in as the phone number, minus
				// any plus sign.
				phoneNumber = userName.replace( "+", "");

				dob = DateUtil.formatDate(user.getBirthday(),
						AddPolicyConstants.SIMPLE_DATE_FORMAT, null);
				gender = GenderEnum.get(user.getMale()).getId();
			}

			// Throws on failure or timeout, so the role assignment and the success body below are
			// skipped.
			callAddPolicyRegister(resourceRequest, psession, phoneNumber, identityNo, policyNo, dob, gender, locale);

			if (isEmmaGuest) {
				AddPolicyUtil.assignRoleCustomer(resourceRequest);
			}

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			// On success the whole body is {"status":200}.
			jsonResponse.put("status", HttpServletResponse.SC_OK);

			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}
		} catch (Exception e) {
			log.error("Error while submit add policy web: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof CommonException) {
				CommonException ce = (CommonException) e;
				// The code is included only when positive; zero or negative codes are left out of
				// the response.
				if (ce.getCode() > 0) {
					jsonResponse.put("code", ce.getCode());
				}
				// The exception message is used as a message key, localized with the exception's
				// arguments.
				jsonResponse.put("errorMessage", AddPolicyUtil.getMessage(
						e.getMessage(), ce.getArgs(), locale));
			} else {
				// Any other exception, including the timeout exception from callAddPolicyRegister,
				// gets the generic failed-submit-addpolicy message.
				jsonResponse.put("errorMessage", AddPolicyUtil.getMessage(
						"failed-submit-addpolicy", null, locale));
			}

			if (Validator.isNotNull(resourceResponse)) {
				try {
					// The writer is fetched again because pw is still null if the failure came
					// before it was obtained; errors while writing are swallowed.
					pw = resourceResponse.getWriter();
					pw.println(jsonResponse.toString());
				} catch (Exception e2) {
					// ignore
				}
			}
			// The finally block still runs after this return and closes the writer.
			return true;
		} finally {
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
		// Reached only after the success path.
		return false;
	}

	// Runs the registration task on a new single-thread executor and waits at most
	// RESPONSE_TIMEOUT minutes for it. On timeout it cancels the future with interruption and
	// counts the latch down itself, so the await below does not block on a task that has not
	// finished. A second countdown by the task is harmless because a latch of one stays at zero.
	private void callAddPolicyRegister(PortletRequest request, PortletSession psession,
			String phoneNumber, String identityNo, String policyNo, String dob, String gender,
			Locale locale) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch latch = new CountDownLatch(1);

        AddPolicyRegisterTask task = new AddPolicyRegisterTask(request, psession, phoneNumber, identityNo, policyNo, dob, gender, locale, latch);
		boolean isTimeout = false;
        Future future = executor.submit(task);
        try {
            future.get(AddPolicyConstants.RESPONSE_TIMEOUT, TimeUnit.MINUTES);
        } catch (TimeoutException e) { 
        	log.info("interrupt addPolicyRegister service call");
        	future.cancel(true);
        	latch.countDown();
			isTimeout = true;
        } finally {
        	// Each call creates its own executor, so it is shut down here on every path,
        	// interrupting a task that is still running.
        	executor.shutdownNow();
        }
		// Returns at once after a timeout or after the task has counted down; otherwise it waits
		// until the task's final countdown.
		latch.await();

       	log.info("calling addPolicyRegister done");
       	// A task that set isDone counts as success; otherwise a timeout yields the generic key,
       	// and a task failure is rethrown so CommonException codes and arguments reach the
       	// response.
       	if (!task.getIsDone()) {
			if (isTimeout) {
				throw new Exception("failed-submit-addpolicy");
			}
			if (task.getException() != null) {
				throw task.getException();
			}
       	} 
	}

    // Performs the registration on the executor thread, holding copies of the request data, and
    // records either isDone or the exception for the caller to read after the latch is released.
    class AddPolicyRegisterTask implements Runnable {

    	private PortletRequest request;
    	private PortletSession psession;
    	private String phoneNumber;
    	private String identityNo;
    	private String policyNo;
    	private String dob;
    	private String gender;
    	private Locale locale;
    	private CountDownLatch latch;
    	private Boolean isDone = false;
    	private Exception exception = null;

		public AddPolicyRegisterTask(PortletRequest request, PortletSession psession,
				String phoneNumber, String identityNo, String policyNo, String dob,
				String gender, Locale locale, CountDownLatch latch) {
			this.request = request;
			this.psession = psession;
			this.phoneNumber = phoneNumber;
			this.identityNo = identityNo;
			this.policyNo = policyNo;
			this.dob = dob;
			this.gender = gender;
			this.locale = locale;
			this.latch = latch;
		}

		public Boolean getIsDone() {
			return isDone;
		}

		public Exception getException() {
			return exception;
		}

		@Override
		public void run() {
			try {
        		log.info("calling addPolicyRegister service start");
        		// The service context is pushed onto this worker thread's own thread-local,
        		// because the registration runs off the request thread.
        		ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
        		ServiceContextThreadLocal.pushServiceContext(serviceContext);
				AddPolicyUtil.addPolicyRegister(request, psession, phoneNumber, identityNo, policyNo, dob, gender, locale);
				isDone = true;
       			log.info("calling addPolicyRegister service end");
			} catch (Exception e) {
				log.error("Error while calling addPolicyRegister service: " + e.getMessage(), e);
				exception = e;
				Thread.currentThread().interrupt();
			}
			// Placed after the try/catch so the latch is released after both success and a caught
			// exception.
			latch.countDown();
		}
    	
    }

}
