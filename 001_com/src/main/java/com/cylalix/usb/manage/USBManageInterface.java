package com.cylalix.usb.manage;

import com.cylalix.comm.inter.ICommunication;

/**
 * The USB transport's contract: ICommunication over a CCID reader on the USB bus.
 */
public interface USBManageInterface<T, V, D> extends ICommunication<T, V, D> {
}
