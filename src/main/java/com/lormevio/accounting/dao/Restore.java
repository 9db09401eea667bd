/*
 * Declares the store for transfers between fund accounts. A cycle is read, added, updated or
 * deleted as a whole, and adding or updating can also book the transfer at once. Each booked
 * transfer is a set of out, in and optional fee charges, which modifyOrDeleteTransferCharge saves
 * or deletes together. listTransfers merges single transfers and cycles into one list, and the
 * sync calls carry the cycles.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Transfers between fund accounts: the transfer cycles (bk_transfer_cycle) and the charges booked
 * for them.
 */
public interface Restore {

    /**
     * Yields the cycle for the id, wrapped in a Result.
     */
    Single<Result<TransferCycle>> getTransferCycleById(Context context, String cycleId);

    /**
     * Saves a new cycle and books its transfer when the start date has come. Yields the rows
     * written.
     */
    Single<Integer> addTransferCycle(Context context, TransferCycle cycle);

    /**
     * Saves the changed cycle, and books its transfer too when bookTransfer is set.
     */
    Single<Integer> updateTransferCycle(Context context, TransferCycle cycle, boolean bookTransfer);

    Single<Integer> deleteTransferCycle(Context context, TransferCycle cycle);

    /**
     * Saves the changed charges of one transfer (a null fee drops a stored one), or marks them all
     * deleted when modify is false. Yields the rows changed.
     */
    Single<Integer> modifyOrDeleteTransferCharge(Context context, UserCharge transferOut, UserCharge transferIn,
                                             UserCharge transferFee, boolean modify);

    /**
     * The user's live transfers and repeating cycles, newest first, as rows of: the id of the
     * transfer's out charge (null for a cycle), the cycle id (null for a transfer), the day (a
     * cycle's start day), the money, the out and the in account's names.
     */
    Single<List<String[]>> listTransfers(Context context, String userId);

    List<TransferCycle> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Unlike the merges of the other stores, this one is also given the userId.
     */
    boolean mergeSyncData(Context context, Iterator<TransferCycle> cycles, String userId, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;
}
