/*
 * Declares only string constants, with no methods, so implementing or referring to it brings in
 * nothing but these codes. Each constant's value is exactly its own name, so a code passed as a
 * string and printed reads the same as the constant that produced it. The codes fall into groups
 * by operation: device queries, downloads of keys and parameters, card transactions, printing,
 * device upgrade, and a final group of later additions.
 */
package com.cylalix.device.delegate;

/**
 * Fields of an interface are public, static and final by language rule, so the repeated modifiers
 * change nothing. Comparing a received code with one of these works with equals on the value;
 * since value and name match, a code seen in a log maps straight back to its constant.
 */
public interface ErrorFactory {

	/**
	 * 查询错误码
	 */
	public final static String ERROR_GETSN = "ERROR_GETSN";
	/**
	 * ERROR_GETSN and ERROR_GETCSN differ by one letter but are separate codes, so checks must
	 * name the exact one.
	 */
	public final static String ERROR_GETCSN = "ERROR_GETCSN";
	public final static String ERROR_QUERYBATCHFLOWNUM = "ERROR_QUERYBATCHFLOWNUM";
	public final static String ERROR_QUERYPOWER = "ERROR_QUERYPOWER";
	public final static String ERROR_SETDEVICENAME = "ERROR_SETDEVICENAME";
	public final static String ERROR_SETDEVICEMAC = "ERROR_SETDEVICEMAC";
	public final static String ERROR_QUERYMKEYSTATUS = "ERROR_QUERYMKEYSTATUS";
	public final static String ERROR_QUERYWORKKEYSTATUS = "ERROR_QUERYWORKKEYSTATUS";
	public final static String ERROR_QUERYUSERDEFINEDINFO = "ERROR_QUERYUSERDEFINEDINFO";
	public final static String ERROR_QUERYSUBAPPPARAMS = "ERROR_QUERYSUBAPPPARAMS";
	public final static String ERROR_QUERYDEVICEPN = "ERROR_QUERYDEVICEPN";
	public final static String ERROR_QUERYDEVICEVERSION = "ERROR_QUERYDEVICEVERSION";
	public final static String ERROR_QUERYHARDWAREVERSION = "ERROR_QUERYHARDWAREVERSION";
	/**
	 * Pairs with ERROR_UPDATEMERTERNUM in the download group; the query and update codes for the
	 * same data are distinct strings.
	 */
	public final static String ERROR_GETMERTERNUM = "ERROR_GETMERTERNUM";
	
	
	/**
	 * 下载错误码
	 */
	public final static String ERROR_UPDATEAID = "ERROR_UPDATEAID";
	public final static String ERROR_UPDATERID = "ERROR_UPDATERID";
	public final static String ERROR_UPDATEMERTERNUM = "ERROR_UPDATEMERTERNUM";
	public final static String ERROR_UPDATEBATCHFLOWNUM = "ERROR_UPDATEBATCHFLOWNUM";
	public final static String ERROR_UPDATEUSERDEFINEDINFO = "ERROR_UPDATEUSERDEFINEDINFO";
	public final static String ERROR_UPDATESUBAPPPARAMS = "ERROR_UPDATESUBAPPPARAMS";
	public final static String ERROR_UPDATEMAINKEY = "ERROR_UPDATEMAINKEY";
	public final static String ERROR_UPDATETRANSKEY = "ERROR_UPDATETRANSKEY";
	public final static String ERROR_UPDATEWORKKEY = "ERROR_UPDATEWORKKEY";
	public final static String ERROR_CALCULATEMAC = "ERROR_CALCULATEMAC";
	/**
	 * Grouped with the downloads rather than with the transaction codes below.
	 */
	public final static String ERROR_TRADERESPONSE = "ERROR_TRADERESPONSE";
	
	
	/**
	 * 交易错误码
	 */
	public final static String ERROR_SWIPECARD = "ERROR_SWIPECARD";
	public final static String ERROR_GETENCPINBLOCK = "ERROR_GETENCPINBLOCK";
	/**
	 * The transaction group holds only these three codes: ERROR_SWIPECARD, ERROR_GETENCPINBLOCK
	 * and ERROR_CONFIRMTRANSACTION.
	 */
	public final static String ERROR_CONFIRMTRANSACTION = "ERROR_CONFIRMTRANSACTION";
	
	
	/**
	 * 打印错误码
	 */
	public final static String ERROR_PRINTSALESSLIP = "ERROR_PRINTSALESSLIP";
	public final static String ERROR_GET_AMOUNT_OF_UNPRINTED = "ERROR_GET_AMOUNT_OF_UNPRINTED";
	public final static String ERROR_REPRINTSALESSLIP = "ERROR_REPRINTSALESSLIP";
	public final static String ERROR_PRINT_CHARACTERIZEDSALESSLIP = "ERROR_PRINT_CHARACTERIZEDSALESSLIP";
	public final static String ERROR_GET_PRINTERPARAMS = "ERROR_GET_PRINTERPARAMS";
	public final static String ERROR_SET_PRINTERPARAMS = "ERROR_SET_PRINTERPARAMS";
	/**
	 * The ERROR_GET_, ERROR_SET_ and ERROR_RESET_ printer-parameter codes are kept apart, one per
	 * operation.
	 */
	public final static String ERROR_RESET_PRINTERPARAMS = "ERROR_RESET_PRINTERPARAMS";
	
	
	/**
	 * 外设升级错误码
	 */
	public final static String ERROR_UPGRADE_DEVICE= "ERROR_UPGRADE_DEVICE";
	
	
	/**
	 * 新增错误码
	 */
	public final static String ERROR_QUERYDEVICEKSN = "ERROR_QUERYDEVICEKSN";
	/**
	 * Separate from ERROR_QUERYDEVICEKSN above, just as ERROR_GETSN is separate from the query
	 * codes.
	 */
	public final static String ERROR_GETKSN = "ERROR_GETKSN";
	public final static String ERROR_QUERYDEVICESUBVERSION = "ERROR_QUERYDEVICESUBVERSION";
}
