package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Validator;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SingleLoginApiUtil {

	/**
	 * Portal property (portal-ext.properties) that holds the Single Login API's add-policy URL.
	 */
	public static final String API_URL = "single.login.api.url";

	// Posts the policy to the Single Login API and returns its JSON answer ("code", "message"),
	// or null when the answer is empty.
	public static JSONObject addPolicy(String phoneNumber, String identityNo, String policyNumber,
			String dob, String gender) throws Exception {

		String[] fields = {"phoneNumber", phoneNumber, "identityNo", identityNo,
				"policyNumber", policyNumber, "dob", dob, "gender", gender};
		StringBuilder form = new StringBuilder();

		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(
					URLEncoder.encode(Objects.toString(fields[i + 1], ""), StandardCharsets.UTF_8));
		}

		HttpRequest request = HttpRequest.newBuilder(URI.create(PropsUtil.get(API_URL)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();

		String body = HttpClient.newHttpClient().send(
				request, HttpResponse.BodyHandlers.ofString()).body();

		return Validator.isNull(body) ? null : JSONFactoryUtil.createJSONObject(body);
	}

}
