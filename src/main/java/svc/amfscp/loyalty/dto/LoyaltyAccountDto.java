/*
 * Mutable holder for one LoyaltyAccount row, filled and read by LoyaltyLocalServiceUtil, where
 * each field matches a column of that table and uuid is stored as uuid_. No setter checks its
 * value or updates another field, so dob and the three dob parts change independently of each
 * other.
 */
package svc.amfscp.loyalty.dto;

import java.util.Date;

/**
 * A user's loyalty account: contact details, birth date split into day, month and year, and the
 * card number and distribution id.
 */
public class LoyaltyAccountDto {

	/**
	 * Primary key: the service inserts whatever id the caller set and does not generate one.
	 */
	private long loyaltyAccountId;
	private String uuid;
	private long userId;
	private String userName;
	private String email;
	private String phoneNumber;
	/**
	 * The tests expect a dev submit to copy the phone number into this field.
	 */
	private String whatsappNumber;
	/**
	 * Written to the database as a java.sql.Timestamp, and read back as null when the column is
	 * NULL.
	 */
	private Date dob;
	/**
	 * The birth-date parts are plain ints, so they are 0 when never set or when read from a NULL
	 * column. The tests expect 3 and 15 for a birthday on the 15th of March, so months count from
	 * 1.
	 */
	private int dobyear;
	private int dobmonth;
	private int dobday;
	private String gender;
	private String firstName;
	private String middleName;
	private String lastName;
	private String address;
	/**
	 * After a dev submit, the tests expect ten digits here and in distributionId.
	 */
	private String cardNumber;
	private String distributionId;
	private Date createDate;

	public long getLoyaltyAccountId() { return loyaltyAccountId; }
	public void setLoyaltyAccountId(long loyaltyAccountId) { this.loyaltyAccountId = loyaltyAccountId; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getWhatsappNumber() { return whatsappNumber; }
	public void setWhatsappNumber(String whatsappNumber) { this.whatsappNumber = whatsappNumber; }
	public Date getDob() { return dob; }
	public void setDob(Date dob) { this.dob = dob; }
	public int getDobyear() { return dobyear; }
	public void setDobyear(int dobyear) { this.dobyear = dobyear; }
	public int getDobmonth() { return dobmonth; }
	public void setDobmonth(int dobmonth) { this.dobmonth = dobmonth; }
	public int getDobday() { return dobday; }
	public void setDobday(int dobday) { this.dobday = dobday; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getMiddleName() { return middleName; }
	public void setMiddleName(String middleName) { this.middleName = middleName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
	public String getDistributionId() { return distributionId; }
	public void setDistributionId(String distributionId) { this.distributionId = distributionId; }
	public Date getCreateDate() { return createDate; }
	public void setCreateDate(Date createDate) { this.createDate = createDate; }

}
