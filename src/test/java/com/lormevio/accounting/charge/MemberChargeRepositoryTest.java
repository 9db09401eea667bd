/*
 * Checks how a charge's money is shared among members. Saving a charge writes its member shares,
 * getSyncData gives the shares written after a version, and getFormStats sums one member's shares
 * for a report. A new split replaces the old shares, a member listed twice is kept once, and
 * shares from the server replace the stored ones only when they were written later. addMember
 * writes a second member through a sync merge so that shares can point at it.
 */
package com.lormevio.accounting.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.dao.MemberChargeDao;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class MemberChargeRepositoryTest extends ChargeTestCase {

    /**
     * A meal of 60 split between the user and Li: each share is sent by the sync and counts in the
     * member's report; a new split replaces the old shares.
     */
    @Test
    public void aChargeIsSplitBetweenMembersAndResplit() throws Exception {
        MemberChargeDao shares = daos.getChargeSync();
        // The extra member exists before the meal, so its share has a member to refer to.
        Member li = addMember("小李");
        // The version before the meal; passing it to getSyncData returns only what the meal
        // writes.
        long before = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        UserCharge meal = charge("1001", 60, "2026-05-10", cash);
        // The single default share from charge() is replaced by two shares of 30.
        meal.setMemberCharges(split(meal, 30, new Member(userId + "-0"), li));
        // 3 rows: the charge and its two shares.
        assertEquals(3, (int) daos.getDataSync().saveCharge(context(), meal, false).blockingGet());

        List<MemberCharge> sent = shares.getSyncData(context(), userId, before);
        assertEquals(2, sent.size());
        assertEquals(meal.getChargeId(), sent.get(0).getUserCharge().getChargeId());
        List<AccountBook> books = daos.getConfigStore().getFormBooks(context(), false, userId).blockingGet();
        Date may = DateUtil.parseDate("2026-05-01");
        Date end = DateUtil.parseDate("2026-05-31");
        // Only the other member is counted for May, so their share of 30 gives 30, 0 and -30.
        assertArrayEquals(new double[]{30, 0, -30}, daos.getConfigStore().getFormStats(context(), false, userId, books,
                liOnly(), may, end).blockingGet(), 0.001);

        UserCharge stored = daos.getDataSync().getChargeById(context(), meal.getChargeId()).blockingGet().get();
        // The stored charge gets one share of 60 on the other member, replacing the two shares of
        // 30.
        stored.setMemberCharges(split(stored, 60, li));
        daos.getDataSync().saveCharge(context(), stored, false).blockingGet();
        // Only the new share is left to send, and that member's report now shows 60, 0 and -60.
        assertEquals(1, shares.getSyncData(context(), userId, before).size());
        assertArrayEquals(new double[]{60, 0, -60}, daos.getConfigStore().getFormStats(context(), false, userId, books,
                liOnly(), may, end).blockingGet(), 0.001);
        // One share row is left, so deleting the user's shares gives 1.
        assertEquals(1, shares.deleteUserData(context(), userId));
    }

    @Test
    public void aMemberListedTwiceInASplitIsSentOnce() throws Exception {
        long before = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        UserCharge meal = charge("1001", 60, "2026-05-10", cash);
        // Both shares name the user's member, yet only one is sent.
        meal.setMemberCharges(split(meal, 30, new Member(userId + "-0"), new Member(userId + "-0")));
        daos.getDataSync().saveCharge(context(), meal, false).blockingGet();
        assertEquals(1, daos.getChargeSync().getSyncData(context(), userId, before).size());
    }

    /**
     * A charge's shares from the server replace the stored ones only when written later.
     */
    @Test
    public void mergeReplacesTheSharesOfAChargeOnlyByALaterWrite() throws Exception {
        MemberChargeDao shares = daos.getChargeSync();
        Member li = addMember("小李");
        UserCharge meal = charge("1001", 60, "2026-05-10", cash);
        UserCharge taxi = charge("1002", 20, "2026-05-10", cash);
        // Each charge is saved with the single share on the user's member that charge() gives it.
        daos.getDataSync().saveCharge(context(), meal, false).blockingGet();
        daos.getDataSync().saveCharge(context(), taxi, false).blockingGet();
        long version = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        long now = System.currentTimeMillis();

        List<MemberCharge> remote = new ArrayList<>();
        // The meal's two shares are a minute later than now, so newer than its stored share; the
        // taxi's two are a minute older.
        remote.addAll(fromServer(meal, now + 60000, 30, new Member(userId + "-0"), li));
        remote.addAll(fromServer(taxi, now - 60000, 10, new Member(userId + "-0"), li));
        assertTrue(shares.mergeSyncData(context(), remote.iterator(), version, version));

        // The meal now has the server's two shares; the taxi keeps its one stored share because
        // the server's shares are older.
        assertEquals(2, db().getMemberChargeDao().queryForEq("ichargeid", meal.getChargeId()).size());
        assertEquals(1, db().getMemberChargeDao().queryForEq("ichargeid", taxi.getChargeId()).size());
    }

    private Member addMember(String name) {
        long version = daos.getDatabase().getMaxVersion(context(), userId).blockingGet();
        // The id is the same userId + "-1" that liOnly() reports on, and version + 1 puts the
        // member after everything stored.
        Member member = new Member(userId + "-1", name, userId, "#4aa4e6", new Date(), version + 1, 0);
        // The member is written by merging it as if it came from the server.
        daos.getSequencer().mergeSyncData(context(), Collections.singletonList(member).iterator(), version, version);
        return member;
    }

    private List<MemberCharge> split(UserCharge charge, double share, Member... members) {
        List<MemberCharge> rows = new ArrayList<>();
        for (Member member : members) {
            // Each listed member gets the same share, so two members at 30 split a charge of 60.
            rows.add(new MemberCharge(charge, member, share));
        }
        return rows;
    }

    private List<MemberCharge> fromServer(UserCharge charge, long writeTime, double share, Member... members) {
        List<MemberCharge> rows = split(charge, share, members);
        for (MemberCharge row : rows) {
            // Every row gets the given write time, which decides the merge against the stored
            // shares, and version 50.
            row.setUpdateTime(new Date(writeTime));
            row.setVersion(50);
        }
        return rows;
    }

    private List<FormMember> liOnly() {
        // Restricts the report to the member that addMember writes.
        return Collections.singletonList(new FormMember(userId + "-1", true, "小李", "#4aa4e6"));
    }
}
