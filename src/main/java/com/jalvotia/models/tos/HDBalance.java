/*
 * Sugar ORM record of one client's dollar figures (earned, balance, saved, spent, credit) plus
 * date strings. Every field is a private box that stays null until its setter is called.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class HDBalance extends SugarRecord {
	/**
	 * Sugar ORM builds records through this no-argument constructor when loading them.
	 */
	public HDBalance() {

	}

	/**
	 * dollarid and client_id are plain stored values, separate from the id that SugarRecord
	 * manages.
	 */
	private Long dollarid;
	private Long client_id;
	private Double earned;
	private Double balance;
	private Double saved;
	private Double spent;
	/**
	 * lastUpdate, dollar_date and createdon are stored as plain strings; no date format is checked
	 * here.
	 */
	private String lastUpdate;
	private String dollar_date;
	private Double credit;
	private String createdon;

	/**
	 * getDate and setDate read and write dollar_date; no field is called date.
	 */
	public String getDate() {
		return dollar_date;
	}

	public void setDate(String date) {
		this.dollar_date = date;
	}

	public Double getEarned() {
		return earned;
	}

	public void setEarned(Double earned) {
		this.earned = earned;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public Double getSaved() {
		return saved;
	}

	public void setSaved(Double saved) {
		this.saved = saved;
	}

	public Double getSpent() {
		return spent;
	}

	public void setSpent(Double spent) {
		this.spent = spent;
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

	public void setDollarid(Long dollarid) {
		this.dollarid = dollarid;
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

	public void setCreatedon(String createdon) {
		this.createdon = createdon;
	}

	public Long getClient_id() {

		return client_id;
	}

	public void setClient_id(Long client_id) {
		this.client_id = client_id;
	}

}
