/*
 * Mutable bean holding a citizen number, a password and Base64 data to be signed. Each field is
 * set and read through plain getters and setters, with no checks.
 */
package com.jalvator.signer.dto;

public class SignProcessModel {

	/**
	 * The fields have package-private access, so code in this package can bypass the accessors.
	 */
	String citizenNumber;
	String pass;
	String base64WillSignData;

	public String getCitizenNumber() {
		return citizenNumber;
	}

	public void setCitizenNumber(String citizenNumber) {
		this.citizenNumber = citizenNumber;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getBase64WillSignData() {
		return base64WillSignData;
	}

	public void setBase64WillSignData(String base64WillSignData) {
		this.base64WillSignData = base64WillSignData;
	}

}
