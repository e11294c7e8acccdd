package com.valledex.dto;

/**
 * 北斗功率状况(GLZK):六个波束的信号
 */
public class CardGlzkDto {
	private String cardNumber;
	private int bs1;
	private int bs2;
	private int bs3;
	private int bs4;
	private int bs5;
	private int bs6;

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public int getBs1() {
		return bs1;
	}

	public void setBs1(int bs1) {
		this.bs1 = bs1;
	}

	public int getBs2() {
		return bs2;
	}

	public void setBs2(int bs2) {
		this.bs2 = bs2;
	}

	public int getBs3() {
		return bs3;
	}

	public void setBs3(int bs3) {
		this.bs3 = bs3;
	}

	public int getBs4() {
		return bs4;
	}

	public void setBs4(int bs4) {
		this.bs4 = bs4;
	}

	public int getBs5() {
		return bs5;
	}

	public void setBs5(int bs5) {
		this.bs5 = bs5;
	}

	public int getBs6() {
		return bs6;
	}

	public void setBs6(int bs6) {
		this.bs6 = bs6;
	}
}
