/*
 * Carries an operation code and an optional member. The code is copied into both operation and
 * type, so the two always agree.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

/**
 * Posted when a member was added (0) or the member list changed, or it enters (3) or leaves (4)
 * edit mode. Listeners read the operation as type or operation.
 */
public class MemberChangeEvent {

    public final int operation;

    public final int type;

    public final Member member;

    /**
     * Used for codes that need no member; member is then null.
     */
    public MemberChangeEvent(int operation) {
        this(operation, null);
    }

    public MemberChangeEvent(int operation, Member member) {
        this.operation = operation;
        this.type = operation;
        this.member = member;
    }
}
