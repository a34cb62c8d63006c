/*
 * Carries the data for one printed sales slip as public string fields, each also reachable through
 * a plain getter and setter. It can be filled empty and then field by field, or in one call
 * through either of two full constructors. The two constructors differ in one respect: the
 * 21-argument form sets data44 and leaves bankCode and merchantCode null, while the 22-argument
 * form sets bankCode and merchantCode and leaves data44 null. No method checks or formats any
 * value; amounts, dates and card numbers are stored exactly as given.
 */
package com.cylalix.device.facade;

/**
 * 打印小票信息
 */
public class SalesSlip {
	/**
	 * Fields are public, so direct writes skip the setters; since the setters only assign, both
	 * routes give the same result.
	 */
	public String merchantName;//商户名称
	public String merchantNo;//商户编号
	public String terminalNo;//终端编号
	public String operatorNo;//操作员编号
	public String cardNo;//账号
	public String creditCompanyCode;//原发卡机构标识码
	/**
	 * Set only by the 21-argument constructor or setData44; the 22-argument constructor leaves it
	 * null.
	 */
	public String data44;//转接信息
	public String transactionType;//交易类型
	public String cardValidThru;//有效期
	public String batchNo;//批次号
	public String voucherNo;//凭证号
	public String authorizeNo;//授权号
	public String tradeTime;//系统时间
	public String tradeDate;//系统日期
	public String referenceNo;//参考号
	public String tradeAmount;//交易金额
	/**
	 * Stored as a plain string; no method parses or checks it.
	 */
	public String icData55;//IC卡55域数据
	public String barCode;//条形码
	public String QRCode;//二维码
	public String currencyType;//货币类型
	public String additionalData;//附加数据
	/**
	 * bankCode and merchantCode are set only by the 22-argument constructor or their setters; the
	 * other constructors leave both null.
	 */
	public String bankCode;//银行(渠道)标识
	public String merchantCode;//收款人标识
	/**
	 * Leaves every field null, to be filled later through setters or direct field access.
	 */
	public SalesSlip(){
		super();
	}

	/**
	 * Twenty-one string parameters; data44 sits seventh, after creditCompanyCode. Every argument
	 * is String, so swapping two is not caught and simply stores values in the wrong fields.
	 */
	public SalesSlip(String merchantName, String merchantNo, String terminalNo,
			String operatorNo, String cardNo, String creditCompanyCode,
			String data44, String transactionType, String cardValidThru,
			String batchNo, String voucherNo, String authorizeNo,
			String tradeTime, String tradeDate, String referenceNo,
			String tradeAmount, String icData55, String barCode, String qRCode,
			String currencyType, String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		this.data44 = data44;
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode = barCode;
		// The parameter is spelled qRCode, so the field QRCode needs no this qualifier; the names
		// differ only in case.
		QRCode = qRCode;
		this.currencyType = currencyType;
		this.additionalData = additionalData;
	}

	/**
	 * Twenty-two string parameters, where the seventh and eighth become bankCode and merchantCode.
	 * Overload choice goes by argument count alone: 22 strings pick this form and 21 pick the one
	 * above, so adding or dropping one argument quietly switches which fields get set.
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode, String bankCode, String merchantCode,
			String transactionType, String cardValidThru,
			String batchNo, String voucherNo, String authorizeNo,
			String tradeTime, String tradeDate, String referenceNo,
			String tradeAmount, String icData55, String barCode, String qRCode,
			String currencyType, String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode = barCode;
		QRCode = qRCode;
		this.currencyType = currencyType;
		this.additionalData = additionalData;
		this.bankCode = bankCode;
		this.merchantCode = merchantCode;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCreditCompanyCode() {
		return creditCompanyCode;
	}

	public void setCreditCompanyCode(String creditCompanyCode) {
		this.creditCompanyCode = creditCompanyCode;
	}

	public String getData44() {
		return data44;
	}

	public void setData44(String data44) {
		this.data44 = data44;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getCardValidThru() {
		return cardValidThru;
	}

	public void setCardValidThru(String cardValidThru) {
		this.cardValidThru = cardValidThru;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getAuthorizeNo() {
		return authorizeNo;
	}

	public void setAuthorizeNo(String authorizeNo) {
		this.authorizeNo = authorizeNo;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public String getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public String getIcData55() {
		return icData55;
	}

	public void setIcData55(String icData55) {
		this.icData55 = icData55;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	/**
	 * Returns the QRCode field, whose name starts with two capitals unlike the other fields.
	 */
	public String getQRCode() {
		return QRCode;
	}

	public void setQRCode(String qRCode) {
		QRCode = qRCode;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}
	
}
