<%@ page contentType="text/html; charset=UTF-8" %>

<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<%@ page import="web.amfscp.add.policy.constants.AddPolicyConstants" %>
<%@ page import="web.amfscp.add.policy.constants.MVCCommandNames" %>
<%@ page import="web.amfscp.add.policy.util.AddPolicyUtil" %>

<portlet:defineObjects />

<portlet:resourceURL id="<%= MVCCommandNames.SUBMIT_RESOURCE %>" var="submitURL" />

<div class="add-policy">
	<h3><liferay-ui:message key="${greeting}" />, <c:out value="${fullName}" /></h3>

	<c:choose>
		<c:when test="${isEmmaGuest}">
			<c:if test="${not empty guestCardId}">
				<p><liferay-ui:message key="card-id" />: <c:out value="${guestCardId}" /></p>
			</c:if>
		</c:when>
		<c:otherwise>
			<p><liferay-ui:message arguments="${count}" key="policy-count" /></p>
		</c:otherwise>
	</c:choose>

	<form id="<portlet:namespace /><%= AddPolicyConstants.ADD_POLICY_FORM %>" name="<%= AddPolicyConstants.ADD_POLICY_FORM %>">
		<input name="<portlet:namespace />authToken" type="hidden" value="${authToken}" />

		<label for="<portlet:namespace />policyNo"><liferay-ui:message key="policy-number" /></label>
		<input id="<portlet:namespace />policyNo" name="<portlet:namespace />policyNo" type="text" />

		<label for="<portlet:namespace />identityNo"><liferay-ui:message key="identity-number" /></label>
		<input id="<portlet:namespace />identityNo" name="<portlet:namespace />identityNo" type="text" />

		<p class="add-policy-error" id="<portlet:namespace />error"></p>

		<button type="submit"><liferay-ui:message key="submit" /></button>
	</form>
</div>

<script>
	document.getElementById('<portlet:namespace /><%= AddPolicyConstants.ADD_POLICY_FORM %>').addEventListener('submit', function(event) {
		event.preventDefault();

		fetch('${submitURL}', {body: new FormData(event.target), method: 'POST'}).then(function(response) {
			return response.json();
		}).then(function(json) {
			if (json.status === 200) {
				window.location.href = '<%= AddPolicyUtil.getDashboardUrl(renderRequest) + AddPolicyConstants.DASHBOARD_URL %>';
			}
			else {
				document.getElementById('<portlet:namespace />error').textContent = json.errorMessage;
			}
		});
	});
</script>
