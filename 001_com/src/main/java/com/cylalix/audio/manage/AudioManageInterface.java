package com.cylalix.audio.manage;

import com.cylalix.comm.inter.ICommunication;

/**
 * The audio-jack transport's contract: the common transport contract, nothing more.
 */
public interface AudioManageInterface<T, V, D> extends ICommunication<T, V, D> {
}
