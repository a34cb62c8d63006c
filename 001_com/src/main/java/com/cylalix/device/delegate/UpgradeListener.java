package com.cylalix.device.delegate;

/**
 * Handed to a firmware upgrade; the upgrade reports through it.
 */
public interface UpgradeListener {
}
