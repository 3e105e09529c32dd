package com.jalvotia.models.tos;

import com.orm.SugarRecord;

/**
 * Health dollar balance row. Dates are kept as strings, and the amounts are boxed Doubles that
 * stay null until set.
 */
public class HDBalance extends SugarRecord {
	public HDBalance() {

	}

	private Long dollarid;
	private Long client_id;
	private Double earned;
	private Double balance;
	private Double saved;
	private Double spent;
	private String lastUpdate;
	private String dollar_date;
	private Double credit;
	private String createdon;

	/**
	 * getDate and setDate read and write dollar_date. lastUpdate and createdon are separate
	 * fields.
	 */
	public String getDate() {
		return dollar_date;
	}

	public void setDate(String string) {
		this.dollar_date = string;
	}

	public Double getEarned() {
		return earned;
	}

	public void setEarned(Double double1) {
		this.earned = double1;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double double1) {
		this.balance = double1;
	}

	public Double getSaved() {
		return saved;
	}

	public void setSaved(Double double1) {
		this.saved = double1;
	}

	public Double getSpent() {
		return spent;
	}

	public void setSpent(Double spentv) {
		this.spent = spentv;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {

		this.lastUpdate = lastUpdate;
	}

	public Long getDollarid() {
		return dollarid;
	}

	public void setDollarid(Long long1) {
		this.dollarid = long1;
	}

	public Double getCredit() {

		return credit;
	}

	public void setCredit(Double credit) {
		this.credit = credit;
	}

	public String getCreatedon() {

		return createdon;
	}

	public void setCreatedon(String createdon2) {
		this.createdon = createdon2;
	}

	public Long getClient_id() {

		return client_id;
	}

	public void setClient_id(Long long1) {
		this.client_id = long1;
	}

}
