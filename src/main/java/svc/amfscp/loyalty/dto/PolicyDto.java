/*
 * Mutable holder for one Policy row, written and read by LoyaltyLocalServiceUtil. Its userId ties
 * it to the LoyaltyAccount with the same userId, and that join is how a user's policies are found.
 */
package svc.amfscp.loyalty.dto;

import java.util.Date;

/**
 * A policy held by a user.
 */
public class PolicyDto {

	/**
	 * Primary key, inserted exactly as the caller set it.
	 */
	private long policyId;
	private String policyNumber;
	private long userId;
	private String status;
	/**
	 * Both dates are written as timestamps, and a null date is read back as null.
	 */
	private Date createDate;
	private Date effectiveDate;

	public long getPolicyId() { return policyId; }
	public void setPolicyId(long policyId) { this.policyId = policyId; }
	public String getPolicyNumber() { return policyNumber; }
	public void setPolicyNumber(String policyNumber) { this.policyNumber = policyNumber; }
	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public Date getCreateDate() { return createDate; }
	public void setCreateDate(Date createDate) { this.createDate = createDate; }
	public Date getEffectiveDate() { return effectiveDate; }
	public void setEffectiveDate(Date effectiveDate) { this.effectiveDate = effectiveDate; }

}
