/*
 * Mutable data holder for one stop-list entry: record and log ids, a log timestamp, customer and
 * country ids, a phone number, a country ISO code and a user comment. It can be built empty and
 * filled through setters, or filled in one call by the all-argument constructor.
 */
package upm.smsplatform.mobius.entities;

import java.time.Instant;

public class StopListItem {
	private int stopListId;
	private int stopLogId;
	private Instant stopLogTs;
	private int customerId;
	private int countryId;
	private String phoneNumber;
	private String countryIsoCode;
	private String userComment;

	/**
	 * Leaves every int field at 0 and every reference field null until the matching setters are
	 * called.
	 */
	public StopListItem() {
	}

	/**
	 * Arguments follow the field declaration order; nothing is validated, so nulls and zero ids
	 * are stored as given.
	 */
	public StopListItem(int stopListId, int stopLogId, Instant stopLogTs, int customerId, int countryId, String phoneNumber, String countryIsoCode, String userComment) {
		this.stopListId = stopListId;
		this.stopLogId = stopLogId;
		this.stopLogTs = stopLogTs;
		this.customerId = customerId;
		this.countryId = countryId;
		this.phoneNumber = phoneNumber;
		this.countryIsoCode = countryIsoCode;
		this.userComment = userComment;
	}

	public int getStopListId() {
		return stopListId;
	}

	public void setStopListId(int stopListId) {
		this.stopListId = stopListId;
	}

	public int getStopLogId() {
		return stopLogId;
	}

	public void setStopLogId(int stopLogId) {
		this.stopLogId = stopLogId;
	}

	public Instant getStopLogTs() {
		return stopLogTs;
	}

	public void setStopLogTs(Instant stopLogTs) {
		this.stopLogTs = stopLogTs;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

	public String getUserComment() {
		return userComment;
	}

	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	@Override
	public String toString() {
		// Fields are printed in alphabetical order of their names, not declaration order, and null
		// fields appear as "null".
		return "StopListItem [countryId=" + countryId + ", countryIsoCode=" + countryIsoCode + ", customerId="
				+ customerId + ", phoneNumber=" + phoneNumber + ", stopListId=" + stopListId + ", stopLogId="
				+ stopLogId + ", stopLogTs=" + stopLogTs + ", userComment=" + userComment + "]";
	}
}
