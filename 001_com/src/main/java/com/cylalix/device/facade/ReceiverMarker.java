/*
 * Empty class with no fields, methods or constructors beyond the default.
 */
package com.cylalix.device.facade;

public class ReceiverMarker {
}
